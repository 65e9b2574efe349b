/*
 * Every Drive call goes through open, or through request, which builds on it. open turns off
 * redirects, sets timeouts, maps PATCH onto POST and fetches a token for each connection. A device
 * path is matched to Drive by walking its names below the root folder, one child query per name.
 * The root and drop folder ids are cached in UserData. Each public operation handles one queue
 * entry: it makes its Drive calls, updates SyncData and SmartCloudData on success, then removes
 * the entry. The calls block on the network and on GoogleAuthUtil, so they must run off the main
 * thread; tryConnectToGoogleDrive starts its own thread for this reason.
 */
package com.braritor.studmarc.androidsmartcloudstorage.utilities.googledrive;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.SyncData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.DeleteQueueData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.Deletion;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.Download;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.DownloadQueueData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.Move;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.MoveQueueData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.RESTUploadService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.Upload;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.UploadQueueData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Notification;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.runtimepermissionhelper.AfterPermissionGranted;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.runtimepermissionhelper.RuntimePermissionHelper;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud.SmartCloudData;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.annotation.Nullable;

/**
 * Google Drive's REST protocol (v3, JSON, resumable uploads) over HttpURLConnection. The device's
 * shared storage is mirrored into the root folder on Drive and the drop folder lies beside it. The
 * base address comes from the setting "drive_api_url", which is Google's unless set.
 *
 * Uploads, downloads, deletions and moves take their entry off the head of its queue on every
 * outcome but going offline, so the services that loop over the queues always move on.
 */
public class GoogleDriveREST {
    private static final String DEFAULT_DRIVE_API_URL = "https://www.googleapis.com";
    /**
     * The scope in the "oauth2:" form that GoogleAuthUtil.getToken takes, giving full access to
     * the user's Drive.
     */
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive";
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    /**
     * Asked for with every file, because moveFile reads "parents" and deleteFileOrFolder reads
     * "size" and "mimeType" from what find returns.
     */
    private static final String FILE_FIELDS = "id,name,mimeType,size,parents";
    // Drive takes the chunks of a resumable upload in multiples of 256 KiB.
    private static final int CHUNK_SIZE = 256 * 1024;

    private final Context context;
    // Null in the services: they cannot show what the connection needs.
    @Nullable
    private final Activity activity;

    /**
     * UserData is set up when needed, because nearly every call here reads it. Only a caller with
     * an activity connects at once, since only an activity can show the dialogs the connection may
     * need.
     */
    public GoogleDriveREST(Context context, @Nullable Activity activity) {
        this.context = context;
        this.activity = activity;
        if (UserData.isNotInitialized())
            UserData.initialize(context);
        if (activity != null)
            tryConnectToGoogleDrive();
    }

