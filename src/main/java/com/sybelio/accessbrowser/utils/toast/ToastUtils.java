/*
 * Builds styled toasts: inflates the layout for the ToastType, sets the message, picks the
 * duration and position from the type, and wraps the result in ToastCompat.
 */
package com.sybelio.accessbrowser.utils.toast;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sybelio.accessbrowser.utils.UtilsCommon;

public class ToastUtils {

    public static ToastCompat makeToast(Context context, String message, ToastType toastType) {
        // The application context is used for inflation, while the caller's context goes to
        // SafeToast.
        Context appContext = context.getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout must contain a TextView with
        // android.R.id.message, or the next line fails.
        View toastView = inflater.inflate(toastType.layoutResId, null, false);
        TextView textView = toastView.findViewById(android.R.id.message);
        textView.setText(message);
        Toast toast = SafeToast.create(context, toastView);
        toast.setDuration(toastType.isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        // TIP toasts are centred; the other types sit bottom-centre, raised 40 dp.
        if (ToastType.TIP == toastType) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, UtilsCommon.dpToPx(40));
        }
        return new ToastCompat.ToastImpl(toast);
    }

}
