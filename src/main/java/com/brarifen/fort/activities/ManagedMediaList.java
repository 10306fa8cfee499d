/*
 * Shows the book entries of the installed media list as a list or grid and opens a tapped book's
 * file in a viewing app. onCreate styles the action bar, loads the Books list into a static field,
 * registers for managed-media-refresh broadcasts and draws the last chosen layout. The receiver
 * reloads the same data and redraws. Both layouts wrap each entry in MediaHashMap and close the
 * screen when the list is empty. A tap resolves the entry's file in the storage folder and starts
 * a view intent. A long press anywhere opens a chooser aimed at the files directory, and each
 * resume schedules a shortcut pin.
 */
package com.brarifen.fort.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarifen.fort.R;
import com.brarifen.fort.domain.command.request.InstallMediaCommand;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.ManagedContentAdapter;
import com.brarifen.fort.util.Toaster;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * This activity is for displaying managed media installed on Fort (book items).
 * It shows a list of installed managed book items and provides ability to open
 * them in respective applications.
 */
public class ManagedMediaList extends Activity {

    GridView _gridview;
    ListView _listview;
    /**
     * Static, so the chosen layout carries over to later instances in the same process; here it
     * starts as list.
     */
    private static boolean _isListView = true;
    HashMap<String, Object> mManagedMediaMap;
    /**
     * Static list of book entries. onCreate and the receiver refresh it, and setList and setGrid
     * read it.
     */
    private static ArrayList<HashMap<String, Object>> mManagedMediaList;
    String id_2;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("managed-media-refresh")) {
                // Reloads from the app configuration before redrawing so the view reflects the new
                // media, keeping whichever layout is current.
                mManagedMediaMap = (HashMap<String, Object>) AppManager.getInstance(getApplicationContext()).getAppConfig().getInstalledMediaList();
                mManagedMediaList = (ArrayList<HashMap<String, Object>>) mManagedMediaMap.get("Books");
                if (_isListView) setListView();
                else setGridView();
            }
        }
    };

    /**
     * dispatchTouchEvent feeds this detector every touch, so a long press anywhere in the window,
     * including over the list, fires onLongPress.
     */
    final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // set standard intent properties
            intent.setDataAndType(Uri.parse(getFilesDir().getAbsolutePath()), "*/*");
            // fire!
            startActivity(Intent.createChooser(intent, "Open folder"));
        }
    });

    /**
     * Shortcut id passed to DataUtil.pinShortcut in onResume.
     */
    public static String BRARIFEN_MANAGED_MEDIA = "promdmmedia";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.managed_content_view);

        try {
            Objects.requireNonNull(getActionBar()).setIcon(new ColorDrawable(
                    getResources().getColor(android.R.color.transparent)));
            getActionBar().setTitle(DataUtil.getEnterpriseName(this) + " " + getResources().getString(R.string.files));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.box));
        DataUtil.setEnterpriseLogoIfExists(this);

        _gridview = (GridView) findViewById(R.id.grid_view);
        _listview = (ListView) findViewById(R.id.list_view);

        AppManager appManager = AppManager.getInstance(this);
        mManagedMediaMap = (HashMap<String, Object>) appManager.getAppConfig().getInstalledMediaList();
        mManagedMediaList = (ArrayList) mManagedMediaMap.get("Books");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("managed-media-refresh"));

        _listview.setVisibility(View.VISIBLE);
        if (_isListView) setListView();
        else setGridView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Waits 2000 ms after each resume, then calls DataUtil.pinShortcut with this class, the
        // shortcut id and the files label. The call repeats on every resume.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DataUtil.pinShortcut(getApplicationContext(), ManagedMediaList.class, BRARIFEN_MANAGED_MEDIA, getResources().getString(R.string.files));
            }
        }, 2000);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.folder, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_grid) {
            setGridView();
            return true;
        } else if (id == R.id.action_list) {
            setListView();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setListView() {
        _isListView = true;
        _gridview.setVisibility(View.INVISIBLE);
        _listview.setVisibility(View.VISIBLE);
        setList();
    }

    private void setGridView() {
        _isListView = false;
        _listview.setVisibility(View.INVISIBLE);
        _gridview.setVisibility(View.VISIBLE);
        setGrid();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    protected void setList() {
        // An empty Books list closes the screen instead of showing an empty view.
        if (!mManagedMediaList.isEmpty()) {
            ArrayList<MediaHashMap<String, Object>> mediaList = new ArrayList<>();
            // Files are looked up in Documents/BrariFen on external storage. On API 31 and above,
            // InstallMediaCommand.getStorageLocation gives the folder instead.
            File folder = new File(new File(Environment.getExternalStorageDirectory(), "Documents"), "BrariFen");
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) folder = InstallMediaCommand.getStorageLocation(this);
            // Each entry is copied into a MediaHashMap, whose toString gives Title.Kind; for
            // example, Title Guide and Kind pdf print as Guide.pdf. putAll makes a shallow copy,
            // so the values are shared with the source maps.
            for (HashMap<String, Object> hashMap : mManagedMediaList) {
                MediaHashMap<String, Object> map = new MediaHashMap<>();
                map.putAll(hashMap);
                mediaList.add(map);
            }

            _listview.setAdapter(new ManagedContentAdapter(this, mediaList, false, true));
            // The folder is copied into an effectively final local so the anonymous click listener
            // can capture it.
            File finalFolder = folder;
            _listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    startOnItemIntent(parent, position, finalFolder);
                }
            });
        } else finish();
    }

    protected void setGrid() {
        // Mirrors setList step for step, differing only in the target view and the adapter's third
        // argument.
        if (!mManagedMediaList.isEmpty()) {
            ArrayList<MediaHashMap<String, Object>> mediaList = new ArrayList<>();
            File folder = new File(new File(Environment.getExternalStorageDirectory(), "Documents"), "BrariFen");
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) folder = InstallMediaCommand.getStorageLocation(this);
            for (HashMap<String, Object> hashMap : mManagedMediaList) {
                MediaHashMap<String, Object> map = new MediaHashMap<>();
                map.putAll(hashMap);
                mediaList.add(map);
            }
            _gridview.setAdapter(new ManagedContentAdapter(this, mediaList, true, true));
            File finalFolder = folder;
            _gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    startOnItemIntent(parent, position, finalFolder);
                }
            });
        } else finish();
    }

    private void startOnItemIntent(AdapterView<?> parent, int position, File finalFolder) {
        try {
            MediaHashMap<String, Object> item = (MediaHashMap<String, Object>) parent.getItemAtPosition(position);
            // The stored file is named by PersistentID and Kind, not by title. For example,
            // PersistentID 42 and Kind pdf give 42.pdf, whose extension pdf maps to
            // application/pdf. A null PersistentID throws here and lands in the catch.
            String name = item.get("PersistentID").toString() + "." + item.get("Kind");
            File file = new File(finalFolder, name);
            String extension = "";
            extension = MimeTypeMap.getFileExtensionFromUrl(name);
            // getMimeTypeFromExtension returns null for an unknown extension, which leaves the
            // intent with data but no type.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From API 23 on, the file is passed as a content URI from the FileProvider whose
            // authority is the package name plus .provider, with read and write grants. Older
            // releases get a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // share the file through the app's FileProvider
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider",
                        file);
                intent.setDataAndType(photoURI, mimeType);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.fromFile(file), mimeType);
            }
            // NEW_TASK is added because the intent is started from the application context rather
            // than from this activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            Toaster.toast("File not found or application for reading this kind of file doesn't exsist!", getApplicationContext());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Inner, non-static class, so each instance holds a reference to this activity; it changes
     * only how an entry prints.
     */
    public class MediaHashMap<K, V> extends HashMap<K, V> {
        @Override
        public String toString() {
            return get("Title") + "." + get("Kind");
        }
    }


}
