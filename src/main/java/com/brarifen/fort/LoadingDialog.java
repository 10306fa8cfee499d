/*
 * Builds a modal "please wait" dialog entirely in code: a horizontal row with an indeterminate
 * spinner and a message, padded 24 dp on every side. Because back presses and outside touches
 * cannot cancel it, the caller must keep the instance that show returns and dismiss it.
 */
package com.brarifen.fort;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Modal "please wait" dialog: an indeterminate spinner and a message. It cannot be cancelled by
 * the user; the caller dismisses it.
 */
public class LoadingDialog extends Dialog {

    private LoadingDialog(Context context, String message) {
        super(context);
        // The title feature has to be requested before setContentView adds content, or the
        // platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // The same 24 dp value pads the row and separates the message from the spinner.
        int padding = dpToPx(context, 24);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar);

        TextView messageView = new TextView(context);
        messageView.setText(message);
        // Only the left side is padded, so the text sits one padding width right of the spinner.
        messageView.setPadding(padding, 0, 0, 0);
        layout.addView(messageView);

        setContentView(layout);
    }

    /**
     * Creates the dialog and shows it at once.
     */
    public static LoadingDialog show(Activity activity, String message) {
        LoadingDialog dialog = new LoadingDialog(activity, message);
        dialog.show();
        return dialog;
    }

    private static int dpToPx(Context context, int dp) {
        // applyDimension multiplies by the display density and the cast truncates, so 24 dp at
        // density 1.5 gives 36 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
