/*
 * Shows the stored notification text in one text view and, when started with an alert extra, first
 * opens a dialog with that message that can also open a link. onCreate sets up the custom action
 * bar and the delete button. onResume pins a launcher shortcut after a two-second delay, sets the
 * delete button's visibility from the app config, and then shows either the intent's alerts or the
 * saved notifications. delete asks for confirmation, clears the notifications through the app
 * config, and then disables this activity's component and removes its shortcut if the stored text
 * reads empty. Every touch passes through a gesture detector first, so a long press anywhere
 * closes the activity.
 */
package com.brarifen.fort.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brarifen.fort.R;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Toaster;

import java.util.Locale;

public class AlertActivity extends Activity
{

    /**
     * Intent extra keys: ALERT holds the dialog message, ALERTS the text shown in the view, and
     * LINK an optional URI that the dialog's positive button opens.
     */
    private static final String ALERTS = "alerts";
    private static final String ALERT = "alert";
    private static final String LINK = "link";
    AppConfig appConfig;
    /**
     * Shortcut id used both when the shortcut is pinned in onResume and when it is removed after
     * the notifications are deleted.
     */
    public static String BRARIFEN_ALERT = "promdmalert";
    private static final String NOTIFICATIONS = "Notifications";
    /**
     * Name of the shared preferences file that getConfigPrefs opens; delete checks it for a
     * Notifications key to decide whether there is anything to remove.
     */
    private static final String BRARIFEN_CONFIGURATION = "brariFenConfiguration";
    AppManager appManager;
    private ImageButton mRemoveNotificationsBtn;
    private TextView mAlertsTextView;
    /**
     * Only long presses are handled. Because dispatchTouchEvent feeds it every event, a long press
     * over any view finishes the activity.
     */
    final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener()
    {
        public void onLongPress(MotionEvent e)
        {
            finish();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alert);
        try
        {
            // The title joins the enterprise name and the localized notifications label; a failure
            // here is only logged, and setup continues.
            getActionBar().setTitle(DataUtil.getEnterpriseName(this) + " " + getResources().getString(R.string.notifications));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        mAlertsTextView = (TextView) findViewById(R.id.tv_alerts);
        mRemoveNotificationsBtn = (ImageButton) findViewById(R.id.btn_delete);

        appManager = AppManager.getInstance(this);
        appConfig = appManager.getAppConfig();
        ActionBar actionBar = getActionBar();
        // Custom display mode replaces the standard title area with the action_bar layout that is
        // set just below.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);


        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.box));


