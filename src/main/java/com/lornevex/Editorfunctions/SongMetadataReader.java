/*
 * Looks up an audio file's title and artist in the media store by its exact path, with the
 * fallbacks set before the query so that a missing row keeps them.
 */
package com.lornevex.Editorfunctions;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;

/**
 * The title and artist of an audio file from the media store. A file with no title there takes
 * its file name, without the extension, as its title.
 */
public class SongMetadataReader {

    public String title;
    public String artist = "";

    public SongMetadataReader(Context context, String path) {
        String name = new File(path).getName();
        // Only the last extension is dropped: "a.b.mp3" gives "a.b", and a name with no dot stays
        // whole.
        title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        // Matches rows whose DATA column equals the path exactly; only the first row is read, and
        // the cursor closes when the try ends.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
                MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String rowTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String rowArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                // A null or empty title in the row keeps the file-name title; a null artist keeps
                // the empty string.
                if (rowTitle != null && rowTitle.length() > 0) {
                    title = rowTitle;
                }
                if (rowArtist != null) {
                    artist = rowArtist;
                }
            }
        }
    }
}
