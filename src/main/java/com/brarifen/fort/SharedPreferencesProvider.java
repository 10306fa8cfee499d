/*
 * Exposes a managed-apps SharedPreferences store to other apps through the ContentProvider
 * interface, using the selection string, not the URI, as the preference key. Keys carry one of
 * three prefixes: config, feedback and static feedback. query returns one stored string in a
 * one-row cursor, delete removes a key and reports which prefix it had, and update writes feedback
 * values; insert and getType do nothing. Each call fetches the preferences through
 * AppConfigHelper, so all of them read and write the same store.
 */
package com.brarifen.fort;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.brarifen.fort.util.AppConfigHelper;

import java.util.Objects;

public class SharedPreferencesProvider extends ContentProvider {

    @Override
    public int delete(Uri uri, String s, String[] strings) {

        SharedPreferences prefs = AppConfigHelper.getManagedAppsSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        String variableName;
        String prefix = "ManagedApplicationPrefsFeedbackKey.";
        // Stripping every prefix and then re-matching checks that s begins with a known prefix;
        // e.g. "ManagedApplicationPrefsConfigKey.theme" becomes "theme" and matches the first
        // branch, while a bare "theme" stays "theme" and matches none.
        variableName = s.replace(prefix , "");
        variableName = variableName.replace("ManagedApplicationPrefsFeedbackKeyStatic." , "");
        variableName = variableName.replace("ManagedApplicationPrefsConfigKey." , "");

        // The return code tells the caller which prefix was removed: 1 config, 2 feedback, 3
        // static feedback, and 4 means no known prefix and nothing removed.
        if (s.equals("ManagedApplicationPrefsConfigKey." + variableName)) {
            editor.remove("ManagedApplicationPrefsConfigKey." + variableName);
            // apply writes asynchronously, so the method returns without waiting for the change to
            // reach disk.
            editor.apply();
            return 1;
        } else if (s.equals("ManagedApplicationPrefsFeedbackKey." + variableName)) {
            editor.remove("ManagedApplicationPrefsFeedbackKey." + variableName);
            editor.apply();
            return 2;
        } else if (s.equals("ManagedApplicationPrefsFeedbackKeyStatic." + variableName)) {
            editor.remove("ManagedApplicationPrefsFeedbackKeyStatic." + variableName);
            editor.apply();
            return 3;
        }

        return 4;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public boolean onCreate() {

        // Preferences are fetched on each call, so no setup happens here.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SharedPreferences prefs = AppConfigHelper.getManagedAppsSharedPreferences(Objects.requireNonNull(getContext()));
        // Strip the key prefix to get the bare variable name.
        String variableName = selection.replace("ManagedApplicationPrefsFeedbackKeyStatic." , "");
        variableName = variableName.replace("ManagedApplicationPrefsFeedbackKey." , "");
        variableName = variableName.replace("ManagedApplicationPrefsConfigKey." , "");
        // The cursor's columns come from the caller's projection, and each matching branch adds
        // one row holding one value, so the projection is expected to name one column.
        MatrixCursor cursor = new MatrixCursor(projection);

        if (selection.equals("ManagedApplicationPrefsConfigKey." + variableName)) {
            // A missing key yields an empty string, so callers cannot tell an unset value from a
            // stored empty one.
            String desired = prefs.getString("ManagedApplicationPrefsConfigKey." + variableName,"");
            cursor.newRow().add(desired);

            return cursor;
        } else if (selection.equals("ManagedApplicationPrefsFeedbackKey." + variableName)) {
            String desired = prefs.getString("ManagedApplicationPrefsFeedbackKey." + variableName,"");
            cursor.newRow().add(desired);

            return cursor;
        } else if (selection.equals("ManagedApplicationPrefsFeedbackKeyStatic." + variableName)) {
            String desired = prefs.getString("ManagedApplicationPrefsFeedbackKeyStatic." + variableName,"");
            cursor.newRow().add(desired);

            return cursor;
        }

        // Null rather than an empty cursor when the selection has no known prefix.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {

        SharedPreferences prefs = AppConfigHelper.getManagedAppsSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();

        String desired;

        // A non-null selectionArgs array marks a static feedback value.
        if (strings == null) {
            // The ContentValues entry must be keyed by the full prefixed name, not by s alone; if
            // it is absent, desired is null and putString with null removes the key.
            desired = (String)contentValues.get("ManagedApplicationPrefsFeedbackKey." + s);
            editor.putString("ManagedApplicationPrefsFeedbackKey." + s, desired);
        } else {
            desired = (String)contentValues.get("ManagedApplicationPrefsFeedbackKeyStatic." + s);
            editor.putString("ManagedApplicationPrefsFeedbackKeyStatic." + s, desired);
        }
        editor.apply();

        // Always 1, whether or not a value was present.
        return 1;
    }
}
