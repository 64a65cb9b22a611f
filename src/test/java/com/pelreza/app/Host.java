package com.pelreza.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Plays the parts of MainActivity's host that Robolectric leaves to the caller: launching the
 * activity, running what the background thread posts to the main thread, the user's taps on the
 * update dialog, and the system's DownloadManager.
 */
final class Host {

    private Host() {
    }

    /** Launches MainActivity and runs the launch check's result once it arrives. */
    static ActivityController<MainActivity> launch() throws Exception {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).create();
        awaitBackground(controller.get());
        return controller.start().postCreate(null).resume().visible();
    }

    /**
     * Waits until the update manager's background thread has done what it was given, so that its
     * result is queued on the main thread.
     */
    static void awaitBackground(MainActivity activity) throws Exception {
        Field manager = MainActivity.class.getDeclaredField("updateManager");
        Field executor = AppUpdateManager.class.getDeclaredField("executor");
        manager.setAccessible(true);
        executor.setAccessible(true);
        ((ExecutorService) executor.get(manager.get(activity))).submit(() -> { })
                .get(20, TimeUnit.SECONDS);
    }

    /** The texts of the dialog's visible views, in order. */
    static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        for (TextView view : visibleTextViews(dialog)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    static TextView button(Dialog dialog, int text) {
        String label = dialog.getContext().getString(text);
        for (TextView view : visibleTextViews(dialog)) {
            if (view.getText().toString().equals(label)) return view;
        }
        throw new AssertionError("No button " + label + " in " + texts(dialog));
    }

    static void tap(Dialog dialog, int text) {
        button(dialog, text).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static List<TextView> visibleTextViews(Dialog dialog) {
        return visibleTextViews(dialog.getWindow().getDecorView(), new ArrayList<>());
    }

    private static List<TextView> visibleTextViews(View view, List<TextView> found) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTextViews(group.getChildAt(i), found);
            }
        }
        return found;
    }

    static ShadowDownloadManager.ShadowRequest request(long id) {
        DownloadManager manager = RuntimeEnvironment.getApplication()
                .getSystemService(DownloadManager.class);
        return shadowOf(shadowOf(manager).getRequest(id));
    }

    /** Fetches the bytes that download id asks for from its URL. */
    static byte[] fetch(long id) throws Exception {
        try (InputStream input = new URL(request(id).getUri().toString()).openStream()) {
            return input.readAllBytes();
        }
    }

    /**
     * Writes the content to the download's destination and reports success the way the system
     * does, to the poller and by broadcast, then runs the verification's result.
     */
    static void finishDownload(MainActivity activity, long id, byte[] content)
            throws Exception {
        ShadowDownloadManager.ShadowRequest request = request(id);
        Files.write(new File(request.getDestination().getPath()).toPath(), content);
        request.setTotalSize(content.length);
        request.setBytesSoFar(content.length);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(getMainLooper()).idle();
        awaitBackground(activity);
        shadowOf(getMainLooper()).idle();
    }
}
