package com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Task that is tried endlessly or a defined amount of times and will be interrupted on timeout
 *
 * The timeout mechanism is based on interruption and may not work with your Runnable if your
 * code does not throw InterruptedException or check {@link Thread#isInterrupted()}. There are
 * no promisses whatsoever!
 */
public class TaskAttemptsWithTimeout {
    private final Runnable task;
    private final Runnable onSuccess;
    private final Runnable onFailure;
    private final Activity parentActivity;
    private       int      attempts;
    private final long     timeout;

    /**
     * @param task Runnable to be executed
     * @param onSuccess Will be called upon success
     * @param onFailure Will be called when the set amount of attempts were executed and no success
     * @param parentActivity The parent {@link Activity}; will be used for {@link Activity#runOnUiThread}
     * @param attempts The number of attempts the task should have. Set to <code>-1</code> for
     *                 endless attempts.
     * @param timeout The timeout after which the task should be interrupted
     */
    public TaskAttemptsWithTimeout(Runnable task,  Runnable onSuccess, Runnable onFailure,
                                   Activity parentActivity, int attempts, long timeout){
        this.task           = task;
        this.onSuccess      = onSuccess;
        this.onFailure      = onFailure;
        this.parentActivity = parentActivity;
        this.attempts       = attempts;
        this.timeout        = timeout;
    }

    /**
     * Starts the task
     */
    public void start() {
        // A negative count such as -1 never reaches zero through the decrement below, so the
        // attempts go on without end.
        if (attempts != 0) {
            // Counted when the attempt starts, before the next start() can be posted.
            attempts--;
            final AsyncAttemptTask attempt = new AsyncAttemptTask(task);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on the parallel pool so the attempt does not wait behind other
                        // AsyncTasks. get() blocks only this helper thread, never the UI thread,
                        // for at most `timeout` milliseconds.
                        final boolean success = attempt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                                                       .get(timeout, TimeUnit.MILLISECONDS);
                        // Callbacks and the next attempt are posted to the UI thread, so start()
                        // always runs there after the first call.
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(success) onSuccess.run();
                                else start();
                            }
                        });
                    } catch (InterruptedException e) {
                        Log.d("ASCS", "Background thread for AsyncTask timeout was interrupted. " +
                              "Killing timeout thread.");
                        // Restores the interrupt flag that the caught exception cleared.
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        Log.d("ASCS", "AsyncTask threw an exception.");
                    } catch (TimeoutException e) {
                        Log.d("ASCS", "Timeout reached. Interrupting AsyncTask thread and " +
                              "calling #onTimeout.");
                        // This only stops the task if it reacts to interruption. Otherwise it
                        // keeps running alongside the next attempt.
                        attempt.interruptTask();
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                start();
                            }
                        });
                    }
                }
            });
            // A daemon thread does not keep the process alive while it waits on get().
            thread.setDaemon(true);
            thread.start();
        } else {
            onFailure.run();
        }
    }

    /**
     * Inner class providing an asynchron background {@link Thread}.
     * The Thread behind the background task may be killed while running.
     */
    private static class AsyncAttemptTask extends AsyncTask<Void, Void, Boolean> {
        private final Runnable task;
        private Thread backgroundThread;

        /**
         * @param task Runnable to be executed asynchronously
         */
        AsyncAttemptTask(Runnable task) {
            this.task = task;
        }

        /**
         * @params arg0 Pointless arguments
         * @return Success or Failure
         */
        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Recorded so interruptTask() can reach the worker thread. If a timeout fires before
            // this runs, the field is null and no thread is interrupted.
            backgroundThread = Thread.currentThread();
            try {
                task.run();
            } catch (RuntimeException e) {
                // Sets the worker's interrupt flag before returning false. A false result makes
                // the caller schedule another start().
                interruptTask();
                return false;
            }
            return true;
        }

        /**
         * Interrupts the Background Thread
         */
        private void interruptTask() {
            if(backgroundThread != null){
                Log.w("ASCS", "Interrupting AsyncTask because of timeout or exception");
                backgroundThread.interrupt();
            }
        }
    }
}
