/*
 * Builds, but does not show, a Toast whose content is the caller's view. Duration and gravity stay
 * at the Toast defaults until the caller changes them.
 */
package com.sybelio.accessbrowser.utils.toast;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class SafeToast {

    /**
     * A toast that shows the given view.
     */
    public static Toast create(Context context, View view) {
        Toast toast = new Toast(context);
        toast.setView(view);
        return toast;
    }
}
