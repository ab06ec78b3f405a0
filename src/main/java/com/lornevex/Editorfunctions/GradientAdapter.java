/*
 * Shows one RecyclerView row per asset name, decoding each bitmap from the gradiant asset folder
 * whenever a row is bound. Tapping a row sets the static Gradianteditor.selectedGradient to that
 * asset's bitmap, or leaves it null for the first entry. It then calls updateFrameImage on the
 * context, which must therefore be a Gradianteditor.
 */
package com.lornevex.Editorfunctions;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.video_editor.R;

import java.io.IOException;
import java.io.InputStream;

public class GradientAdapter extends RecyclerView.Adapter<GradientAdapter.GradientViewHolder> {

    Context context;
    InputStream currentStream = null;
    /**
     * Each name is appended to "gradiant/" to form an asset path, and the array length sets the
     * row count.
     */
    String[] gradientNames;

    public GradientAdapter(Context context, String[] names) {
        this.context = context;
        this.gradientNames = names;
    }

    @Override
    public int getItemCount() {
        return this.gradientNames.length;
    }

    @Override
    public GradientAdapter.GradientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGradientHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(GradientAdapter.GradientViewHolder holder, int position) {
        bindGradientHolder(holder, position);
    }

    /**
     * currentStream is shared by every row and holds whichever asset was opened last, closed once
     * read. The click handler therefore reopens this row's asset instead of reusing it.
     */
    public void bindGradientHolder(GradientViewHolder holder, final int pos) {
        try {
            // If the asset cannot be opened, the IOException is only printed and a recycled holder
            // keeps the bitmap from its previous position.
            this.currentStream = this.context.getAssets().open("gradiant/" + this.gradientNames[pos]);
            // decodeStream returns null for data it cannot decode, which clears the row's image.
            holder.stickerImage.setImageBitmap(BitmapFactory.decodeStream(this.currentStream));
            this.currentStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pos is the index captured at bind time. The first entry clears the selected
                // gradient, so its asset is not opened.
                Gradianteditor.selectedGradient = null;
                if (pos > 0) {
                    // If reopening fails, selectedGradient stays null and updateFrameImage is
                    // still called with the same pos.
                    try {
                        GradientAdapter.this.currentStream = GradientAdapter.this.context.getAssets().open("gradiant/" + GradientAdapter.this.gradientNames[pos]);
                        Gradianteditor.selectedGradient = BitmapFactory.decodeStream(GradientAdapter.this.currentStream);
                        GradientAdapter.this.currentStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                ((Gradianteditor) GradientAdapter.this.context).updateFrameImage(pos);
            }
        });
    }

    public GradientAdapter.GradientViewHolder createGradientHolder(ViewGroup parent, int pos) {
        // The view is inflated without attaching it to parent, because RecyclerView adds it
        // itself; the second parameter receives the view type from onCreateViewHolder.
        return new GradientViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_card, parent, false));
    }

    public static class GradientViewHolder extends RecyclerView.ViewHolder {
        public ImageView stickerImage;

        public GradientViewHolder(View itemView) {
            super(itemView);
            // The imgstkr lookup is done once per holder, so binding can set the bitmap without
            // searching the row again.
            this.stickerImage = itemView.findViewById(R.id.imgstkr);
        }
    }
}
