/*
 * Implementers handle both outcomes of a conversion; the interface itself sets no calling order or
 * thread.
 */
package com.lornevex.Editorfunctions;

import java.io.File;

/**
 * Hears how a conversion ended: the converted file, or what went wrong.
 */
public interface FileCallback {

    void onSuccess(File convertedFile);

    void onFailure(Exception error);
}
