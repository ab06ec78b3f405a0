/*
 * Lists frame overlays and, on a tap, decodes the chosen asset again into the static
 * FrameEditor.frameBitmap before telling the FrameEditor which position was picked. Every bind and
 * every tap reads the asset afresh, with no caching, and position 0 always yields a null frame.
 */
package com.lornevex.Editorfunctions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.video_editor.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows one frame image per entry of frameNames, in array order, loaded from the "frames/" asset
 * folder. context must be a FrameEditor, which a tap tells of the chosen frame.
 */
public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.FrameViewHolder> {

    Context context;
    String[] frameNames;

    public FrameAdapter(Context context, String[] names) {
        this.context = context;
        this.frameNames = names;
    }

    @Override
    public int getItemCount() {
        return this.frameNames.length;
    }

    @Override
    public FrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FrameViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_card, parent, false));
    }

    /**
     * Returns null when the asset cannot be opened; setImageBitmap(null) then clears the view, and
     * a tap on a later position stores null as the frame.
     */
    private Bitmap loadFrame(int pos) {
        try (InputStream stream = this.context.getAssets().open("frames/" + this.frameNames[pos])) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onBindViewHolder(FrameViewHolder holder, final int pos) {
        holder.stickerImage.setImageBitmap(loadFrame(pos));
        // frameBitmap is assigned before updateFrameImage runs, so that method can already read
        // the new frame; the tap's bitmap is a separate decode from the one shown in the list.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first entry clears the selected frame
                FrameEditor.frameBitmap = pos > 0 ? loadFrame(pos) : null;
                ((FrameEditor) FrameAdapter.this.context).updateFrameImage(pos);
            }
        });
    }

    public static class FrameViewHolder extends RecyclerView.ViewHolder {
        public ImageView stickerImage;

        public FrameViewHolder(View itemView) {
            super(itemView);
            this.stickerImage = itemView.findViewById(R.id.imgstkr);
        }
    }
}
