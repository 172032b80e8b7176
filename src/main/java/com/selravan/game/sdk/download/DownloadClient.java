/*
 * Downloads one URL into the activity's cache folder on a background thread and shows a progress
 * dialog with a cancel button meanwhile. It then reports the outcome through the request's
 * listener on the UI thread. startDownload must be called on the UI thread. One AtomicBoolean is
 * shared by the cancel button, the copy loop and the result callback, so a cancel stops the copy
 * and suppresses the later success or failure call. download records the saved file path on the
 * request before copying.
 */
package com.selravan.game.sdk.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.selravan.game.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DownloadClient {

    private static final DownloadClient INSTANCE = new DownloadClient();

    private DownloadClient() {}

    public static DownloadClient getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("deprecation")
    public void startDownload(final Activity activity, final DownloadRequest request) {
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final ProgressDialog progress = new ProgressDialog(activity);
        // Back presses and outside taps can't close the dialog, so only the cancel button or the
        // result callback dismisses it.
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.download_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelled.set(true);
                        // Cancel is reported at once on the UI thread without waiting for the
                        // worker, which sees the flag at its next buffer.
                        request.getListener().onCancel(request);
                    }
                });
        progress.show();

        final File cacheDir = activity.getCacheDir();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean saved = download(request, cacheDir, cancelled);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After a cancel, onCancel has already run and the button has closed the
                        // dialog, so nothing more is reported.
                        if (cancelled.get()) {
                            return;
                        }
                        progress.dismiss();
                        if (saved) {
                            request.getListener().onSuccess(request);
                        } else {
                            request.getListener().onFailed(request);
                        }
                    }
                });
            }
        }).start();
    }

    private static boolean download(DownloadRequest request, File dir, AtomicBoolean cancelled) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            // Any status other than 200, such as 404 for an unknown path, counts as failure before
            // any file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            String name = Uri.parse(request.getUrl()).getLastPathSegment();
            // The file is named after the URL's last path segment, so a URL ending in /game.apk is
            // saved as cacheDir/game.apk, and a URL with no path falls back to "download".
            File file = new File(dir, name != null ? name : "download");
            request.setFilePath(file.getAbsolutePath());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                // The flag is checked before each read, so a cancel stops the copy after at most
                // one more 8192-byte chunk.
                while (!cancelled.get() && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return !cancelled.get();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
