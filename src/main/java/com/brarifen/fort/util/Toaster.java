/*
 * Static helpers that show Android toasts from a literal string or a string resource. Every
 * variant funnels into toast(text, duration, context), except the gravity variant, which builds
 * its own short toast.
 */
package com.brarifen.fort.util;

import android.content.Context;
import android.widget.Toast;

public final class Toaster {

    private Toaster() {
    }

    /**
     * The resource is resolved to text before any toast is built.
     */
    public static void longToast(final Context context, int stringResource) {
        longToast(context, context.getString(stringResource));
    }

    public static void longToast(final Context context, String text) {
        toast(text, Toast.LENGTH_LONG, context);
    }

    public static void toast(int stringResource, Context context) {
        toast(context.getString(stringResource), context);
    }

    public static void toast(String text, Context context) {
        toast(text, Toast.LENGTH_SHORT, context);
    }

    /**
     * Uses the same LENGTH_LONG duration as longToast.
     */
    public static void extraLongToast(final Context context, final String text) {
        toast(text, Toast.LENGTH_LONG, context);
    }

    public static void toast(final String text, final int duration, final Context context) {
        Toast.makeText(context, text, duration).show();
    }

    public static void toast(final Context context, int stringId, int gravity) {
        CharSequence text = context.getString(stringId);
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // Places the toast at the given gravity with no x or y offset.
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
