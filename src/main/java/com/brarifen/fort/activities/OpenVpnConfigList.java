/*
 * Lists saved OpenVPN config file names and hands a chosen file to whichever app handles a view
 * intent for it. Files are looked up under Documents/OpenVpnConfig on external storage and shared
 * through a FileProvider content URI with read and write grants. A local "openvpn-config-refresh"
 * broadcast rebuilds the list while the receiver is registered, between onCreate and onDestroy. On
 * resume, an "ovpnFile" extra on the launching intent triggers a prompt to open that one file.
 */
package com.brarifen.fort.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarifen.fort.R;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Toaster;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class OpenVpnConfigList extends Activity
{

  /**
   * Rebuilds the list when the refresh action arrives; setList may close the screen if the saved
   * list has become empty.
   */
  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent)
    {

      Log.d("receiver", "Got message!");
      if (intent.getAction().equals("openvpn-config-refresh"))
      {
        OpenVpnConfigList.this.setList();
      }
    }
  };

  String id_2;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.open_vpn_config_list);

    // Paired with the unregister call in onDestroy, so refreshes reach only a live instance.
    LocalBroadcastManager.getInstance(this).registerReceiver(
        mMessageReceiver, new IntentFilter("openvpn-config-refresh"));

    ActionBar actionBar = this.getActionBar();
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setCustomView(R.layout.action_bar);
    actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.box));

    DataUtil.setEnterpriseLogoIfExists(this);

    setList();

  }

  @Override
  protected void onDestroy()
  {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    super.onDestroy();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    String fileName;
    Intent intent = getIntent();
    // getIntent() keeps returning the launching intent and the extra is never removed here, so the
    // prompt appears on each resume of that intent.
    if (intent.hasExtra("ovpnFile"))
    {
      fileName = intent.getStringExtra("ovpnFile");
      final File folder = new File(Environment.getExternalStorageDirectory(), "Documents");
      final File file = new File(folder, "OpenVpnConfig");

      // The name is resolved under the fixed folder, so "office.ovpn" becomes <external
      // storage>/Documents/OpenVpnConfig/office.ovpn.
      final File finalFile = new File(file, fileName);
      final String finalFileName = fileName;
      new AlertDialog.Builder(this, R.style.CustomThemeDialog)
          .setTitle("New OpenVPN config file")
          .setMessage("Do you wanna try to open " + finalFileName + " with openVPN client?")
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              try
              {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // getUriForFile needs a provider with authority "<package>.provider" that covers
                // this folder; an exception from it, or from startActivity when no app matches,
                // falls to the catch below.
                Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),
                    getPackageName() + ".provider", finalFile);
                i.setDataAndType(contentUri, "*/ovpn");
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
              }
              catch (Exception e)
              {
                // Every failure, including one while building the URI, is reported with this same
                // message.
                Toaster.toast("There is no openVPN client to open " + finalFileName, getApplicationContext());
              }
              dialog.dismiss();
            }})
          .setIcon(R.drawable.icon)
          .show();
    }
  }

  /**
   * Reads the saved names under the "openVpnList" key of the app config and binds them to the list
   * view; it runs from onCreate and on each refresh broadcast.
   */
  protected void setList()
  {
    ListView listView = (ListView) findViewById(R.id.listView1);
    TextView textView = (TextView) findViewById(R.id.textVpnLoc);

    HashMap<String, Object> installedMediaList = (HashMap<String, Object>) AppManager.getInstance (this).getAppConfig().getInstalledMediaList();
    ArrayList<String> list = (ArrayList<String>)AppManager.getInstance (this).getAppConfig().getSavedOpenVpnList().get("openVpnList");

    // An absent or empty list closes the activity instead of showing an empty screen.
    if(list == null || list.isEmpty())
    {
      finish();
    }
    else {

      final File folder = new File(Environment.getExternalStorageDirectory(), "Documents");
      final File file = new File(folder, "OpenVpnConfig");

      // simple_list_item_1 shows each element's toString, which for these strings is the file name
      // itself.
      ArrayAdapter adapter = new ArrayAdapter(this,
          android.R.layout.simple_list_item_1, list);

      listView.setAdapter(adapter);

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, final View view,
                                int position, long id) {

          String finalFileName = null;
          try
          {
            final Object item = parent.getItemAtPosition(position);
            // Each list entry is a file name relative to the OpenVpnConfig folder.
            finalFileName = (String) item;
            final File finalFile = new File(file, finalFileName);
            final Intent i = new Intent(Intent.ACTION_VIEW);
            final Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),
                getPackageName() + ".provider", finalFile);
            i.setDataAndType(contentUri, "*/ovpn");
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is added
            // above.
            getApplicationContext().startActivity(i);
          }
          catch (Exception e)
          {
            // Shows the expected path, e.g. "Location: …/OpenVpnConfig/office.ovpn"; finalFileName
            // is still null if the failure happened before the cast.
            Toaster.toast("Location: " + file.toString() + "/" + finalFileName, getApplicationContext());
          }
        }
      });

      textView.setText("Location: " + file);

    }

  }

  /**
   * Renders an entry in list widgets as its "Title" value plus ".ovpn", so a map with Title "corp"
   * shows as "corp.ovpn".
   */
  public static class VpnHashMap <K, V> extends HashMap<K, V>
  {
    @Override
    public String toString()
    {
      return get("Title") + ".ovpn";
    }
  }
}
