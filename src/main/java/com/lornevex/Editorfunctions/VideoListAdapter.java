/*
 * Lists videos as StringTriple entries. The first value is shown as the row's text, the second is
 * the thumbnail source passed to ImageLoader, and the third is the file path used for sharing,
 * deleting and opening. Rows are squares half the screen width wide. Share sends the third value
 * through a FileProvider URI as video/mp4, while delete and row taps go to the hosting MyVideoList
 * activity.
 */
package com.lornevex.Editorfunctions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.lornevex.video_editor.MyVideoList;
import com.lornevex.video_editor.R;
import com.lornevex.video_editor.StringTriple;

import java.io.File;
import java.util.List;

public class VideoListAdapter extends BaseAdapter {

    /**
     * The click handlers cast this to MyVideoList, so the adapter must be created with that
     * activity as its context, or a delete or open tap throws ClassCastException.
     */
    private Context context;
    private List<StringTriple> videos;
    ImageLoader imageLoader;
    LayoutInflater inflater;

    public VideoListAdapter(Context context, List<StringTriple> videos) {
        this.context = context;
        this.videos = videos;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * Later entries shift down one index; an index outside 0 to size minus one throws
     * IndexOutOfBoundsException.
     */
    public void removeItem(int position) {

        this.videos.remove(position);
    }

    public int getCount() {
        return this.videos.size();
    }

    public Object getItem(int position) {
        return this.videos.get(position);
    }

    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(final int position, View row, ViewGroup parent) {
        // Each call inflates a fresh row and holder, and the row argument is overwritten, so no
        // view is reused.
        row = this.inflater.inflate(R.layout.video_list_item, parent, false);
        VideoViewHolder holder = new VideoViewHolder();
        holder.iconView = (ImageView) row.findViewById(R.id.imageViewIcon);
        holder.nameView = (TextView) row.findViewById(R.id.textViewName);
        holder.rowLayout = (RelativeLayout) row.findViewById(R.id.r1);
        holder.deleteButton=(ImageView) row.findViewById(R.id.deleteIcon);
        holder.shareButton=(ImageView) row.findViewById(R.id.shareIcon);

        row.setTag(holder);
        // The triple is captured when the row is built, so the share, delete and open handlers act
        // on that entry even if the list changes before the row is rebuilt.
        final StringTriple video = videos.get(position);

        int screenWidth = AppUtils.getScreenWidth();
        // Integer division keeps the cell square: a 720-pixel screen gives 360 by 360.
        holder.rowLayout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth / 2, screenWidth / 2));


        DisplayOptions options = new DisplayOptions.DisplayOptionsBuilder().placeholder(R.color.cardview_dark_background).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).displayDelay(100).displayer(new RoundedCornerDisplayer(15)).build();
        this.imageLoader = ImageLoader.getInstance();
        this.imageLoader.displayImage(video.second, holder.iconView, options);
        holder.nameView.setText(video.first);
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                File file = new File(video.third);
                // getUriForFile throws IllegalArgumentException for a path outside those
                // configured for this authority.
                Uri uri = FileProvider.getUriForFile(context, "com.lornevex.video_editor.provider", file);
                sharingIntent.setType("video/mp4");
                sharingIntent.putExtra(Intent.EXTRA_STREAM,uri);
                context.startActivity(Intent.createChooser(sharingIntent, "Share video using"));
            }
        });
        // The position handed on is the index at build time, so it matches the captured entry only
        // while the list is unchanged.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("", "btn press");
                ((MyVideoList) VideoListAdapter.this.context).showDeleteDialog(video.third.toString(), position);
            }
        });
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MyVideoList) VideoListAdapter.this.context).openVideo(video.third, position);
            }
        });

        return row;
    }

    private static class VideoViewHolder {
        RelativeLayout rowLayout;
        TextView nameView;
        ImageView iconView,deleteButton,shareButton;


    }
}
