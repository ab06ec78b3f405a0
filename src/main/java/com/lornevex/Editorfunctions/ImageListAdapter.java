/*
 * Shows saved image files from a list of path strings, each in a square row half the screen width
 * wide. A thumbnail is requested through the shared ImageLoader with rounded-corner display
 * options, and a bitmap is also decoded straight from the file into the same view. The share
 * button sends the file through a FileProvider content URI. Delete and row taps go to the hosting
 * MyImagesList activity with the path and row index.
 */
package com.lornevex.Editorfunctions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lornevex.video_editor.AppUtils;
import com.lornevex.video_editor.MyImagesList;
import com.lornevex.video_editor.R;

import java.io.File;
import java.util.ArrayList;

public class ImageListAdapter extends BaseAdapter {

    /**
     * The click handlers cast this to MyImagesList, so any other context makes a delete or open
     * tap throw ClassCastException.
     */
    private Context context;
    private ArrayList<String> imagePaths;
    ImageLoader imageLoader;
    LayoutInflater inflater;

    public ImageListAdapter(Context context, ArrayList<String> images) {
        this.context = context;
        this.imagePaths = images;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * Later paths shift down one index; an out-of-range index throws IndexOutOfBoundsException.
     */
    public void removeItem(int position) {

        this.imagePaths.remove(position);
    }

    public int getCount() {
        return this.imagePaths.size();
    }

    public Object getItem(int position) {
        return this.imagePaths.get(position);
    }

    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(final int position, View row, ViewGroup parent) {
        // A new row and holder are built on every call; the row argument is overwritten, so no
        // view is reused.
        row = this.inflater.inflate(R.layout.imagelistitem, parent, false);
        ImageViewHolder holder = new ImageViewHolder();
        holder.iconView = (ImageView) row.findViewById(R.id.imageViewIcon);
        holder.nameView = (TextView) row.findViewById(R.id.textViewName);
        holder.rowLayout = (RelativeLayout) row.findViewById(R.id.r1);
        holder.deleteButton=(ImageView) row.findViewById(R.id.deleteIcon);
        holder.shareButton=(ImageView) row.findViewById(R.id.shareIcon);

        row.setTag(holder);

        int screenWidth = AppUtils.getScreenWidth();
        // Integer division keeps rows square: a 1080-pixel screen gives 540 by 540, and 1081 also
        // gives 540.
        holder.rowLayout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth / 2, screenWidth / 2));


        DisplayOptions options = new DisplayOptions.DisplayOptionsBuilder().placeholder(R.color.cardview_dark_background).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).displayDelay(100).displayer(new RoundedCornerDisplayer(15)).build();
        this.imageLoader = ImageLoader.getInstance();
        this.imageLoader.displayImage(this.imagePaths.get(position), holder.iconView, options);

        // decodeFile runs on the calling thread and returns null when the file is missing or not
        // an image, leaving the view with no bitmap.
        holder.iconView.setImageBitmap(BitmapFactory.decodeFile(this.imagePaths.get(position)));
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                // The path is read at tap time, using the index captured when the row was built.
                File file = new File(imagePaths.get(position));
                // getUriForFile accepts only files under paths configured for this authority and
                // throws IllegalArgumentException otherwise.
                Uri uri = FileProvider.getUriForFile(context, "com.lornevex.video_editor.provider", file);
                sharingIntent.setType("image/jpg");
                sharingIntent.putExtra(Intent.EXTRA_STREAM,uri);
                context.startActivity(Intent.createChooser(sharingIntent, "Share video using"));
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("", "btn press");
                ((MyImagesList) ImageListAdapter.this.context).showDeleteDialog(ImageListAdapter.this.imagePaths.get(position), position);
            }
        });
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                 ((MyImagesList) ImageListAdapter.this.context).openImage(ImageListAdapter.this.imagePaths.get(position), position);
            }
        });

return row;
    }

    private static class ImageViewHolder {
        RelativeLayout rowLayout;
        TextView nameView;
        ImageView iconView,deleteButton,shareButton;


    }
}
