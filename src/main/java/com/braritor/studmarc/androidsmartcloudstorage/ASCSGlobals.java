package com.braritor.studmarc.androidsmartcloudstorage;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.braritor.studmarc.androidsmartcloudstorage.activities.FileRequestsActivity;
import com.braritor.studmarc.androidsmartcloudstorage.activities.SpaceAlertActivity;
import com.braritor.studmarc.androidsmartcloudstorage.fileobserver.FileObserverData;
import com.braritor.studmarc.androidsmartcloudstorage.fileobserver.FileObserverService;
import com.braritor.studmarc.androidsmartcloudstorage.fileobserver.GarbageCollectorService;
import com.braritor.studmarc.androidsmartcloudstorage.fileobserver.ObservedAction;
import com.braritor.studmarc.androidsmartcloudstorage.fileobserver.SyncService;
import com.braritor.studmarc.androidsmartcloudstorage.fragments.FileRequestsFragment;
import com.braritor.studmarc.androidsmartcloudstorage.fragments.SpaceAlertFragment;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.SyncData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.broadcastreceiver.IgnoreFileRequestsReceiver;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.broadcastreceiver.PeriodicalsAlarmReceiver;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.DropDownloadService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.DummyService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.RESTDeleteService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.RESTDownloadService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.RESTMoveService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.RESTUploadService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.exemptedfiletypes.ExemptedFileTypesData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Internet;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Notification;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud.Candidate;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud.SmartCloudData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud.Suggestion;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.watchedfolders.WatchedFolderData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * The app's shared rules (which paths are mirrored, when the device counts as offline, whether
 * setup is still running) and the starters of its background work.
 */
public class ASCSGlobals {
    /**
     * The device's shared storage. It is mirrored to the root folder on Google Drive.
     */
    public static final File ROOT_FOLDER = Environment.getExternalStorageDirectory();

    /**
     * Intent extra with the number of bytes the space alert asks to free.
     */
    public static final String SPACE_ALERT_SIZE = "com.braritor.studmarc.androidsmartcloudstorage.SPACE_ALERT_SIZE";

    /**
     * Space kept free on the device unless "keep_free_minimum" says otherwise: 500 MiB.
     */
    private static final long DEFAULT_KEEP_FREE_MINIMUM = 500L * 1024 * 1024;

    /**
     * Where statistics and bug reports go unless "statistics_server_url" names another server.
     */
    private static final String DEFAULT_STATISTICS_SERVER_URL = "https://statistics.invalid";

    /**
     * The periodicals alarm fires once a minute.
     */
    private static final long PERIODICALS_INTERVAL = 60 * 1000L;

    private static Typeface robotoTypeface;

    /**
     * Roboto is Android's sans-serif family.
     */
    public static Typeface getRobotoTypeface(Context context) {
        if (robotoTypeface == null)
            robotoTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
        return robotoTypeface;
    }

