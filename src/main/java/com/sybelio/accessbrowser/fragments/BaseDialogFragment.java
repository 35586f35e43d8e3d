/*
 * Dialog fragment base adding a liveness check; dismiss is overridden only to mark it deprecated
 * for callers.
 */
package com.sybelio.accessbrowser.fragments;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.sybelio.accessbrowser.utils.UtilsCommon;

public class BaseDialogFragment extends AppCompatDialogFragment {

    public boolean isFragmentAlive() {
        return !UtilsCommon.isFragmentGone(this);
    }

    @Deprecated
    @Override
    public void dismiss() {
        super.dismiss();
    }
}
