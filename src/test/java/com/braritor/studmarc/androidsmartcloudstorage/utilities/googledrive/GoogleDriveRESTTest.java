/*
 * Runs uploads, downloads and deletions through the queue tables and the REST services, as the app
 * queues them, against the harness's drive server; the checks read the Content-Range headers it
 * received. setUp writes big.bin, 525288 random bytes. upload() only queues a path and starts the
 * upload service, and the tests then wait on the queue's current upload.
 */
package com.braritor.studmarc.androidsmartcloudstorage.utilities.googledrive;

import android.content.Intent;

import com.braritor.studmarc.androidsmartcloudstorage.AppHarness;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.SyncData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.DeleteQueueData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.DownloadQueueData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.RESTDeleteService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.RESTDownloadService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.RESTUploadService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.Upload;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.UploadQueueData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * GoogleDriveREST against the Drive stand-in, run by the queue services as the app runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveRESTTest extends AppHarness {
    private static final int CHUNK = 256 * 1024;

    private File big;
    private byte[] content;

    @Before
    public void setUp() throws Exception {
        completeSetup("Documents");
        // 2 × 262144 + 1000 = 525288 bytes, so an upload takes two full chunks and a 1000-byte
        // tail. Seed 7 gives the same bytes on every run.
        content = new byte[2 * CHUNK + 1000];
        new Random(7).nextBytes(content);
        big = folder("Documents/big.bin");
        Files.write(big.toPath(), content);
    }

    private void upload(String path) throws Exception {
        new UploadQueueData(app).insertOrOverwritePath(path);
        RESTUploadService.enqueueWork(app, new Intent());
    }

    @Test
    public void bytesGoUpInChunksAndComeBackIntoADummyFileIntact() throws Exception {
        // An empty folder is uploaded too, to check that folders are created on Drive.
        assertTrue(folder("Documents/Empty").mkdirs());
        upload(folder("Documents/Empty").getPath());
        upload(big.getPath());
        runJobsUntil(() -> new UploadQueueData(app).getCurrentUpload() == null);
        assertTrue(onDrive("Documents/Empty").isDirectory());
        assertArrayEquals(content, Files.readAllBytes(onDrive("Documents/big.bin").toPath()));
        // Each range ends at start + length − 1 out of the total: 0-262143 and 262144-524287 are
        // full chunks, and 524288-525287 is the 1000-byte tail.
        assertEquals(Arrays.asList("bytes 0-262143/525288", "bytes 262144-524287/525288", "bytes 524288-525287/525288"), drive.contentRanges);
        assertEquals(content.length, new SyncData(app).getSizeOfPath(big.getPath()));

        new FileOutputStream(big).close();
        new DownloadQueueData(app).insertPath(big.getPath());
        RESTDownloadService.enqueueWork(app, new Intent());
        runJobsUntil(() -> new DownloadQueueData(app).getCurrentDownload() == null);
        assertArrayEquals(content, Files.readAllBytes(big.toPath()));
    }

    @Test
    public void anUploadCutAfterItsFirstChunkResumesFromItsStoredPosition() throws Exception {
        // The first chunk goes through. The server refuses the second with 503 and takes the
        // device offline, so the upload stops with its position stored: the 262144 bytes accepted,
        // plus a session URI to continue.
        drive.cutUploadAfter(1, () -> setOnline(false));
        upload(big.getPath());
        runJobsUntil(() -> !drive.contentRanges.isEmpty());
        Upload cut = new UploadQueueData(app).getCurrentUpload();
        assertEquals(CHUNK, cut.getChunkPosition());
        assertFalse(cut.getSessionUri().isEmpty());

        setOnline(true);
        RESTUploadService.enqueueWork(app, new Intent());
        runJobsUntil(() -> new UploadQueueData(app).getCurrentUpload() == null);
        // The server records a range even for a chunk it refuses, so the list holds four: the
        // first chunk, the refused second, its resend from 262144 rather than from 0, and the
        // tail.
        assertEquals("bytes 262144-524287/525288", drive.contentRanges.get(2));
        assertEquals(4, drive.contentRanges.size());
        assertArrayEquals(content, Files.readAllBytes(onDrive("Documents/big.bin").toPath()));
    }

    @Test
    public void anUploadThatFailsWhileOnlineLeavesTheQueue() throws Exception {
        // The server is down while the device is online, so the upload fails, leaves the queue and
        // gets no sync record.
        drive.stop();
        upload(big.getPath());
        runJobsUntil(() -> new UploadQueueData(app).getCurrentUpload() == null);
        assertFalse(new SyncData(app).isPathInSyncDatabase(big.getPath()));
    }

    @Test
    public void aDeletionKeepsTheOnlyCopyOfADummyFileAndAnotherVersionOnDrive() throws Exception {
        File other = folder("Documents/other.txt");
        Files.write(other.toPath(), "mine".getBytes());
        upload(big.getPath());
        upload(other.getPath());
        runJobsUntil(() -> new UploadQueueData(app).getCurrentUpload() == null);

        // The local file is a dummy now, and Drive holds another version of the other one.
        new FileOutputStream(big).close();
        Files.write(onDrive("Documents/other.txt").toPath(), "changed elsewhere".getBytes());
        assertTrue(other.delete());
        // With both flags false, neither file is deleted on Drive: big.bin is emptied here so its
        // only copy is there, and other.txt on Drive differs from what was uploaded.
        new DeleteQueueData(app).insertPath(big.getPath(), false, false);
        new DeleteQueueData(app).insertPath(other.getPath(), false, false);
        RESTDeleteService.enqueueWork(app, new Intent());
        runJobsUntil(() -> new DeleteQueueData(app).getDeleteQueue().isEmpty());
        assertTrue(onDrive("Documents/big.bin").isFile());
        assertTrue(onDrive("Documents/other.txt").isFile());

        // Told to ignore both rules, the deletion goes through.
        new DeleteQueueData(app).insertPath(big.getPath(), true, true);
        RESTDeleteService.enqueueWork(app, new Intent());
        runJobsUntil(() -> new DeleteQueueData(app).getDeleteQueue().isEmpty());
        assertFalse(onDrive("Documents/big.bin").exists());
    }
}
