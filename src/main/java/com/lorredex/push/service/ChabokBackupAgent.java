/*
 * Backup agent that wraps each backup and restore callback of the Android helper with logging. It
 * catches exceptions from the superclass calls, so a failure is logged instead of thrown. Once a
 * restore finishes, it empties the two preference stores named after PrimaryPreferences and
 * SecondaryPreferences, which discards any restored values in those files. The clearing is also a
 * public static method that any caller holding a Context can invoke.
 */
package com.lorredex.push.service;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import push.core.data.prefs.PrimaryPreferences;
import push.core.data.prefs.SecondaryPreferences;

import java.io.File;
import java.io.IOException;

public class ChabokBackupAgent extends BackupAgentHelper {
    private static final String logTag = ChabokBackupAgent.class.getSimpleName();
    /**
     * The store names are the classes' canonical names, so renaming or moving those classes
     * changes which preference files get cleared.
     */
    private static final String firstPrefsName = PrimaryPreferences.class.getCanonicalName();
    private static final String secondPrefsName = SecondaryPreferences.class.getCanonicalName();

    /**
     * Clears Chabok's preferences.
     * Called from onRestoreFinished().
     */
    public static void doRestore(Context context) {
        Log.d(logTag, "doRestore() invoked.");
        Log.d(logTag, "removeChabokNoBackupPreferences() invoked.");

        try {
            // Both stores share one try block, so if clearing the first store throws, the second
            // is not cleared. The exception is logged and never reaches the caller.
            SharedPreferences.Editor firstEditor = context.getSharedPreferences(firstPrefsName, MODE_PRIVATE).edit();
            if (firstEditor != null) firstEditor.clear().apply();

            SharedPreferences.Editor secondEditor = context.getSharedPreferences(secondPrefsName, MODE_PRIVATE).edit();
            if (secondEditor != null) secondEditor.clear().apply();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, "removeChabokNoBackupPreferences failed!");
        }
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        Log.d(logTag, "onBackup() invoked.");
        // Catching here means a superclass failure returns normally instead of propagating out of
        // onBackup.
        try {
            super.onBackup(oldState, data, newState);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(logTag, "super.onBackup() failed.");
        }
    }

    @Override
    public void onCreate() {
        Log.d(logTag, "onCreate() invoked.");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy() invoked.");
        super.onDestroy();
    }

    @Override
    public void onFullBackup(FullBackupDataOutput data) throws IOException {
        Log.d(logTag, "onFullBackup() invoked.");
        try {
            super.onFullBackup(data);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(logTag, "super.onFullBackup() failed.");
        }
    }

    @Override
    public void onQuotaExceeded(long backupDataBytes, long quotaBytes) {
        Log.d(logTag, "onQuotaExceeded() invoked.");
        // The log shows the quota first, then the size of the data that was to be backed up.
        Log.d(logTag, "(" + quotaBytes + ") Bytes out of (" + backupDataBytes + ") Bytes");

        try {
            super.onQuotaExceeded(backupDataBytes, quotaBytes);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(logTag, "super.onQuotaExceeded() failed.");
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        Log.d(logTag, "onRestore() invoked.");
        Log.d(logTag, "version ~> " + appVersionCode);

        try {
            super.onRestore(data, appVersionCode, newState);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(logTag, "super.onRestore() failed.");
        }
    }

    @Override
    public void onRestoreFile(ParcelFileDescriptor data, long size, File destination, int type, long mode, long mtime) throws IOException {
        Log.d(logTag, "onRestoreFile() invoked.");
        Log.d(logTag, "destination ~> " + destination.getAbsolutePath());

        try {
            // Only the superclass call is guarded; the logging above runs outside the try block.
            super.onRestoreFile(data, size, destination, type, mode, mtime);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(logTag, "super.onRestoreFile() failed.");
        }
    }

    @Override
    public void onRestoreFinished() {
        Log.d(logTag, "onRestoreFinished() invoked.");
        try {
            super.onRestoreFinished();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(logTag, "super.onRestoreFinished() failed.");
        }
        // This runs after the superclass call whether or not that call threw, so both stores are
        // cleared at the end of every finished restore.
        doRestore(getApplicationContext());
    }
}
