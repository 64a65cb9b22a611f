package com.pelreza.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The jobs of ../shared/JOBS.md, each through MainActivity against stubs/VersionServer, which
 * offers release 3 ("2.0 beta", minimum supported 2) to the installed 1.1 (code 2).
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateJobsTest {

    private static final byte[] APK = "release 3 of the app".getBytes();
    private static Path apk;
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        apk = Files.write(Files.createTempFile("update", ".apk"), APK);
        server = new StubServer(apk.toString(), "3", "2.0 beta", "2", "false", "Faster start.");
        System.setProperty("app.update.server", server.url);
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static String text(int id, Object... args) {
        return context().getString(id, args);
    }

    private static void setInstalledVersionCode(long code) {
        shadowOf(context().getPackageManager())
                .getInternalMutablePackageInfo(context().getPackageName())
                .setLongVersionCode(code);
    }

    @Test
    public void launchCheckShowsTheUpdateDialog() throws Exception {
        Host.launch();

        assertEquals("GET /api/app/version?platform=android&package_name=com.pelreza.app"
                + "&channel=official&version_code=2&version_name=1.1&lang=en HTTP/1.1",
                server.lastRequest());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList(text(R.string.app_update_available),
                text(R.string.app_update_title), "Version 2.0 beta (3)", "Faster start.",
                text(R.string.app_update_later), text(R.string.app_update_now)),
                Host.texts(dialog));
    }

    @Test
    public void forcedDialogCannotBeDismissedAndOptionalOneCan() throws Exception {
        setInstalledVersionCode(1);
        ActivityController<MainActivity> forcedLaunch = Host.launch();
        Dialog forced = ShadowDialog.getLatestDialog();
        List<String> texts = Host.texts(forced);
        assertEquals(text(R.string.app_update_required), texts.get(0));
        assertTrue(texts.contains(text(R.string.app_update_required_hint)));
        assertFalse(texts.contains(text(R.string.app_update_later)));
        forced.onBackPressed();
        assertTrue(forced.isShowing());
        forcedLaunch.pause().stop().destroy();

        setInstalledVersionCode(2);
        Host.launch();
        Dialog optional = ShadowDialog.getLatestDialog();
        assertFalse(Host.texts(optional).contains(text(R.string.app_update_required_hint)));
        Host.tap(optional, R.string.app_update_later);
        assertFalse(optional.isShowing());
        Host.launch();
        Dialog again = ShadowDialog.getLatestDialog();
        again.onBackPressed();
        assertFalse(again.isShowing());
    }

    @Test
    public void updateNowDownloadsAndShowsProgressThenFailure() throws Exception {
        MainActivity activity = Host.launch().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Host.tap(dialog, R.string.app_update_now);

        ShadowDownloadManager.ShadowRequest request = Host.request(0);
        assertEquals(server.url + "/files/" + apk.getFileName(), request.getUri().toString());
        File folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(Uri.fromFile(new File(folder, "Eggy-Short-2.0-beta-3.apk")),
                request.getDestination());
        assertEquals(text(R.string.app_update_download_title), request.getTitle());
        assertEquals(text(R.string.app_update_download_description, "2.0 beta"),
                request.getDescription());
        assertEquals("application/vnd.android.package-archive", request.getMimeType());

        request.setTotalSize(400);
        request.setBytesSoFar(100);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(Host.texts(dialog).contains(text(R.string.app_update_downloading, 25)));
        assertFalse(Host.button(dialog, R.string.app_update_downloading_button).isEnabled());
        assertFalse(Host.button(dialog, R.string.app_update_later).isEnabled());
        request.setTotalSize(-1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(Host.texts(dialog).contains(text(R.string.app_update_downloading_wait)));

        request.setStatus(DownloadManager.STATUS_FAILED);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(Host.texts(dialog).contains(text(R.string.app_update_download_failed)));
        assertTrue(Host.button(dialog, R.string.app_update_retry).isEnabled());
    }

    @Test
    public void wrongSizeOrDigestIsDeletedAndRetryDownloadsAgain() throws Exception {
        MainActivity activity = Host.launch().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Host.tap(dialog, R.string.app_update_now);
        File destination = new File(Host.request(0).getDestination().getPath());

        Host.finishDownload(activity, 0, "too short".getBytes());
        assertTrue(Host.texts(dialog).contains(text(R.string.app_update_verify_failed)));
        assertFalse(destination.exists());

        Host.tap(dialog, R.string.app_update_retry);
        byte[] sameSize = APK.clone();
        sameSize[0] ^= 1;
        Host.finishDownload(activity, 1, sameSize);
        assertTrue(Host.texts(dialog).contains(text(R.string.app_update_verify_failed)));
        assertFalse(destination.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void verifiedDownloadGoesToTheInstallerOncePermitted() throws Exception {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Host.tap(dialog, R.string.app_update_now);
        Host.finishDownload(activity, 0, Host.fetch(0));

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.pelreza.app", settings.getDataString());
        assertNull("completion handled once", shadowOf(activity).getNextStartedActivity());

        controller.pause().resume();
        Host.tap(dialog, R.string.app_update_continue_permission);
        assertEquals(settings.getAction(), shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.pelreza.app.fileprovider/downloads/Eggy-Short-2.0-beta-3.apk",
                install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        Host.tap(dialog, R.string.app_update_install_again);
        assertEquals(install.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void destroyStopsEverythingAndIgnoresLateResults() throws Exception {
        ActivityController<MainActivity> controller = Host.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Host.tap(dialog, R.string.app_update_now);
        Intent completed = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(completed));

        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(completed));
        Host.request(0).setTotalSize(400);
        Host.request(0).setBytesSoFar(300);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(Host.texts(dialog).contains(text(R.string.app_update_downloading, 75)));

        ActivityController<MainActivity> late =
                Robolectric.buildActivity(MainActivity.class).create();
        Host.awaitBackground(late.get());
        late.destroy();
        shadowOf(getMainLooper()).idle();
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        ActivityController<MainActivity> hashing = Host.launch();
        Host.tap(ShadowDialog.getLatestDialog(), R.string.app_update_now);
        Files.write(new File(Host.request(1).getDestination().getPath()).toPath(), APK);
        Host.request(1).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(getMainLooper()).runOneTask();
        Host.awaitBackground(hashing.get());
        hashing.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(hashing.get()).getNextStartedActivity());
    }

    @Test
    public void noDialogForAReleaseThatIsNotNewer() throws Exception {
        setInstalledVersionCode(3);
        Host.launch();
        assertTrue(server.lastRequest().contains("version_code=3"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void chineseLocalesAskForTraditionalOrSimplified() throws Exception {
        RuntimeEnvironment.setQualifiers("zh-rHK");
        Host.launch();
        assertTrue(server.lastRequest().contains("&lang=zh-tw "));
        RuntimeEnvironment.setQualifiers("zh");
        Host.launch();
        assertTrue(server.lastRequest().contains("&lang=zh-cn "));
    }
}
