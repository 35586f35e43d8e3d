/*
 * Maps each toast style to its layout resource and whether it uses the short duration; only TIP is
 * short.
 */
package com.sybelio.accessbrowser.utils.toast;

import com.sybelio.accessbrowser.R;

public enum ToastType {
    MESSAGE(R.layout.toast_message, false),
    ERROR(R.layout.toast_error, false),
    TIP(R.layout.toast_tip, true);

    public final int layoutResId;
    public final boolean isShort;

    ToastType(int layoutResId, boolean isShort) {
        this.layoutResId = layoutResId;
        this.isShort = isShort;
    }
}
