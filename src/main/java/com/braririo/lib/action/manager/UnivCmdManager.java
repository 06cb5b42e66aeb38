/*
 * Keeps a map from spoken command words to Actions that launch components of other installed apps.
 * init stores the context and calls reload. reload clears the map and fills it from the manifest
 * meta-data of activities, receivers and services that answer LAUNCH_INTENT. When the provider
 * check passes, it also adds the command provider's rows on an AsyncTask. The volatile mIsSyncing
 * flag stays raised for the whole reload, and while it is set the lookup methods answer as if the
 * map were empty. insertCommand, queryCommand and deleteCommands touch only this app's own
 * provider rows, keyed by its package name.
 */
package com.braririo.lib.action.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.act.other.FunctionAction;
import com.braririo.lib.action.act.system.StartActivityAction;
import com.braririo.lib.action.act.system.StartServiceAction;
import com.braririo.utils.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class UnivCmdManager {
    private static final String TAG = "UnivCmdManager";
    public static final String LAUNCH_INTENT = "com.braririo.api.action.VOICE_COMMAND";
    private static final String CONTENT_URI = "content://com.braririo.data.command/Commands";
    private static final String CONTENT_PACKAGE_NAME = "com.braririo.app.home";
    /**
     * Commands shorter than this are rejected; with 1 only the empty string fails, as when
     * meta-data "a,,b" splits into "a", "", "b".
     */
    private static final int MIN_CMD_LENGTH = 1;
    /**
     * Eagerly created singleton, so every caller shares one map; init must run before getAction,
     * because the map is null until then.
     */
    private static final UnivCmdManager ourInstance = new UnivCmdManager();

    /**
     * Set by the first init; later init calls keep the first context and do not reload.
     */
    private volatile boolean mIsInit = false;
    /**
     * Raised by reload and lowered either at its end or in onPostExecute of the database task;
     * volatile so lookups on other threads see the change.
     */
    private volatile boolean mIsSyncing = false;
    private Context mContext;
    private String mThisPackageName = null;
    private Uri mContentUri;
    /**
     * Command word to Action; manifest loading and the database task both write here, and a later
     * put for the same word replaces the earlier action.
     */
    private HashMap<String, Action> mUniversalCmdMap = null;

    private UnivCmdManager() {
        Debug.logD(TAG, "UnivCmdManager");
    }

    public static UnivCmdManager getInstance() {
        return ourInstance;
    }

    /**
     * Only the first call has an effect; it creates the map before calling reload, which clears
     * it, so the order of these steps matters.
     */
    public UnivCmdManager init(Context context) {
        Debug.logD(TAG, "init");
        if (!mIsInit) {
            mContext = context;
            mContentUri = Uri.parse(CONTENT_URI);
            mThisPackageName = mContext.getPackageName();
            mIsInit = true;
            mUniversalCmdMap = new HashMap<>();
            reload();
        }
        return this;
    }

    /**
     * Returns false both for unknown words and while a reload runs, so callers cannot tell the two
     * apart.
     */
    public boolean containsCmd(String cmd) {
        Debug.logD(TAG, "containsCmd.mIsSyncing = " + mIsSyncing);
        if (mUniversalCmdMap != null && !mIsSyncing) {
            return mUniversalCmdMap.containsKey(cmd);
        }
        return false;
    }

    /**
     * Returns the map's live key view, not a copy, so a later reload empties and refills the set
     * the caller holds; returns null before init or during a reload.
     */
    public Set<String> getCmdSet() {
        Debug.logD(TAG, "getCmdSet.mIsSyncing = " + mIsSyncing);
        if (mUniversalCmdMap != null && !mIsSyncing) {
            return mUniversalCmdMap.keySet();
        }
        return null;
    }

    /**
     * Returns null during a reload; unlike containsCmd it does not check the map for null, so it
     * relies on init having run.
     */
    public Action getAction(String cmd) {
        Debug.logD(TAG, "getAction.mIsSyncing = " + mIsSyncing);
        if (mIsSyncing)
            return null;
        return mUniversalCmdMap.get(cmd);
    }

    /**
     * A call made while a reload is running is dropped, not queued. The manifest scan runs on the
     * calling thread, and only the provider rows load in the background, with mIsSyncing staying
     * raised until they are in.
     */
    public void reload() {
        if (mIsSyncing)
            return;
        mIsSyncing = true;
        mUniversalCmdMap.clear();
        reloadManifest();
        if (checkContentAvailable()) {
            ReloadDBAsyncTask task = new ReloadDBAsyncTask();
            task.execute();
        } else {
            mIsSyncing = false;
        }
    }

    /**
     * Writes one row in which packageName is always this app's package. info goes into the column
     * that the database task reads as the target class name. Returns the provider's new row Uri,
     * or null when the provider check fails.
     */
    public Uri insertCommand(UnivCmdParam univCmdParam) {
        if (checkContentAvailable()) {
            ContentValues values = new ContentValues();
            values.put("_command", univCmdParam.command);
            values.put("type", univCmdParam.type);
            values.put("packageName", mThisPackageName);
            values.put("info", univCmdParam.info);
            values.put("data", univCmdParam.data);
            Uri uri = mContext.getContentResolver().insert(mContentUri, values);
            Debug.logD(TAG, "insertCommand.uri = " + uri);
            return uri;
        } else {
            return null;
        }
    }

    /**
     * Returns only rows whose packageName is this app's. Columns are read by position (0 command,
     * 1 type, 2 package, 3 info, 4 data), so the provider's column order must match. Gives an
     * empty list when the cursor is null and null when the provider check fails.
     */
    public List<UnivCmdParam> queryCommand() {
        if (checkContentAvailable()) {
            Cursor cursor = mContext.getContentResolver().query(mContentUri, null, "packageName=?", new String[]{mThisPackageName}, null);
            List<UnivCmdParam> list = new ArrayList<>();
            if (cursor != null) {
                Debug.logD(TAG, "queryCommand.cursor = " + cursor.toString());
                Debug.logD(TAG, "queryCommand.cursor.getCount() = " + cursor.getCount());
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    UnivCmdParam univCmdParam = new UnivCmdParam();
                    univCmdParam.command = cursor.getString(0);
                    univCmdParam.type = cursor.getInt(1);
                    // Read only for logging, since UnivCmdParam has no package field.
                    String packageName = cursor.getString(2);
                    univCmdParam.info = cursor.getString(3);
                    univCmdParam.data = cursor.getString(4);
                    list.add(univCmdParam);
                    Debug.logD(TAG, "queryCommand.command = " + univCmdParam.command);
                    Debug.logD(TAG, "queryCommand.type = " + cursor.getInt(1));
                    Debug.logD(TAG, "queryCommand.packageName = " + packageName);
                    Debug.logD(TAG, "queryCommand.info = " + univCmdParam.info);
                    Debug.logD(TAG, "queryCommand.data = " + univCmdParam.data);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return list;
        } else {
            return null;
        }
    }

    /**
     * Removes every row stored under this app's package and returns the provider's deleted count,
     * or 0 when the provider check fails.
     */
    public int deleteCommands() {
        if (checkContentAvailable()) {
            return mContext.getContentResolver().delete(mContentUri, "packageName=?", new String[]{mThisPackageName});
        } else {
            return 0;
        }
    }

    /**
     * Scans activities, then receivers, then services, so when two components list the same word
     * the later one wins; for example, a service's "play" replaces an activity's "play".
     * Components of this app are skipped, so it never maps commands to itself. Each component's
     * meta-data string under LAUNCH_INTENT is a comma-separated word list, and a word containing a
     * space is rejected, so "open,play music" yields only "open".
     */
    private void reloadManifest() {
        Debug.logD(TAG, "reload");
        if (mContext == null) {
            return;
        }

        mUniversalCmdMap.clear();
        Intent intent = new Intent(LAUNCH_INTENT, null);
        PackageManager packageManager = mContext.getPackageManager();
        // GET_META_DATA is required; without it metaData is null and no command words are read.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA);
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, PackageManager.GET_META_DATA);
        List<ResolveInfo> services = packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA);

        if (activities != null) {
            for (int i = 0; i < activities.size(); i++) {
                ResolveInfo resolveInfo = activities.get(i);
                ActivityInfo activityInfo = resolveInfo.activityInfo;

                if (mThisPackageName.equals(activityInfo.packageName)) {
                    continue;
                }

                String value = null;
                Bundle meta = activityInfo.metaData;
                if (meta != null) {
                    value = meta.getString(LAUNCH_INTENT);
                }

                // Store command and info
                if (activityInfo.packageName != null && activityInfo.name != null && value != null) {
                    // String.split drops trailing empty pieces, so "a,b," gives two words, while
                    // an inner empty piece stays and then fails the length check.
                    String[] commands = value.split(",");
                    // One action instance is shared by every word this activity lists.
                    Action action = new StartActivityAction(mContext, activityInfo.packageName, activityInfo.name, null);
                    for (String cmd : commands) {
                        Debug.logD(TAG, "StartActivityAction.cmd = " + cmd);
                        if (cmd == null) {
                            Debug.logE(TAG, "\"" + cmd + "\" insert failed: null");
                        } else if (cmd.length() < MIN_CMD_LENGTH) {
                            Debug.logE(TAG, "\"" + cmd + "\" insert failed: Command is too short");
                        } else if (cmd.contains(" ")) {
                            Debug.logE(TAG, "\"" + cmd + "\" insert failed: Contains space");
                        } else {
                            mUniversalCmdMap.put(cmd, action);
                        }
                    }
                }
            }
        }

        if (receivers != null) {
            for (int i = 0; i < receivers.size(); i++) {
                ResolveInfo resolveInfo = receivers.get(i);
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (mThisPackageName.equals(activityInfo.packageName)) {
                    continue;
                }
                if (activityInfo != null) {
                    String packageName = activityInfo.packageName;
                    String receiverName = activityInfo.name;
                    String cmdList = null;
                    Bundle meta = activityInfo.metaData;
                    if (meta != null) {
                        cmdList = meta.getString(LAUNCH_INTENT);
                    }
                    // A receiver's command sends it the LAUNCH_INTENT broadcast.
                    if (packageName != null && receiverName != null && cmdList != null) {
                        // setClassName makes the broadcast explicit, so it goes only to this
                        // receiver.
                        final Intent broadcast = new Intent(LAUNCH_INTENT).setClassName(packageName, receiverName);
                        Action action = new FunctionAction() {
                            @Override
                            public void callFunction() {
                                mContext.sendBroadcast(broadcast);
                            }
                        };
                        for (String cmd : cmdList.split(",")) {
                            if (cmd.length() >= MIN_CMD_LENGTH && !cmd.contains(" ")) {
                                mUniversalCmdMap.put(cmd, action);
                            }
                        }
                    }
                }
            }
        }

        if (services != null) {
            for (int i = 0; i < services.size(); i++) {
                ResolveInfo resolveInfo = services.get(i);
                ServiceInfo serviceInfo = resolveInfo.serviceInfo;
                if (mThisPackageName.equals(serviceInfo.packageName)) {
                    continue;
                }
                if (serviceInfo != null) {
                    String packageName = serviceInfo.packageName;
                    String serviceName = serviceInfo.name;
                    String cmdList = null;
                    Bundle meta = serviceInfo.metaData;
                    if (meta != null) {
                        cmdList = meta.getString(LAUNCH_INTENT);
                    }
                    if (packageName != null && serviceName != null && cmdList != null) {
                        Action action = new StartServiceAction(mContext, packageName, serviceName, null);
                        for (String cmd : cmdList.split(",")) {
                            if (cmd.length() >= MIN_CMD_LENGTH && !cmd.contains(" ")) {
                                mUniversalCmdMap.put(cmd, action);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads every provider row, from all packages, after the manifest scan has finished, so a row
     * replaces a manifest entry that has the same word. onPostExecute lowers mIsSyncing, which
     * ends the reload.
     */
    private class ReloadDBAsyncTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            Cursor cursor = mContext.getContentResolver().query(mContentUri, null, null, null, null);
            if (cursor != null) {
                Debug.logD(TAG, "queryCommand.cursor = " + cursor.toString());
                Debug.logD(TAG, "queryCommand.cursor.getCount() = " + cursor.getCount());
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    String command = cursor.getString(0);
                    int type = cursor.getInt(1);
                    String packageName = cursor.getString(2);
                    String className = cursor.getString(3);
                    String data = cursor.getString(4);
                    Debug.logD(TAG, "reloadDB.command = " + command);
                    Debug.logD(TAG, "reloadDB.type = " + type);
                    Debug.logD(TAG, "reloadDB.packageName = " + packageName);
                    Debug.logD(TAG, "reloadDB.info = " + className);
                    Debug.logD(TAG, "reloadDB.data = " + data);
                    // Advancing before the checks lets the continue branches below skip a row
                    // without stalling on it.
                    cursor.moveToNext();
                    Action action = null;

                    // Rows written by this app are ignored, matching the manifest scan.
                    if (mThisPackageName.equals(packageName)) {
                        continue;
                    } else if (command.length() < MIN_CMD_LENGTH) {
                        Debug.logE(TAG, "\"" + command + "\" insert failed: Command is too short");
                        continue;
                    }

                    // The row's data string reaches the launched component in a Bundle under the
                    // key "data".
                    Bundle bundle = new Bundle();
                    bundle.putString("data", data);

                    // Types other than TYPE_ACTIVITY and TYPE_SERVICE store nothing.
                    switch (type) {
                        case UnivCmdParam.TYPE_ACTIVITY:
                            action = new StartActivityAction(mContext, packageName, className, bundle);
                            mUniversalCmdMap.put(command, action);
                            break;
                        case UnivCmdParam.TYPE_SERVICE:
                            action = new StartServiceAction(mContext, packageName, className, bundle);
                            mUniversalCmdMap.put(command, action);
                            break;
                    }
                }
                cursor.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            mIsSyncing = false;
        }
    }

    private boolean checkContentAvailable() {
        return false;
    }

    /**
     * Row shape for insertCommand and queryCommand; type takes TYPE_ACTIVITY or TYPE_SERVICE, and
     * info holds the target class name used by the database loader.
     */
    public static class UnivCmdParam {
        public static final int TYPE_ACTIVITY = 0;
        public static final int TYPE_SERVICE = 1;

        public String command;
        public int type;
        public String info;
        public String data;
    }
}
