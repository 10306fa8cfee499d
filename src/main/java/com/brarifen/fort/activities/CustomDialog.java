/*
 * Shows a dialog whose title and HTML-formatted message come from the title and text intent
 * extras, with the screen orientation taken from DataUtil. setCancelable(false) blocks dismissal
 * by the back key or an outside touch, so OK is the only way out. Pressing OK dismisses the dialog
 * and finishes the activity.
 */
package com.brarifen.fort.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import com.brarifen.fort.R;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

public class CustomDialog extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.d(this, "Dialog onCreate");
        setRequestedOrientation(DataUtil.getScreenOrientation(this));
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.CustomThemeDialog);
        String title = getIntent().getStringExtra("title");
        String message = getIntent().getStringExtra("text");


        alertDialogBuilder.setTitle(title).setMessage(Html.fromHtml(message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        finish();

                    }
                });
        alertDialogBuilder.show();

    }

}
