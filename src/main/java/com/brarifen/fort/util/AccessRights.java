/*
 * Reads a bitmask of granted rights from the app config and turns it into permission checks and an
 * informational dialog. checkAccessRight performs the bit test. displayAccessRightsInfo calls it
 * once per known bit and lists a description for each granted right. Each check fetches the config
 * again through AppManager.
 */
package com.brarifen.fort.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.brarifen.fort.R;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;

public class AccessRights {

    /**
     * Returns true only when every bit set in right is also set in the stored mask. With access 5
     * (binary 101) and right 4, 5&4=4, so it returns true. With right 6, 5&6=4, which is not 6, so
     * it returns false. A right of 0 always passes.
     */
    public static boolean checkAccessRight(Context context, int right) {
        AppConfig conf= AppManager.getInstance(context).getAppConfig();
        int access=conf.getAccessRights();
        if ((access&right)==right){
            return true;
        }
        return false;
    }


    /**
     * Checks bits from 1 up to 4096 in ascending order, and the dialog lines follow that order. A
     * mask with none of the listed bits gives a dialog with only the title and the OK button.
     */
    public static void displayAccessRightsInfo(Context context){
        StringBuilder accessRightsInfo=new StringBuilder();

        if(checkAccessRight(context, 1)){
            accessRightsInfo.append("- List configuration profiles\n");
        }
        if(checkAccessRight(context, 2)){
            accessRightsInfo.append("- Add/remove configuration profiles \n");
        }
        if(checkAccessRight(context, 4)){
            accessRightsInfo.append("- Lock device and remove passcode\n");
        }
        if(checkAccessRight(context, 8)){
            accessRightsInfo.append("- Device erase\n");
        }
        if(checkAccessRight(context, 16)){
            accessRightsInfo.append("- List device information\n");
        }
        if(checkAccessRight(context, 32)){
            accessRightsInfo.append("- List network information \n");
        }
        if(checkAccessRight(context, 64)){

        }
        if(checkAccessRight(context, 128)){

        }
        if(checkAccessRight(context, 256)){
            accessRightsInfo.append("- List installed application\n");
        }
        if(checkAccessRight(context, 512)){

        }
        if(checkAccessRight(context, 1024)){
            accessRightsInfo.append("- List security information\n");
        }
        if(checkAccessRight(context, 2048)){
            accessRightsInfo.append("- Apply settings\n");
        }
        if(checkAccessRight(context, 4096)){
            accessRightsInfo.append("- Install and remove application and data");
        }

        // Showing a dialog needs an Activity context and the UI thread, so callers must supply
        // both.
        AlertDialog.Builder accessRightsBuilder = new AlertDialog.Builder(context, R.style.CustomThemeDialog);
        accessRightsBuilder.setMessage(accessRightsInfo.toString());
        accessRightsBuilder.setTitle(R.string.access_rights);
        accessRightsBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // do nothing
                    }
                }
        );
        AlertDialog alert = accessRightsBuilder.create();
        alert.show();
        // The message view is looked up only after show(), because the dialog's views exist once
        // it is shown. The size 14 is in sp.
        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        textView.setTextSize(14);
    }
}
