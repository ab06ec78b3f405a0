/*
 * Enumerates output audio formats; MP3 is the only constant defined.
 */
package com.lornevex.Editorfunctions;

/**
 * A format that AudioConverter writes; its name in lower case is the file extension.
 */
public enum AudioFormat {
    MP3
}
