/*
 * Runs the update dialog and DownloadClient end to end against a local HTTP server that serves a
 * small fake archive at /game.apk. runUpdate points a VersionConfig at that server and registers
 * archive signatures for the cache file the download will create. It then shows the dialog,
 * presses its positive button and waits for the progress dialog to close. The tests expect the
 * installer to start only when the archive's signature matches the app's own. They also check the
 * listener calls for failed and cancelled downloads, which are recorded in calls.
 */
package com.selravan.game.sdk.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import com.selravan.game.R;
import com.selravan.game.sdk.core.SelravanSdkCore;
import com.selravan.game.sdk.download.DownloadClient;
import com.selravan.game.sdk.download.DownloadFileProvider;
import com.selravan.game.sdk.download.DownloadRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest implements DownloadRequest.DownloadRequestListener {

    /**
     * Any bytes will do, because the shadow package manager supplies the archive's package info;
     * the content is only compared after the round trip through the provider.
     */
    private static final byte[] APK = "not really an apk".getBytes();
    private static final Signature APP_SIGNATURE = new Signature("0a0b0c");

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();
    private HttpServer server;
    private String baseUrl;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            // Declaring the exact body length lets the client's read loop end on -1 once all bytes
            // arrive.
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.start();
        // Robolectric doesn't start the manifest's providers
        Robolectric.setupContentProvider(DownloadFileProvider.class);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The app's own signature is APP_SIGNATURE, which the two signature tests below match or
        // mismatch against the archive.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {APP_SIGNATURE};
    }

    @After
    public void stopServer() {
        // The server stops with no delay, so each test gets a fresh server on a new port.
        server.stop(0);
    }

    @Test
    public void signedDownloadStartsInstaller() throws Exception {
        runUpdate(APP_SIGNATURE);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        // The installer gets read access to the content URI, and reading it back through the
        // provider must give exactly the served bytes.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(
                activity.getContentResolver().openFileDescriptor(intent.getData(), "r"))) {
            assertArrayEquals(APK, in.readAllBytes());
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherSignatureStartsNothing() throws Exception {
        runUpdate(new Signature("0d0e0f"));
        // A mismatched signature must neither start an activity nor finish the current one.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedAndCancelledDownloads() throws Exception {
        // No server context matches /missing.apk, so the server answers 404 and the download
        // reports failure.
        waitForDownload(startDownload("missing.apk"));
        assertEquals(List.of("failed"), calls);

        calls.clear();
        AlertDialog progress = startDownload("game.apk");
        assertEquals(activity.getString(R.string.download_cancel), progress.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The cancel press reports onCancel at once; the sleep and idle give the worker time to
        // post its result, which must then be dropped so that calls holds only "cancel".
        progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel"), calls);
    }

    private void runUpdate(Signature archiveSignature) throws Exception {
        // The URL's last segment, game.apk, is the name DownloadClient saves under, matching the
        // path given to setPackageArchiveInfo.
        SelravanSdkCore.setVersionConfig(new SelravanSdkCore.VersionConfig(2, false, "New stages", baseUrl + "game.apk"));
        File apk = new File(activity.getCacheDir(), "game.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[] {archiveSignature};
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

        SelravanUtil.showUpdateDialog(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New stages", ((TextView) dialog.findViewById(R.id.update_dialog_description)).getText().toString());
        SelravanUtilTest.clickPositive(dialog);
        // The progress dialog is now the latest alert dialog, and it closes once the download's
        // result has been delivered.
        waitForDownload(ShadowAlertDialog.getLatestAlertDialog());
    }

    private AlertDialog startDownload(String file) {
        DownloadRequest request = new DownloadRequest();
        request.setUrl(baseUrl + file);
        request.setListener(this);
        DownloadClient.getInstance().startDownload(activity, request);
        // The progress dialog shown by startDownload is the latest one, so it is returned for
        // callers to wait on or cancel.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void waitForDownload(AlertDialog progress) throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about five seconds, idling the main looper each
        // time so the worker's posted result can run and dismiss the dialog.
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    public void onSuccess(DownloadRequest request) {
        calls.add("success");
    }

    @Override
    public void onCancel(DownloadRequest request) {
        calls.add("cancel");
    }

    @Override
    public void onFailed(DownloadRequest request) {
        calls.add("failed");
    }
}
