/*
 * Overrides Toast.makeText under Robolectric: the toast is built by ShadowToast, and for apps
 * targeting SDK below 30 it gets the platform's text toast view, so getView() on it returns a view
 * instead of null.
 */
package vn.bririvex.karatube.host;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host side: gives a text toast the view that Android gives it for apps that target SDK 29 or
 * lower, which Robolectric's toasts lack.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        final Toast toast = ShadowToast.makeText(context, text, duration);
        if (context.getApplicationInfo().targetSdkVersion < 30) {
            toast.setView(ToastPresenter.getTextToastView(context, text));
        }
        return toast;
    }
}
