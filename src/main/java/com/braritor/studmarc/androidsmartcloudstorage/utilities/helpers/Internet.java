package com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <p>This runs an AsyncTask to load data from the network. The purpose of this is due to thread-safety
 * and preventing the user from interacting with the application whilst loading.</p>
 */
public class Internet {

    // If there is no connection
    private static final String ERROR_OFFLINE = "error:1000";
    // If the website could not get connected
    private static final String ERROR_IO_EXCEPTION = "error:1002";

    // OnPostExecute and the stuff to download
    private final String url;
    /**
     * Only read in execute(), to check connectivity at that moment.
     */
    private final Context context;
    private final Loader loader;

    /**
     * This class executes the asyncTask only.
     *
     * @param url the url to post to.
     * @param arguments the arguments written as the body of the POST request.
     * @param context is used for checking whether the device is offline.
     * @param onPostExecuteListener listener for onPostExecute.
     */
    public Internet(String url, String arguments, Context context,
                    OnPostExecuteListener onPostExecuteListener){
        this.url = url;
        this.context = context;
        loader = new Loader(arguments, onPostExecuteListener);
    }

    public void execute() {
        // When offline, the error code is passed in place of the URL, so the task answers without
        // touching the network. An AsyncTask runs only once, so calling execute() twice on one
        // Internet throws IllegalStateException.
        loader.execute(ASCSGlobals.isOffline(context) ? ERROR_OFFLINE : url);
    }

    /**
     * Uses AsyncTask to create a task away from the main UI thread. This task takes a
     * URL string and uses it to create an HttpUrlConnection. Once the connection
     * has been established, the AsyncTask passes the result (or error) to the listener.
     */
    private static class Loader extends AsyncTask<String, Void, String> {
        private final String arguments;
        private final OnPostExecuteListener onPostExecuteListener;

        Loader(String arguments,
               OnPostExecuteListener onPostExecuteListener) {
            this.arguments = arguments;
            this.onPostExecuteListener = onPostExecuteListener;
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                // Only the first URL is used.
                return downloadUrl(urls[0]);
            } catch (IOException e) {
                // Any IOException, including a malformed URL or a timeout, becomes this error
                // code.
                return ERROR_IO_EXCEPTION;
            }
        }

        /**
         * Given a string representation of a URL, sets up a connection and gets
         * an input stream.
         *
         * @param myurl the url to download from.
         * @return the downloaded string.
         * @throws IOException thrown if it fails to download the file.
         */
        private String downloadUrl(String myurl) throws IOException {
            // There is no internet, sends this back
            if (myurl.equals(ERROR_OFFLINE)) return ERROR_OFFLINE;

            InputStream inputStream = null;
            try {
                URL url = new URL(myurl);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                // A read stall over 10 s or a connect over 15 s throws SocketTimeoutException,
                // which is reported as ERROR_IO_EXCEPTION.
                httpURLConnection.setReadTimeout(10000 /* milliseconds */);
                httpURLConnection.setConnectTimeout(15000 /* milliseconds */);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                // The arguments are written verbatim as the POST body, encoded as UTF-8.
                bufferedWriter.write(arguments);

                bufferedWriter.flush();
                // The body must be complete before the response is read.
                bufferedWriter.close();
                outputStream.close();
                httpURLConnection.connect();

                // Convert the InputStream into a string
                inputStream = httpURLConnection.getResponseCode() >= 400
                        ? httpURLConnection.getErrorStream() : httpURLConnection.getInputStream();
                // For codes from 400 on, the error body is returned like a normal result; an
                // error without a body has no stream and gives an empty result.
                return inputStream == null ? "" : inputStreamToString(inputStream);

            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e("ASCS", "Error while closing input stream after url download.", e);
                    }
                }
            }
        }

        /**
         * Converts the contents of an InputStream to a String.
         *
         * @param inputStream the stream to convert
         * @return the converted inputStream.
         * @throws IOException thrown if it fails to convert the stream.
         */
        private String inputStreamToString(InputStream inputStream) throws IOException {
            Reader reader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(reader, 8);
            StringBuilder stringBuilder = new StringBuilder(15 * 1000);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Every line, the last included, ends in "\n", and "\r\n" line ends become "\n".
                stringBuilder.append(line).append("\n");
            }
            inputStream.close();
            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread. Error codes reach the listener as ordinary strings and also
            // pass through stripHtml, so callers must compare the result against them.
            onPostExecuteListener.onPostExecute(stripHtml(result));
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Gets the text of the String, which have html. If this is API level 24 or higher, the
         * html is parsed and only its text is returned. API levels below the value mentioned
         * will just return the original String.
         *
         * @param text the text to strip.
         * @return the text, with html removed if API level is high enough.
         */
        private String stripHtml(String text) {
            // Html.fromHtml treats newlines as whitespace, so on API 24 and up the "\n" line
            // separators are not kept as line breaks.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(text,
                    Html.FROM_HTML_MODE_LEGACY).toString() : text;
        }
    }

    // An interface for the onPostExecute
    public interface OnPostExecuteListener {
        /**
         * Receives the response text or one of the error codes.
         */
        void onPostExecute(String result);
    }

}