    /**
     * Offline means no connected network, or only a mobile network while
     * "allow_use_of_mobile_network" is off.
     */
    public static boolean isOffline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected())
            return true;
        if (UserData.isNotInitialized())
            UserData.initialize(context);
        return networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                && !UserData.getBoolean(UserData.TAG_ALLOW_USE_OF_MOBILE_NETWORK, false);
    }

    /**
     * True while setup runs, which is while "setup" holds one of the steps 0 to 5.
     */
    public static boolean isSetup() {
        int setupStep = UserData.getInt(UserData.TAG_SETUP, 0);
        return setupStep >= 0 && setupStep <= 5;
    }

    /**
     * A path that no longer exists, such as the source of a move, counts as a file when its name
     * has an extension.
     */
    public static boolean isFile(String path) {
        File file = new File(path);
        if (file.exists())
            return file.isFile();
        return file.getName().lastIndexOf('.') > 0;
    }

    /**
     * True when the path is a watched folder or lies inside one.
     */
    public static boolean isFolderWatched(ArrayList<String> watchedFolders, File file) {
        String path = file.getPath();
        for (String watchedFolder : watchedFolders) {
            if (path.equals(watchedFolder) || path.startsWith(watchedFolder + "/"))
                return true;
        }
        return false;
    }

    /**
     * True for an existing file or folder inside a watched folder that is not ignored and, for a
     * file, whose type is not exempted.
     */
    public static boolean isFileWatched(ArrayList<String> watchedFolders, ArrayList<String> exemptedFileTypes, File file) {
        if (!file.exists() || !isFolderWatched(watchedFolders, file) || isFileIgnored(file))
            return false;
        if (file.isDirectory())
            return true;
        String fileType = getFileType(file.getName());
        for (String exemptedFileType : exemptedFileTypes) {
            if (exemptedFileType.equalsIgnoreCase(fileType))
                return false;
        }
        return true;
    }

    /**
     * Hidden files and folders, and everything inside a hidden folder below the root, are never
     * mirrored.
     */
    public static boolean isFileIgnored(File file) {
        for (File current = file; current != null && !current.equals(ROOT_FOLDER); current = current.getParentFile()) {
            if (current.getName().startsWith("."))
                return true;
        }
        return false;
    }

    /**
     * A dummy file is a mirrored file that was uploaded with content and now holds no bytes on the
     * device.
     */
    public static boolean isDummyFile(Context context, File file) {
        return file.isFile() && file.length() == 0 && new SyncData(context).getSizeOfPath(file.getPath()) > 0;
    }

    public static String[] getRequiredPermissions() {
        return new String[]{
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * The Android folder of the shared storage, which is never watched.
     */
    @Nullable
    public static File getAndroidFolder(Context context) {
        return new File(ROOT_FOLDER, "Android");
    }

    public static ArrayList<String> getWatchedFolders(Context context) {
        return new WatchedFolderData(context).getAllWatchedFolders();
    }

    public static ArrayList<String> getExemptedFileTypes(Context context) {
        return new ExemptedFileTypesData(context).getAllExemptedFileTypes();
    }

    /**
     * Every watched file and folder in the folder, the folder itself included, leaving out the
     * Android folder and hidden folders.
     */
    public static ArrayList<String> findPathsInFolder(Context context, File folder, ArrayList<String> watchedFolders, ArrayList<String> exemptedFileTypes) {
        ArrayList<String> paths = new ArrayList<>();
        File androidFolder = getAndroidFolder(context);
        if (isFileWatched(watchedFolders, exemptedFileTypes, folder))
            paths.add(folder.getPath());
        Stack<File> stack = new Stack<>();
        stack.push(folder);
        while (!stack.empty()) {
            File[] files = stack.pop().listFiles();
            if (files == null)
                continue;
            for (File file : files) {
                if (isFileIgnored(file) || (androidFolder != null && file.getPath().equals(androidFolder.getPath())))
                    continue;
                if (file.isDirectory())
                    stack.push(file);
                if (isFileWatched(watchedFolders, exemptedFileTypes, file))
                    paths.add(file.getPath());
            }
        }
        return paths;
    }

    /**
     * The type of a file is its extension in lower case, or "" without one.
     */
    private static String getFileType(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }

    public static String getMimeType(String path) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileType(new File(path).getName()));
        return mimeType == null ? "application/octet-stream" : mimeType;
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }

    public static boolean showUploadNotification() {
        return UserData.getBoolean(UserData.TAG_SHOW_UPLOAD_NOTIFICATIONS, true);
    }

    public static boolean isAllowedToUploadStatistics() {
        return UserData.getBoolean(UserData.TAG_ALLOW_UPLOAD_OF_STATISTICS, true);
    }

    /**
     * The user's id for statistics and bug reports, made on first use.
     */
    public static String getUuid() {
        String uuid = UserData.getString(UserData.TAG_UUID, null);
        return uuid != null ? uuid : UserData.save(UserData.TAG_UUID, UUID.randomUUID().toString());
    }

    public static String getStatisticsServerUrl() {
        return UserData.getString("statistics_server_url", DEFAULT_STATISTICS_SERVER_URL);
    }

    public static void startGarbageCollector(Context context) {
        GarbageCollectorService.enqueueWork(context, new Intent());
    }

    public static void startDropFolderDownload(Context context) {
        DropDownloadService.enqueueWork(context, new Intent());
    }

    public static void startSyncService(Context context) {
        SyncService.enqueueWork(context, new Intent());
    }

    /**
     * Starts the file observer and the repeating alarm for the periodic work.
     */
    public static void startBackgroundServices(Context context) {
        FileObserverService.enqueueWork(context, new Intent());
        setPeriodicalsAlarm(context);
    }

    /**
     * Sets the alarm again if it is gone and restarts the queue services, which stop when they go
     * offline or run out of work.
     */
    public static void startEnsuringServices(Context context) {
        Intent intent = new Intent(context, PeriodicalsAlarmReceiver.class);
        if (PendingIntent.getBroadcast(context, 1008, intent, PendingIntent.FLAG_NO_CREATE) == null)
            setPeriodicalsAlarm(context);
        RESTMoveService.enqueueWork(context, new Intent());
        RESTUploadService.enqueueWork(context, new Intent());
        RESTDeleteService.enqueueWork(context, new Intent());
        RESTDownloadService.enqueueWork(context, new Intent());
        DummyService.enqueueWork(context, new Intent());
    }

    private static void setPeriodicalsAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
            return;
        PendingIntent alarm = PendingIntent.getBroadcast(context, 1008,
                new Intent(context, PeriodicalsAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + PERIODICALS_INTERVAL,
                PERIODICALS_INTERVAL, alarm);
    }

    /**
     * Posts notification 2004 when free space is below "keep_free_minimum", unless the alert is
     * suppressed or on display. It opens the space alert with the shortfall.
     */
    public static void startStandardSpaceAlertNotification(Context context) {
        if (UserData.getBoolean(UserData.TAG_SUPPRESS_SPACE_ALERT, false) || SpaceAlertFragment.isOnDisplay)
            return;
        long keepFreeMinimum = UserData.getLong(UserData.TAG_KEEP_FREE_MINIMUM, DEFAULT_KEEP_FREE_MINIMUM);
        long freeSpace = new StatFs(ROOT_FOLDER.getPath()).getAvailableBytes();
        if (freeSpace >= keepFreeMinimum)
            return;
        long spaceToBeFreedUp = keepFreeMinimum - freeSpace;
        Intent spaceAlert = new Intent(context, SpaceAlertActivity.class);
        spaceAlert.putExtra(SPACE_ALERT_SIZE, spaceToBeFreedUp);
        Notification notification = new Notification(context, 2004);
        notification.set()
                .setSmallIcon(R.drawable.ic_action_info)
                .setContentTitle(context.getString(R.string.space_alert))
                .setContentText(String.format(context.getString(R.string.space_alert_free_up), spaceToBeFreedUp / 1024 / 1024))
                .setContentIntent(PendingIntent.getActivity(context, 1009, spaceAlert, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);
        notification.post();
    }

    /**
     * Posts notification 2003 while dummy files are requested and the requests page is not on
     * display. Its action ignores all requests.
     */
    public static void startFileRequestsNotification(Context context) {
        int requests = new SyncData(context).getRequestedPaths().size();
        if (requests == 0 || FileRequestsFragment.isOnDisplay)
            return;
        Notification notification = new Notification(context, 2003);
        notification.set()
                .setSmallIcon(R.drawable.ic_action_download)
                .setContentTitle(context.getString(R.string.file_requests))
                .setContentText(String.format(context.getResources().getQuantityString(R.plurals.file_requests_n_files_requested, requests), requests))
                .setContentIntent(PendingIntent.getActivity(context, 1010,
                        new Intent(context, FileRequestsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(R.drawable.ic_action_deselect_all, context.getString(R.string.file_requests_ignore),
                        PendingIntent.getBroadcast(context, 1011,
                                new Intent(context, IgnoreFileRequestsReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);
        notification.post();
    }

    /**
     * When allowed, sends the observed actions and the smart cloud suggestions and removes them
     * once the server took them.
     */
    public static void startStatisticsUpload(Context context) {
        if (!isAllowedToUploadStatistics())
            return;
        final FileObserverData fileObserverData = new FileObserverData(context);
        final SmartCloudData smartCloudData = new SmartCloudData(context);
        final ArrayList<ObservedAction> observedActions = fileObserverData.getNotUploadedObservedActions();
        final ArrayList<Suggestion> suggestions = smartCloudData.getNotUploadedSuggestions();
        if (observedActions.isEmpty() && suggestions.isEmpty())
            return;
        try {
            JSONArray actions = new JSONArray();
            for (ObservedAction observedAction : observedActions) {
                actions.put(new JSONObject().put("path", observedAction.getPath()).put("action", observedAction.getAction())
                        .put("size", observedAction.getSize()).put("time", observedAction.getTime()));
            }
            JSONArray suggestionArray = new JSONArray();
            for (Suggestion suggestion : suggestions) {
                suggestionArray.put(new JSONObject().put("path", suggestion.getPath()).put("size", suggestion.getSize())
                        .put("time", suggestion.getTime()).put("denied", suggestion.isDenied()));
            }
            JSONObject statistics = new JSONObject().put("uuid", getUuid())
                    .put("observed_actions", actions).put("suggestions", suggestionArray);
            new Internet(getStatisticsServerUrl() + "/statistics", statistics.toString(), context, new Internet.OnPostExecuteListener() {
                @Override
                public void onPostExecute(String result) {
                    if (!result.trim().equals("OK"))
                        return;
                    fileObserverData.removeUploaded(observedActions);
                    smartCloudData.removeUploaded(suggestions);
                }
            }).execute();
        } catch (JSONException e) {
            Log.e("ASCS", "Could not build the statistics.", e);
        }
    }

    /**
     * When allowed, sends the user's figures: storage on Drive, settings and the smart cloud
     * candidates in the order of their gain.
     */
    public static void startUserStatisticsUpload(Context context) {
        if (!isAllowedToUploadStatistics())
            return;
        SyncData syncData = new SyncData(context);
        try {
            JSONArray candidates = new JSONArray();
            for (Candidate candidate : new SmartCloudData(context).getUpdatedCandidates(Calendar.getInstance().getTimeInMillis())) {
                candidates.put(new JSONObject().put("path", candidate.getPath()).put("size", candidate.getSize())
                        .put("denied", candidate.getDenied()));
            }
            JSONObject statistics = new JSONObject().put("uuid", getUuid())
                    .put("size_on_drive", syncData.getSizeOnDrive())
                    .put("mirrored_paths", syncData.getAllPaths().size())
                    .put("drive_maximum", UserData.getLong(UserData.TAG_DRIVE_MAXIMUM, -1))
                    .put("keep_free_minimum", UserData.getLong(UserData.TAG_KEEP_FREE_MINIMUM, DEFAULT_KEEP_FREE_MINIMUM))
                    .put("watched_folders", new JSONArray(getWatchedFolders(context)))
                    .put("exempted_file_types", new JSONArray(getExemptedFileTypes(context)))
                    .put("candidates", candidates);
            new Internet(getStatisticsServerUrl() + "/user_statistics", statistics.toString(), context, new Internet.OnPostExecuteListener() {
                @Override
                public void onPostExecute(String result) {
                    Log.d("ASCS", "User statistics upload answered '" + result.trim() + "'.");
                }
            }).execute();
        } catch (JSONException e) {
            Log.e("ASCS", "Could not build the user statistics.", e);
        }
    }
}
