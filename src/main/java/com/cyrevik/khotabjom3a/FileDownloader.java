package com.cyrevik.khotabjom3a;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import static com.cyrevik.khotabjom3a.AudioCacheService.EXTRA_ACCEPT_HEADER;
import static com.cyrevik.khotabjom3a.AudioCacheService.EXTRA_AUTOPLAY;
import static com.cyrevik.khotabjom3a.AudioCacheService.EXTRA_ERROR_MESSAGE;
import static com.cyrevik.khotabjom3a.AudioCacheService.EXTRA_FROM;
import static com.cyrevik.khotabjom3a.AudioCacheService.EXTRA_OVERWRITE;
import static com.cyrevik.khotabjom3a.AudioCacheService.EXTRA_TO;
import static com.cyrevik.khotabjom3a.AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES;

/**
 * Downloads a URL to a path, one request after another off the main thread, and reports with
 * DOWNLOADING, DOWNLOADED, CANCELLED and ERROR broadcasts.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_DOWNLOADING = "com.cyrevik.khotabjom3a.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.cyrevik.khotabjom3a.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "com.cyrevik.khotabjom3a.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.cyrevik.khotabjom3a.FileDownloader.broadcast.ERROR";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(EXTRA_FROM);
        String to = intent.getStringExtra(EXTRA_TO);
        File file = new File(to);

        // A file already at the path is kept unless overwriting was asked for.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            sendBroadcast(result(ACTION_CANCELLED, from).putExtra(EXTRA_TO, to));
            return;
        }

        sendBroadcast(result(ACTION_DOWNLOADING, from).putExtra(EXTRA_TO, to));

        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            // The type is compared without its parameters, so "text/html; charset=utf-8" is
            // refused as text/html.
            String type = connection.getContentType();
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptables = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (code < 200 || code > 299) {
                errorMessage = getString(R.string.download_http_error, from, code);
            } else if (unacceptables != null && unacceptables.contains(type)) {
                errorMessage = getString(R.string.download_unacceptable_type, from, type);
            } else {
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            errorMessage = getString(R.string.download_failed, from, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }

        if (errorMessage != null) {
            // Nothing of a failed download is left at the path.
            file.delete();
            sendBroadcast(result(ACTION_ERROR, from).putExtra(EXTRA_ERROR_MESSAGE, errorMessage));
            return;
        }

        Intent downloadedIntent = result(ACTION_DOWNLOADED, from);
        downloadedIntent.putExtra(EXTRA_TO, to);
        downloadedIntent.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        sendBroadcast(downloadedIntent);
    }

    private static Intent result(String action, String from) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM, from);
        return intent;
    }
}