    /**
     * Checks Google Play services (a resolution comes back as 1005) and the accounts permission
     * (asked with 1006), then asks for a token (an authorization to grant comes back as 1003) and
     * stores the Drive's size as "drive_maximum".
     */
    public void tryConnectToGoogleDrive() {
        // No token can be had without Play services, so the method stops here. Without an activity
        // it stops without showing anything.
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            if (activity != null && googleApiAvailability.isUserResolvableError(status)) {
                Dialog dialog = googleApiAvailability.getErrorDialog(activity, status, 1005);
                if (dialog != null)
                    dialog.show();
            }
            return;
        }
        // The permission is only asked for when an activity can show the request; without one, the
        // code goes straight on.
        if (activity != null && !RuntimePermissionHelper.hasPermissions(context, Manifest.permission.GET_ACCOUNTS)) {
            RuntimePermissionHelper.requestPermissions(activity, Manifest.permission.GET_ACCOUNTS, 1006,
                    context.getString(R.string.request_permission_contacts));
            return;
        }
        // A separate thread, because request blocks on the token and the network, and the
        // constructor may run on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject quota = request("GET", api() + "/drive/v3/about?fields=storageQuota", null).getJSONObject("storageQuota");
                    // When the answer has no limit, the value saved earlier stays.
                    if (quota.has("limit"))
                        UserData.save(UserData.TAG_DRIVE_MAXIMUM, quota.getLong("limit"));
                } catch (IOException | JSONException e) {
                    Log.w("ASCS", "Could not connect to Google Drive.", e);
                }
            }
        }).start();
    }

    /**
     * Marked for request 1006, so the connection is tried again once the accounts permission is
     * granted.
     */
    @AfterPermissionGranted(1006)
    private void onAccountsPermissionGranted() {
        tryConnectToGoogleDrive();
    }

    /**
     * Creates, or finds, the root folder with the given name and its drop folder.
     */
    public boolean createRootAndDropFolder(String name) {
        // Both folders sit side by side at the top of the user's Drive, which the alias "root"
        // names. The root id is saved before the drop folder is looked up, so a failure in that
        // second step still leaves the root id saved.
        try {
            UserData.save("gdrive_root_folder_id", findOrCreateFolder("root", name));
            UserData.save("gdrive_drop_folder_id", findOrCreateFolder("root", dropFolderName(name)));
            return true;
        } catch (IOException | JSONException e) {
            Log.e("ASCS", "Could not create the root folder '" + name + "'.", e);
            return false;
        }
    }

    /**
     * Uploads a file in chunks of a resumable session whose URI and position the upload queue
     * keeps, so a broken upload resumes where it stopped. A folder is created.
     */
    public boolean uploadFile(Upload upload, int uploadNumber, int uploadCount) {
        UploadQueueData uploadQueueData = new UploadQueueData(context);
        File file = upload.getFile();
        Notification progress = new Notification(context, 2001);
        try {
            // For a folder only its mirror on Drive is made sure of; no content is sent and no
            // session is used.
            if (file.isDirectory()) {
                findOrCreateFolder(file);
            } else {
                String sessionUri = upload.getSessionUri();
                long position = upload.getChunkPosition();
                // A new session is saved at position 0 before any bytes go out, so a break after
                // this point resumes the same session.
                if (sessionUri == null || sessionUri.isEmpty()) {
                    sessionUri = startUploadSession(file);
                    position = 0;
                    uploadQueueData.updatePath(upload.getPath(), sessionUri, position, 0);
                }
                long length = file.length();
                // For a 600000-byte file the chunks cover bytes 0-262143 and 262144-524287, each
                // answered 308. The last 75712 bytes, from 524288, are answered 200 or 201, the
                // method returns -1 and the loop ends.
                while (position >= 0) {
                    if (ASCSGlobals.showUploadNotification())
                        showProgress(progress, R.drawable.ic_action_upload, R.string.google_drive_rest_uploading, uploadNumber, uploadCount, file, position, length);
                    position = uploadChunk(sessionUri, file, position, length);
                    if (position >= 0)
                        uploadQueueData.updatePath(upload.getPath(), sessionUri, position, (int) (100 * position / Math.max(1, length)));
                }
            }
            // The records are written only once Drive holds the whole file.
            new SyncData(context).insertPath(file);
            new SmartCloudData(context).insertPath(file);
            uploadQueueData.removePath(upload.getPath());
            return true;
        } catch (IOException | JSONException e) {
            Log.e("ASCS", "Upload of '" + upload.getPath() + "' failed.", e);
            if (!ASCSGlobals.isOffline(context))
                uploadQueueData.removePath(upload.getPath());
            return false;
        } finally {
            progress.cancel();
        }
    }

    /**
     * Brings the file from Drive to the download's destination; a dummy file gets its bytes back.
     */
    public boolean downloadFile(Download download, int downloadNumber, int downloadCount) {
        DownloadQueueData downloadQueueData = new DownloadQueueData(context);
        File destination = new File(download.getDestination());
        Notification progress = new Notification(context, 2002);
        try {
            // The file is looked up by its source path, while the bytes go to the destination. The
            // two differ when a file is brought to a new place.
            JSONObject source = find(new File(download.getSource()));
            if (source == null)
                throw new FileNotFoundException("'" + download.getSource() + "' is not on Google Drive.");
            // The bar stays at 0 of 1, because the download's bytes are not counted.
            if (ASCSGlobals.showUploadNotification())
                showProgress(progress, R.drawable.ic_action_download, R.string.google_drive_rest_downloading, downloadNumber, downloadCount, destination, 0, 1);
            downloadTo(source.getString("id"), destination);
            // Only the mirrored path itself is on Drive.
            if (download.getSource().equals(download.getDestination()))
                new SyncData(context).insertPath(destination);
            // SmartCloudData is updated for every destination, including ones that are not the
            // mirrored path.
            new SmartCloudData(context).update(destination);
            downloadQueueData.removeDownload(download);
            return true;
        } catch (IOException | JSONException e) {
            Log.e("ASCS", "Download of '" + download.getSource() + "' failed.", e);
            if (!ASCSGlobals.isOffline(context))
                downloadQueueData.removeDownload(download);
            return false;
        } finally {
            progress.cancel();
        }
    }

    /**
     * Deletes the path on Drive. Unless told to ignore them, a dummy file on the device keeps its
     * only copy on Drive, and a file whose size on Drive differs from the one uploaded from here
     * is another version, which stays.
     */
    public void deleteFileOrFolder(Deletion deletion) {
        DeleteQueueData deleteQueueData = new DeleteQueueData(context);
        SyncData syncData = new SyncData(context);
        try {
            JSONObject driveFile = find(deletion.getFile());
            // When a dummy file would lose its only copy, only the queue entry is dropped. The
            // Drive file and the sync records stay.
            if (driveFile != null && !deletion.isIgnoreDummyFile() && ASCSGlobals.isDummyFile(context, deletion.getFile())) {
                deleteQueueData.removePath(deletion.getPath());
                return;
            }
            // A file uploaded at 5000 bytes that Drive still lists at 5000 is deleted; at 5200 it
            // stays. A Drive file without a size reads as -1. Folders skip the size test.
            if (driveFile != null && (deletion.isIgnoreChecksum() || isFolder(driveFile)
                    || driveFile.optLong("size", -1) == syncData.getSizeOfPath(deletion.getPath())))
                request("DELETE", api() + "/drive/v3/files/" + driveFile.getString("id"), null);
            // The records go even when Drive kept its file or never had one, so the path counts as
            // no longer mirrored.
            syncData.removePathAndSubPaths(deletion.getPath());
            deleteQueueData.removePath(deletion.getPath());
        } catch (IOException | JSONException e) {
            Log.e("ASCS", "Deletion of '" + deletion.getPath() + "' failed.", e);
            if (!ASCSGlobals.isOffline(context))
                deleteQueueData.removePath(deletion.getPath());
        }
    }

    /**
     * Moves, or renames, the path on Drive. A source that is not on Drive makes the destination a
     * new path to upload.
     */
    public void moveFile(Move move) {
        MoveQueueData moveQueueData = new MoveQueueData(context);
        try {
            File destination = move.getMovedToAsFile();
            JSONObject source = find(move.getMovedFromAsFile());
            // With nothing on Drive to move, the destination and what lies below it are queued for
            // upload instead. The search is given the watched folders and the exempted types.
            if (source == null) {
                UploadQueueData uploadQueueData = new UploadQueueData(context);
                for (String path : ASCSGlobals.findPathsInFolder(context, destination,
                        ASCSGlobals.getWatchedFolders(context), ASCSGlobals.getExemptedFileTypes(context)))
                    uploadQueueData.insertOrOverwritePath(path);
                RESTUploadService.enqueueWork(context, new Intent());
            } else {
                // What the move overwrote on the device goes on Drive as well.
                JSONObject target = find(destination);
                // When the Drive file for the destination is the source itself, as in a move onto
                // its own path, it is not deleted.
                if (target != null && !target.getString("id").equals(source.getString("id")))
                    request("DELETE", api() + "/drive/v3/files/" + target.getString("id"), null);
                // Creates any missing folders of the destination's parent chain on Drive.
                String parentId = findOrCreateFolder(destination.getParentFile());
                JSONArray oldParents = source.getJSONArray("parents");
                // The old parent ids are joined with commas, for example "a,b", as removeParents
                // takes them.
                StringBuilder removeParents = new StringBuilder();
                for (int i = 0; i < oldParents.length(); i++)
                    removeParents.append(i == 0 ? "" : ",").append(oldParents.getString(i));
                // One PATCH changes both the parents and the name, so a rename within one folder
                // removes and adds the same parent.
                request("PATCH", api() + "/drive/v3/files/" + source.getString("id") + "?addParents=" + encode(parentId)
                        + "&removeParents=" + encode(removeParents.toString()) + "&fields=" + encode(FILE_FIELDS),
                        new JSONObject().put("name", destination.getName()));
                // The sync record moves only when Drive moved. In the other branch, the queued
                // uploads write new records.
                new SyncData(context).movePath(move.getMovedFrom(), move.getMovedTo());
            }
            // SmartCloudData follows the move in both branches.
            new SmartCloudData(context).movePath(move.getMovedFrom(), move.getMovedTo());
            moveQueueData.removeMove(move.getId());
        } catch (IOException | JSONException e) {
            Log.e("ASCS", "Move of '" + move.getMovedFrom() + "' failed.", e);
            if (!ASCSGlobals.isOffline(context))
                moveQueueData.removeMove(move.getId());
        }
    }

    /**
     * Brings each file of the drop folder into the device's Download folder and removes it from
     * the drop folder.
     */
    public void downloadDropFolder() {
        try {
            // When no drop folder id is cached, the folder is found or made from the saved root
            // name. If no root name was saved, this throws and nothing is downloaded.
            String dropFolderId = UserData.getString("gdrive_drop_folder_id", null);
            if (dropFolderId == null)
                dropFolderId = UserData.save("gdrive_drop_folder_id", findOrCreateFolder("root", dropFolderName(rootFolderName())));
            File downloads = new File(ASCSGlobals.ROOT_FOLDER, Environment.DIRECTORY_DOWNLOADS);
            // Only the drop folder's direct children that are not in the trash are listed.
            for (JSONObject driveFile : list("'" + dropFolderId + "' in parents and trashed = false")) {
                if (isFolder(driveFile))
                    continue;
                // A name on Drive may hold slashes; on the device it stays one file, beside what is there.
                String name = driveFile.getString("name").replace('/', '_');
                File destination = new File(downloads, name);
                // If "a.pdf" exists, this tries "1_a.pdf", then "2_a.pdf", until a name is free.
                for (int i = 1; destination.exists(); i++)
                    destination = new File(downloads, i + "_" + name);
                downloadTo(driveFile.getString("id"), destination);
                // The Drive file is deleted only after its download returned, so a failed download
                // leaves it in the drop folder.
                request("DELETE", api() + "/drive/v3/files/" + driveFile.getString("id"), null);
                Log.i("ASCS", "'" + destination.getPath() + "' came from the drop folder.");
            }
        } catch (IOException | JSONException e) {
            // One failure ends the run, and the files after it wait for the next call.
            Log.e("ASCS", "Drop folder download failed.", e);
        }
    }

    private static String api() {
        // Read on every call, so a changed setting applies without a new instance.
        return UserData.getString("drive_api_url", DEFAULT_DRIVE_API_URL);
    }

    private static String dropFolderName(String rootFolderName) {
        // A root folder named "Phone" gives "Phone Drop".
        return rootFolderName + " Drop";
    }

    private static String rootFolderName() throws IOException {
        String name = UserData.getString(UserData.TAG_GDRIVE_ROOT_FOLDER_NAME, null);
        if (name == null)
            throw new IOException("No root folder was created.");
        return name;
    }

    private String getRootFolderId() throws IOException, JSONException {
        String id = UserData.getString("gdrive_root_folder_id", null);
        // Uses the cached id, or else finds or makes the folder by the saved name and caches its
        // id.
        return id != null ? id : UserData.save("gdrive_root_folder_id", findOrCreateFolder("root", rootFolderName()));
    }

    private static boolean isFolder(JSONObject driveFile) {
        // optString gives "" when mimeType is missing, so the bare {"id": ...} that find returns
        // for the root folder counts as no folder.
        return FOLDER_MIME_TYPE.equals(driveFile.optString("mimeType"));
    }

    /**
     * The names of the folders and the file below the root folder, for example {"DCIM", "a.jpg"}.
     */
    private static String[] relativeNames(File file) throws IOException {
        // With root R, R + "/DCIM/a.jpg" gives {"DCIM", "a.jpg"}, and R itself gives an empty
        // array.
        String root = ASCSGlobals.ROOT_FOLDER.getPath();
        String path = file.getPath();
        if (path.equals(root))
            return new String[0];
        // The added "/" keeps a sibling such as R + "x/a" from passing as if it were inside R.
        if (!path.startsWith(root + "/"))
            throw new IOException("'" + path + "' is not in the mirrored storage.");
        return path.substring(root.length() + 1).split("/");
    }

    /**
     * @return the Drive file or folder that mirrors the device path, or null.
     */
    @Nullable
    private JSONObject find(File file) throws IOException, JSONException {
        // The walk starts from an object holding only the root id and makes one child query per
        // name. A path missing at any level returns null at once.
        JSONObject driveFile = new JSONObject().put("id", getRootFolderId());
        for (String name : relativeNames(file)) {
            driveFile = findChild(driveFile.getString("id"), name);
            if (driveFile == null)
                return null;
        }
        return driveFile;
    }

    /**
     * @return the id of the Drive folder that mirrors the device folder, creating what is missing.
     */
    private String findOrCreateFolder(File folder) throws IOException, JSONException {
        String id = getRootFolderId();
        for (String name : relativeNames(folder))
            id = findOrCreateFolder(id, name);
        return id;
    }

    /**
     * A new folder is made only when no child of that name is found.
     */
    private String findOrCreateFolder(String parentId, String name) throws IOException, JSONException {
        JSONObject folder = findChild(parentId, name);
        if (folder != null)
            return folder.getString("id");
        JSONObject metadata = new JSONObject().put("name", name).put("mimeType", FOLDER_MIME_TYPE)
                .put("parents", new JSONArray().put(parentId));
        return request("POST", api() + "/drive/v3/files?fields=" + encode(FILE_FIELDS), metadata).getString("id");
    }

    @Nullable
    private JSONObject findChild(String parentId, String name) throws IOException, JSONException {
        // The name is quoted for the Drive query: O'Brien becomes O\'Brien. Backslashes are
        // doubled first, so the ones added for quotes are not doubled again. When several children
        // share the name, the first listed is used.
        ArrayList<JSONObject> children = list("'" + parentId + "' in parents and name = '"
                + name.replace("\\", "\\\\").replace("'", "\\'") + "' and trashed = false");
        return children.isEmpty() ? null : children.get(0);
    }

    private ArrayList<JSONObject> list(String query) throws IOException, JSONException {
        JSONArray files = request("GET", api() + "/drive/v3/files?q=" + encode(query)
                + "&fields=" + encode("files(" + FILE_FIELDS + ")"), null).getJSONArray("files");
        ArrayList<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < files.length(); i++)
            list.add(files.getJSONObject(i));
        return list;
    }

    /**
     * Opens a resumable upload session, for a new file or for the file already on Drive.
     *
     * @return the session URI.
     */
    private String startUploadSession(File file) throws IOException, JSONException {
        // A file already on Drive is patched with empty metadata, which keeps its id and name and
        // replaces its content. A new file is posted with its name and its parent folder.
        JSONObject existing = find(file);
        JSONObject metadata = new JSONObject();
        HttpURLConnection connection;
        if (existing != null) {
            connection = open("PATCH", api() + "/upload/drive/v3/files/" + existing.getString("id") + "?uploadType=resumable");
        } else {
            metadata.put("name", file.getName()).put("parents", new JSONArray().put(findOrCreateFolder(file.getParentFile())));
            connection = open("POST", api() + "/upload/drive/v3/files?uploadType=resumable");
        }
        try {
            // Tells Drive the content type of the bytes that the chunks will carry.
            connection.setRequestProperty("X-Upload-Content-Type", ASCSGlobals.getMimeType(file.getPath()));
            write(connection, metadata);
            // The session URI comes back in the Location header of a 200 answer.
            String sessionUri = connection.getHeaderField("Location");
            if (connection.getResponseCode() != 200 || sessionUri == null)
                throw new IOException("Upload session answered " + connection.getResponseCode() + ".");
            return sessionUri;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends the chunk that starts at position.
     *
     * @return where the next chunk starts, or -1 once Drive holds the whole file.
     */
    private long uploadChunk(String sessionUri, File file, long position, long length) throws IOException {
        // The upload keeps the length read when it started. A saved position beyond that length
        // means the file got shorter.
        if (position > length)
            throw new IOException("'" + file.getPath() + "' shrank during its upload.");
        // The chunk is at most CHUNK_SIZE, so the cast fits an int. At the end of the file it is
        // empty.
        byte[] chunk = new byte[(int) Math.min(CHUNK_SIZE, length - position)];
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        try {
            randomAccessFile.seek(position);
            randomAccessFile.readFully(chunk);
        } finally {
            randomAccessFile.close();
        }
        HttpURLConnection connection = open("PUT", sessionUri);
        try {
            // An empty chunk asks for the end of a file without bytes left to send.
            connection.setRequestProperty("Content-Range", chunk.length == 0 ? "bytes */" + length
                    : "bytes " + position + "-" + (position + chunk.length - 1) + "/" + length);
            connection.setDoOutput(true);
            // Fixed-length streaming sends exactly the chunk without buffering it, and allows an
            // empty body.
            connection.setFixedLengthStreamingMode(chunk.length);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(chunk);
            outputStream.close();
            int responseCode = connection.getResponseCode();
            // 200 and 201 mean Drive holds the whole file.
            if (responseCode == 200 || responseCode == 201)
                return -1;
            if (responseCode != 308)
                throw new IOException("Upload chunk answered " + responseCode + ".");
            // Drive names the bytes it holds, for example "bytes=0-262143", or none yet.
            String range = connection.getHeaderField("Range");
            // "bytes=0-262143" gives 262144. No Range header means Drive holds nothing yet, so the
            // upload restarts at 0.
            return range == null ? 0 : Long.parseLong(range.substring(range.lastIndexOf('-') + 1)) + 1;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes the file's content over the destination. A dummy file whose download breaks stays a
     * dummy file.
     */
    private void downloadTo(String id, File destination) throws IOException {
        // Checked before the FileOutputStream below empties the file, since afterwards the check
        // would see other content.
        boolean wasDummyFile = ASCSGlobals.isDummyFile(context, destination);
        HttpURLConnection connection = open("GET", api() + "/drive/v3/files/" + id + "?alt=media");
        try {
            // The answer is checked before the destination is opened, so a refused download leaves
            // the file as it was.
            if (connection.getResponseCode() != 200)
                throw new IOException("Download answered " + connection.getResponseCode() + ".");
            File folder = destination.getParentFile();
            // Missing parent folders are made, such as a Download folder that does not exist yet.
            if (folder != null && !folder.isDirectory() && !folder.mkdirs())
                throw new IOException("Could not create '" + folder.getPath() + "'.");
            FileOutputStream fileOutputStream = new FileOutputStream(destination);
            try {
                copy(connection.getInputStream(), fileOutputStream);
            } catch (IOException e) {
                if (wasDummyFile)
                    new FileOutputStream(destination).close();
                throw e;
            } finally {
                fileOutputStream.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private void showProgress(Notification notification, int icon, int title, int number, int count, File file, long done, long length) {
        // 131072 of 262144 bytes shows 50 percent. A length of 0 shows 0 rather than dividing by
        // zero.
        notification.set()
                .setSmallIcon(icon)
                .setContentTitle(String.format(context.getString(title), number, count))
                .setContentText(file.getName())
                .setProgress(100, length == 0 ? 0 : (int) (100 * done / length), false)
                .setOngoing(true);
        notification.post();
    }

    private HttpURLConnection open(String method, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A 308 of a resumable upload is an answer, not a redirect.
        connection.setInstanceFollowRedirects(false);
        // Waits up to 15 seconds to connect and up to 30 seconds for each read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (method.equals("PATCH")) {
            // HttpURLConnection knows no PATCH; Google takes a POST that overrides its method.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        } else {
            connection.setRequestMethod(method);
        }
        // A token is fetched for every connection, so each call blocks on GoogleAuthUtil as well.
        connection.setRequestProperty("Authorization", "Bearer " + getToken());
        return connection;
    }

    private JSONObject request(String method, String url, @Nullable JSONObject body) throws IOException, JSONException {
        // A body is only written when one is given; a GET or DELETE sends none.
        HttpURLConnection connection = open(method, url);
        try {
            if (body != null)
                write(connection, body);
            int responseCode = connection.getResponseCode();
            // Any 2xx answer passes, including 204.
            if (responseCode / 100 != 2)
                throw new IOException(method + " " + url + " answered " + responseCode + ".");
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            copy(connection.getInputStream(), response);
            String text = response.toString("UTF-8").trim();
            // An empty answer, such as the 204 of a DELETE, becomes an empty object rather than a
            // parse error.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    private static void write(HttpURLConnection connection, JSONObject body) throws IOException {
        // The length is taken from the UTF-8 bytes, not from the characters, so names outside
        // ASCII give the right Content-Length.
        byte[] bytes = body.toString().getBytes("UTF-8");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setFixedLengthStreamingMode(bytes.length);
        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(bytes);
        outputStream.close();
    }

    private static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Only the input is closed; the caller closes the output.
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1)
                outputStream.write(buffer, 0, read);
        } finally {
            inputStream.close();
        }
    }

    private static String encode(String text) throws IOException {
        // Form encoding, which turns a space into "+". Query values read it back as a space.
        return URLEncoder.encode(text, "UTF-8");
    }

    /**
     * A token for the saved account. An authorization the user has to grant is asked for with
     * 1003 when an activity can show it.
     */
    private String getToken() throws IOException {
        // The account name comes from UserData, so a Google account must have been saved before
        // any call works.
        String accountName = UserData.getString(UserData.TAG_GOOGLE_ACCOUNT_NAME, null);
        if (accountName == null)
            throw new IOException("No Google account was chosen.");
        try {
            // "com.google" is the account type of Google accounts on Android.
            return GoogleAuthUtil.getToken(context, new Account(accountName, "com.google"), SCOPE);
        } catch (final UserRecoverableAuthException e) {
            if (activity != null) {
                // startActivityForResult has to run on the UI thread, while this runs on a worker.
                // The method throws anyway, so the operation under way fails and waits for the
                // user to grant access.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivityForResult(e.getIntent(), 1003);
                    }
                });
            }
            throw new IOException("Google Drive needs the user's authorization.", e);
        } catch (GoogleAuthException e) {
            throw new IOException("No token for Google Drive.", e);
        }
    }
}
