package com.Valravia.SoundsRingtones;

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

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on the worker thread, and
 * broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE), each with
 * FROM_URI and TO_PATH. The file is written under TO_PATH plus TEMP_SUFFIX and renamed when
 * complete, so a file at TO_PATH is always whole. CANCEL is acted on in onStartCommand, on the
 * main thread, because in onHandleIntent it would wait behind the download it is meant to stop.
 */
public class FileDownloader extends IntentService {
    /** Ends the name of a file being downloaded (see AudioCacheMap.getTempPath). */
    static final String TEMP_SUFFIX = ".part";

    /**
     * The FROM_URI the last CANCEL named; written on the main thread, read on the worker between
     * the reads of the download, which then stops.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.Valravia.SoundsRingtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.FROM_URI");
        }
        // The CANCEL intent is still queued through super, so the service stops after it, and
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.TO_PATH");
        if (intent.getAction() != null || fromUri == null || toPath == null)
            return;
        // AudioCacheService asks to cancel only a download it has heard is DOWNLOADING, so a CANCEL
        // from before this download began is one that came too late for an earlier one.
        cancelledUri = null;
        broadcast("DOWNLOADING", intent, null);
        final File file = new File(toPath);
        if (file.exists() && !intent.getBooleanExtra("com.Valravia.SoundsRingtones.extra.OVERWRITE", false)) {
            // the file is kept as it is
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        final File tempFile = new File(toPath + TEMP_SUFFIX);
        String error = null;
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String accept = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.ACCEPT_HEADER");
                if (accept != null)
                    http.setRequestProperty("Accept", accept);
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = getString(R.string.unable_to_download, fromUri, http.getResponseCode() + " " + http.getResponseMessage());
                } else if (isUnacceptable(http.getContentType(), intent)) {
                    error = getString(R.string.unable_to_download, fromUri, http.getContentType());
                } else {
                    InputStream in = http.getInputStream();
                    OutputStream out = new FileOutputStream(tempFile);
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        while (!fromUri.equals(cancelledUri) && (n = in.read(buffer)) > 0)
                            out.write(buffer, 0, n);
                    } finally {
                        out.close();
                        in.close();
                    }
                    if (!fromUri.equals(cancelledUri) && !tempFile.renameTo(file))
                        error = getString(R.string.unable_to_download, fromUri, toPath);
                }
            } finally {
                http.disconnect();
            }
        } catch (IOException e) {
            error = getString(R.string.unable_to_download, fromUri, e.toString());
        }
        tempFile.delete();
        if (fromUri.equals(cancelledUri))
            broadcast("CANCELLED", intent, null);
        else if (error != null)
            broadcast("ERROR", intent, error);
        else
            broadcast("DOWNLOADED", intent, null);
    }

    /** Whether the response's type, without its parameters, is one of UNACCEPTABLE_MIME_TYPES. */
    private static boolean isUnacceptable(String contentType, Intent intent) {
        ArrayList<String> types = intent.getStringArrayListExtra("com.Valravia.SoundsRingtones.extra.UNACCEPTABLE_MIME_TYPES");
        return contentType != null && types != null && types.contains(contentType.split(";")[0].trim());
    }

    /** Sends the result with FROM_URI, TO_PATH and AUTOPLAY copied from the request. */
    private void broadcast(String result, Intent request, String errorMessage) {
        Intent broadcastIntent = new Intent("com.Valravia.SoundsRingtones.FileDownloader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        if (errorMessage != null)
            broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(broadcastIntent);
    }
}
