package com.sybelio.accessbrowser.utils.toast;

import android.widget.Toast;

/**
 * A slim common interface between the real {@link android.widget.Toast} class
 * and any available custom toast implementation.
 */
public interface ToastCompat {

    void show();

    /**
     * A wrapper around a real Toast.
     */
    class ToastImpl implements ToastCompat {
        public final Toast toast;

        /**
         * Wraps the given toast, and show() calls it directly.
         */
        public ToastImpl(Toast toast) {
            this.toast = toast;
        }

        @Override
        public void show() {
            toast.show();
        }
    }

}
