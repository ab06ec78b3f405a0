/*
 * Static helper that cannot be instantiated; each null argument makes a fresh main-thread Handler
 * rather than reusing one.
 */
package com.lornevex.Editorfunctions;

import android.os.Handler;
import android.os.Looper;

public final class HandlerWrapper {

    private HandlerWrapper() {
    }

    /** The handler to post events to: the one given, or one on the main thread where none is. */
    public static Handler createHandler(Handler handler) {
        return handler != null ? handler : new Handler(Looper.getMainLooper());
    }
}
