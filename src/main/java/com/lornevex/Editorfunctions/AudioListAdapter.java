/*
 * Lists audio files given as path strings, one row per path showing a music icon and the text
 * after the last slash. The share button sends the file through a FileProvider content URI in a
 * chooser. Delete and row taps are passed to the hosting MyAudioList activity with the path and
 * row index. The list given to the constructor is kept as is, so removeItem and outside changes to
 * it alter what getCount and getView see.
 */
package com.lornevex.Editorfunctions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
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

import com.lornevex.video_editor.MyAudioList;
import com.lornevex.video_editor.R;

import java.io.File;
import java.util.ArrayList;

public class AudioListAdapter extends BaseAdapter {

    /**
     * The click handlers cast this to MyAudioList, so the adapter must be built with that activity
     * as its context, or a delete or play tap throws ClassCastException.
     */
    private Context context;
    private ArrayList<String> audioPaths;
    LayoutInflater inflater;

    public AudioListAdapter(Context context, ArrayList<String> audios) {
        this.context = context;
        this.audioPaths = audios;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * Removing shifts every later path down one index; an index outside 0 to size minus one throws
     * IndexOutOfBoundsException.
     */
    public void removeItem(int position) {

        this.audioPaths.remove(position);
    }

    public int getCount() {
        return this.audioPaths.size();
    }

    public Object getItem(int position) {
        return this.audioPaths.get(position);
    }

    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(final int position, View row, ViewGroup parent) {
        // Every call inflates a new row and holder, and the row argument is overwritten, so no
        // view is reused between positions.
        row = this.inflater.inflate(R.layout.audiolistitem, parent, false);
        AudioViewHolder holder = new AudioViewHolder();
        holder.iconView = (ImageView) row.findViewById(R.id.imageViewIcon);
        holder.nameView = (TextView) row.findViewById(R.id.textViewName);
        holder.rowLayout = (RelativeLayout) row.findViewById(R.id.r1);
        holder.deleteButton=(ImageView) row.findViewById(R.id.deleteIcon);
        holder.shareButton=(ImageView) row.findViewById(R.id.shareIcon);

        row.setTag(holder);

        holder.iconView.setImageResource(R.drawable.music);
        // The font is loaded from the asset file again for every row.
        Typeface myfont = Typeface.createFromAsset(context.getAssets(),"Montserrat-SemiBold.ttf");
        holder.nameView.setTypeface(myfont);
        // Takes the text after the last slash, so "/sdcard/Music/song.mp3" gives "song.mp3"; with
        // no slash, lastIndexOf returns -1 and the whole path is shown.
        String name = this.audioPaths.get(position).substring(this.audioPaths.get(position).lastIndexOf("/") + 1, this.audioPaths.get(position).length());
        holder.nameView.setText(name);
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                // The list is read when the button is tapped, at the index captured when the row
                // was built.
                File file = new File(audioPaths.get(position));
                // getUriForFile accepts only files under paths configured for this authority and
                // throws IllegalArgumentException otherwise.
                Uri uri = FileProvider.getUriForFile(context, "com.lornevex.video_editor.provider", file);
                sharingIntent.setType("audio/mp3");
                sharingIntent.putExtra(Intent.EXTRA_STREAM,uri);
                context.startActivity(Intent.createChooser(sharingIntent, "Share audio using"));
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("", "btn press");
                ((MyAudioList) AudioListAdapter.this.context).showDeleteDialog(AudioListAdapter.this.audioPaths.get(position), position);
            }
        });
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MyAudioList) AudioListAdapter.this.context).playAudio(AudioListAdapter.this.audioPaths.get(position), position);
            }
        });

        return row;
    }

    private static class AudioViewHolder {
        RelativeLayout rowLayout;
        TextView nameView;
        ImageView iconView,deleteButton,shareButton;


    }
}