        DataUtil.setEnterpriseLogoIfExists(this);
        // For Croatian locales the delete button gets a localized image as its background; every
        // other language keeps the image from the layout.
        if (Locale.getDefault().getLanguage().equals("hr"))
        {
            Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.obrisi_obavijest);
            ((ImageButton)findViewById(R.id.btn_delete)).setBackground(drawable);
        }



    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Pinning is deferred two seconds after each resume, so it is attempted on every visit,
        // with this class, the shortcut id and the localized label.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {

                DataUtil.pinShortcut(getApplicationContext(), AlertActivity.class, BRARIFEN_ALERT, getResources().getString(R.string.notifications));

            }
        }, 2000);

        // Visibility is refreshed on every resume, so a change to the config flag shows up the
        // next time the screen comes to the front.
        handleRemoveButton();


        final Intent intent = getIntent();
        // The presence of the alert message extra picks the mode: a dialog plus the intent's text,
        // or the stored notifications.
        if (intent.hasExtra(ALERT))
        {
            final String alert = intent.getStringExtra(ALERTS);
            final String message = intent.getStringExtra(ALERT);
            // A missing link extra becomes an empty string, and that string is what the positive
            // button parses.
            final String link = intent.hasExtra(LINK) ? intent.getStringExtra(LINK) : "";


            new AlertDialog.Builder(this, R.style.CustomThemeDialog)
                    .setTitle(R.string.brarifen_notifications)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {


                            // getIntent returns the same Intent on later resumes. Removing the
                            // extra keeps the dialog from appearing again, link or not.
                            intent.removeExtra(ALERT);
                            // Any failure to parse the link or to start a viewer for it is only
                            // logged, so the dialog is still dismissed afterwards.
                            try
                            {
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                startActivity(viewIntent);

                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                            dialog.dismiss();

                        }
                    })
                 .setIcon(R.drawable.icon)
                    .show();

            // The view shows the separate alerts extra, not the message shown in the dialog.
            mAlertsTextView.setText(alert);

        }
        else
        {


            // Without an alert in the intent, the screen falls back to the notifications saved in
            // the app config.
            String previousAlerts = appConfig.getNotifications();
            mAlertsTextView.setText(previousAlerts);


        }

    }
    /**
     * Disables this activity's component only when the notifications, read fresh through
     * getNotifications, equal the empty string.
     */
    private void disableNotificationsComponent(Context context)
    {
        if (getNotifications(context).equals(""))
        {

            DataUtil.disableComponent(context, AlertActivity.class);

        }

    }
    /**
     * Removes the pinned shortcut under the same empty-string condition, using the id it was
     * pinned with.
     */
    private void disableNotificationsShortcut(Context context)
    {
        if (getNotifications(context).equals(""))
            DataUtil.removeShortcut(context,BRARIFEN_ALERT);

    }
    /**
     * Static, so callers without an instance can read the notifications from the shared AppManager
     * config; it fetches the config again on every call.
     */
    public static String getNotifications(Context context)
    {
        AppConfig appConfig;
        final AppManager appManager = AppManager.getInstance(context);
        appConfig = appManager.getAppConfig();
        String notifications = appConfig.getNotifications();
        return notifications;

    }


    /**
     * Offers deletion only when the configuration preferences contain a Notifications key;
     * otherwise a long toast reports that there are no notifications.
     */
    public void delete(View view)
    {
       if(getConfigPrefs().contains("Notifications"))
       {

           new AlertDialog.Builder(this, R.style.CustomThemeDialog)
                   .setTitle(R.string.delete_notifications)
                   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                   {
                       public void onClick(DialogInterface dialog, int which)
                       {

                           // The notifications are removed first, so the empty checks in the two
                           // helpers that follow read the state after removal.
                           appConfig.removeNotifications();
                           mAlertsTextView.setText("");

                           disableNotificationsComponent(getApplicationContext());
                           disableNotificationsShortcut(getApplicationContext());

                       }
                   })
                   .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                   {
                       public void onClick(DialogInterface dialog, int which)
                       {
                           dialog.cancel();

                       }
                   })
                   .setIcon(R.drawable.icon)
                   .show();

       }
       else
       {
          Toaster.longToast(this, R.string.no_notifications);
       }


    }

    /**
     * The detector sees each event before normal dispatch, and its result is ignored, so taps and
     * scrolls still reach the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private void handleRemoveButton()
    {
        // The config flag decides whether deletion is offered; INVISIBLE hides the button but
        // keeps its space in the layout.
        if (!AppManager.getInstance(this).getAppConfig().getDeleteNotifications())
        {
            mRemoveNotificationsBtn.setVisibility(View.INVISIBLE);
        }
        else
        {
            mRemoveNotificationsBtn.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Picks where the configuration preferences are read from. Above Android N, the
     * device-protected copy is used once DataUtil reports migration for this file; otherwise the
     * regular file is opened only while the user is unlocked. For example, on SDK 25 with no
     * migration and a locked user, the method returns null. On N and older, the regular file is
     * always returned.
     */
    private SharedPreferences getConfigPrefs()
    {
        SharedPreferences brariFenConfiguration = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N)
        {

            if (DataUtil.getMigrationPrefsState(this, BRARIFEN_CONFIGURATION))
            {
                brariFenConfiguration = createDeviceProtectedStorageContext().getSharedPreferences(BRARIFEN_CONFIGURATION, Context.MODE_PRIVATE);
            }
            else
            {

                final UserManager userManager = getSystemService(UserManager.class);


                if (userManager.isUserUnlocked())
                {
                    brariFenConfiguration = this.getSharedPreferences(BRARIFEN_CONFIGURATION, Context.MODE_PRIVATE);
                }

            }

        }
        else
        {
            brariFenConfiguration = this.getSharedPreferences(BRARIFEN_CONFIGURATION, Context.MODE_PRIVATE);
        }
        return brariFenConfiguration;
    }

}
