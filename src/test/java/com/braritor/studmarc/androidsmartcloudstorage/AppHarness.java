package com.braritor.studmarc.androidsmartcloudstorage;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.FileObserver;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.braritor.studmarc.androidsmartcloudstorage.database.ASCSDatabaseHelper;
import com.braritor.studmarc.androidsmartcloudstorage.fileobserver.FileObserverService;
import com.braritor.studmarc.androidsmartcloudstorage.fileobserver.GarbageCollectorService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.googledrive.GoogleDriveREST;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.watchedfolders.WatchedFolderData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.gms.ShadowGoogleAuthUtil;
import org.robolectric.shadows.gms.common.ShadowGoogleApiAvailability;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import drive.DriveStub;
import statistics.StatisticsStub;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host would: permissions granted, Wi-Fi on, Play services present, the
 * Drive and statistics stand-ins from stubs/ running and the settings pointing at them. Jobs that
 * the app enqueues run when runJobsUntil pumps them, as the job scheduler would.
 */
public abstract class AppHarness {
    protected static final String ROOT_NAME = "MyFiles";

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    protected Application app;
    protected DriveStub drive;
    protected StatisticsStub statistics;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static state of the app outlives a test in the same sandbox.
        setStatic(ASCSDatabaseHelper.class, "instance", null);
        ASCSDatabaseHelper.getInstance(app);
        setStatic(GarbageCollectorService.class, "dirtyFlag", false);
        setStatic(FileObserverService.class, "movedFrom", "");
        // JobIntentService keeps the job scheduler of the first test.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
        UserData.initialize(app);
        shadowOf(app).grantPermissions(ASCSGlobals.getRequiredPermissions());
        setOnline(true);
        ((ShadowGoogleApiAvailability) Shadow.extract(GoogleApiAvailability.getInstance()))
                .setIsGooglePlayServicesAvailable(ConnectionResult.SUCCESS);
        ShadowGoogleAuthUtil.reset();
        deleteContents(ASCSGlobals.ROOT_FOLDER);
        assertTrue(ASCSGlobals.ROOT_FOLDER.isDirectory() || ASCSGlobals.ROOT_FOLDER.mkdirs());
        drive = new DriveStub(temporaryFolder.newFolder("drive"));
        statistics = new StatisticsStub();
        UserData.save("drive_api_url", drive.url());
        UserData.save("statistics_server_url", statistics.url());
        UserData.save("allow_upload_of_statistics", false);
    }

    @After
    public void stopApp() throws Exception {
        FileObserver observer = observer();
        if (observer != null)
            observer.stopWatching();
        setStatic(FileObserverService.class, "recursiveFileObserver", null);
        // A service thread still running would keep its service from starting in the next test.
        long end = System.currentTimeMillis() + 20000;
        while (anyServiceThreadRunning() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        drive.stop();
        statistics.stop();
        ASCSDatabaseHelper.getInstance(app).close();
    }

    /** Setup done with the root folder on the Drive stand-in and these top-level folders watched. */
    protected void completeSetup(String... watchedFolders) throws Exception {
        UserData.save("gdrive_account_name", "user@example.com");
        assertTrue(new GoogleDriveREST(app, null).createRootAndDropFolder(ROOT_NAME));
        UserData.save("gdrive_root_folder_name", ROOT_NAME);
        UserData.save("setup", 6);
        for (String folder : watchedFolders)
            assertTrue(folder(folder).mkdirs());
        WatchedFolderData watchedFolderData = new WatchedFolderData(app);
        for (String folder : watchedFolders)
            watchedFolderData.setAsWatched(folder(folder).getPath(), true);
    }

    protected static File folder(String path) {
        return new File(ASCSGlobals.ROOT_FOLDER, path);
    }

    protected static File write(String path, String content) throws Exception {
        File file = folder(path);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    protected static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** The mirror of a device path on the Drive stand-in. */
    protected File onDrive(String path) {
        return drive.file(ROOT_NAME + "/" + path);
    }

    protected void setOnline(boolean online) {
        ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivityManager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Runs the enqueued jobs, and those they enqueue, and the main looper until the condition holds
     * and the work it started is done. A job runs only when no service's thread works, so that a
     * sync never meets the drop folder download, during which the app leaves uploads to a later
     * pass of the garbage collector.
     */
    protected void runJobsUntil(BooleanSupplier condition) throws Exception {
        JobScheduler jobScheduler = app.getSystemService(JobScheduler.class);
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() || !jobScheduler.getAllPendingJobs().isEmpty() || anyServiceThreadRunning()) {
            if (System.currentTimeMillis() > end)
                fail("The app did not get there in time.");
            List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
            boolean runsJob = !jobs.isEmpty() && !anyServiceThreadRunning();
            if (runsJob) {
                jobScheduler.cancel(jobs.get(0).getId());
                runService(Class.forName(jobs.get(0).getService().getClassName()));
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!runsJob)
                Thread.sleep(20);
        }
    }

    /** Lets background threads post to the main looper and runs what they posted, until the condition holds. */
    protected void idleUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("The app did not get there in time.");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected void runService(Class<?> serviceClass) throws Exception {
        @SuppressWarnings("unchecked")
        JobIntentService service = (JobIntentService) Robolectric.buildService((Class<JobIntentService>) serviceClass).create().get();
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, new Intent());
    }

    /** Starts the file observer as the app does and waits until it watches. */
    protected FileObserver startObserver() throws Exception {
        runService(FileObserverService.class);
        return awaitObserver();
    }

    /** The observer, once the service has set it up on AsyncTask's serial executor. */
    protected static FileObserver awaitObserver() throws Exception {
        // What comes next on the serial executor runs after the setup.
        CountDownLatch setUp = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(setUp::countDown);
        assertTrue(setUp.await(10, TimeUnit.SECONDS));
        return observer();
    }

    protected static FileObserver observer() {
        return (FileObserver) getStatic(FileObserverService.class, "recursiveFileObserver");
    }

    protected static Object getStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The shown view of the type whose text is the given one. */
    protected static <T extends TextView> T find(Activity activity, Class<T> type, String text) {
        T found = find(activity.getWindow().getDecorView(), type, text);
        if (found == null)
            fail("'" + text + "' is not shown.");
        return found;
    }

    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && view.isShown() && text.contentEquals(((TextView) view).getText()))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    protected static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), TextView.class, text) != null;
    }

    /** Clicks the card with the given title. */
    protected void clickCard(Activity activity, String title) throws Exception {
        idleUntil(() -> shows(activity, title));
        assertTrue(((View) find(activity, TextView.class, title).getParent()).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The switch beside the given title. */
    protected static Switch switchOf(Activity activity, String title) {
        return (Switch) ((ViewGroup) find(activity, TextView.class, title).getParent()).getChildAt(1);
    }

    /** Waits until the button shows, then clicks it. */
    protected void click(Activity activity, String button) throws Exception {
        idleUntil(() -> find(activity.getWindow().getDecorView(), Button.class, button) != null);
        assertTrue(find(activity, Button.class, button).performClick());
    }

    private static boolean anyServiceThreadRunning() throws Exception {
        for (String service : Arrays.asList("fileobserver.GarbageCollectorService", "utilities.driveservices.RESTUploadService",
                "utilities.driveservices.RESTDeleteService", "utilities.driveservices.RESTDownloadService",
                "utilities.driveservices.RESTMoveService", "utilities.driveservices.DropDownloadService",
                "utilities.driveservices.DummyService")) {
            Field field = Class.forName("com.braritor.studmarc.androidsmartcloudstorage." + service).getDeclaredField("isThreadRunning");
            field.setAccessible(true);
            if (field.getBoolean(null))
                return true;
        }
        return false;
    }

    protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void deleteContents(File folder) {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            deleteContents(file);
            file.delete();
        }
    }
}
