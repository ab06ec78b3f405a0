/*
 * Holds one song's fields, all public and set by the caller; getPath only returns path.
 */
package com.lornevex.Editorfunctions;

/**
 * A song of the media store: its row id, title, file path, file name and duration in
 * milliseconds.
 */
public class SongItem {

    public long id;
    public String title;
    public String path;
    public String displayName;
    public long duration;

    public String getPath() {
        return path;
    }
}
