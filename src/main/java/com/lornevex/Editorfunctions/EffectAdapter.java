/*
 * Binds each effect position to a thumbnail asset and a tap handler. The count comes from effects
 * but the picture for position i is thumbNames[i], so thumbNames must be at least as long and in
 * the same order. A tap hands back only the position, which VideoEffect.applyEffect receives.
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
import com.lornevex.video_editor.VideoEffect;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Shows one thumbnail per effect, from the "Thumb/" asset folder in the effects' order. context
 * must be a VideoEffect, which a tap asks to apply that effect.
 */
public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> {

    Context context;
    List<EffectType> effects;
    String[] thumbNames;

    public EffectAdapter(Context context, List<EffectType> effects, String[] thumbNames) {
        this.context = context;
        this.effects = effects;
        this.thumbNames = thumbNames;
    }

    @Override
    public int getItemCount() {
        return effects.size();
    }

    @Override
    public EffectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EffectViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_card, parent, false));
    }

    @Override
    public void onBindViewHolder(EffectViewHolder holder, final int position) {
        // A missing or unreadable asset only prints the stack trace; the recycled holder then
        // keeps the bitmap it showed for an earlier position.
        try (InputStream stream = context.getAssets().open("Thumb/" + thumbNames[position])) {
            holder.thumbImage.setImageBitmap(BitmapFactory.decodeStream(stream));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A fresh listener replaces the previous one on each bind, so a recycled view reports the
        // position it is bound to now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((VideoEffect) context).applyEffect(position);
            }
        });
    }

    public static class EffectViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbImage;

        public EffectViewHolder(View itemView) {
            super(itemView);
            this.thumbImage = itemView.findViewById(R.id.imgstkr);
        }
    }
}
