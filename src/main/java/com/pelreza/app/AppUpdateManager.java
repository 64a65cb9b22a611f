/*
 * Asks a remote version endpoint whether a newer build of this app exists, shows an update dialog,
 * downloads the APK through the system DownloadManager, checks its size and SHA-256, and hands it
 * to the package installer. The network request and the hashing run on one background thread, and
 * every result is posted back to the main thread, where all dialog and state fields are read and
 * written. A running download is watched both by a completion broadcast and by a 500 ms polling
 * runnable, and whichever sees completion first triggers the single guarded completion step. The
 * host activity must forward onResume so an install blocked on the unknown-sources permission can
 * go on, and must call destroy to stop polling, unregister the receiver and shut the executor
 * down.
 */
package com.pelreza.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Holds one release at a time: the fields below describe the current dialog, the release it offers
 * and the one download it may have started, and all of them are only touched on the main thread.
 */
final class AppUpdateManager {

    /**
     * Compared in readResponse against the running count of characters read (line breaks
     * excluded), so the cap is 1,048,576 characters, not raw bytes.
     */
    private static final long MAX_RESPONSE_CHARS = 1024 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    private static final String PLATFORM = "android";
    private static final String CHANNEL = "official";
    /** The version server's address; runs and tests point it at another one. */
    private static final String SERVER_URL =
            System.getProperty("app.update.server", "https://www.video-app.example");

    private final Activity activity;
    private final DownloadManager downloadManager;
    /**
     * Every background result is posted through this handler so UI and state changes happen on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs work in submission order, so the launch check and any later
     * verification never run at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * These view fields are reassigned each time showUpdateDialog builds a dialog, so later status
     * and button updates always target the newest dialog; they stay null until the first dialog is
     * shown, which is why every helper checks them.
     */
    private Dialog updateDialog;
    private TextView statusText;
    private TextView primaryButton;
    private TextView secondaryButton;
    private ProgressBar progressBar;
    /**
     * Kept after a failed download so the retry button can start again with the same release; the
     * dismiss listener clears it for optional updates.
     */
    private ReleaseInfo pendingRelease;
    /**
     * Set to the destination as soon as a download is enqueued, so it may point at a file that is
     * incomplete or not yet verified until completion handling runs.
     */
    private File pendingApkFile;

    /**
     * -1 means nothing has been enqueued; the poller stops while it is negative, and the receiver
     * uses it to ignore other apps' downloads.
     */
    private long downloadId = -1L;
    private boolean receiverRegistered;
    private boolean downloadInProgress;
    /**
     * Reset to false on every enqueue and set by the first completion path, so the broadcast and
     * the poller cannot both verify and install the same file.
     */
    private boolean downloadCompletionHandled;
    /**
     * Set when requestInstall sends the user to the unknown-sources settings screen; onResume
     * consumes it to decide whether to re-check the permission.
     */
    private boolean waitingInstallPermission;
    /**
     * Set first in destroy so callbacks already queued on the main handler see it and do nothing.
     */
    private boolean destroyed;

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast fires for every DownloadManager download and may also report failures,
            // so only the id is matched here and the real status is read in
            // handleDownloadCompleted.
            long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            if (completedId != downloadId) return;
            handleDownloadCompleted();
        }
    };

    /**
     * Runs on the main thread and reschedules itself every 500 ms until the download ends, fails,
     * polling is stopped, or the manager is destroyed.
     */
    private final Runnable progressPoller = new Runnable() {
        @Override
        public void run() {
            if (!downloadInProgress || downloadId < 0 || destroyed) return;
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            try (Cursor cursor = downloadManager.query(query)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    long downloaded = cursor.getLong(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long total = cursor.getLong(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // Percentage is clamped to 100; for example 3,000,000 of 12,000,000 bytes
                    // gives 25, and an unknown total (0 or -1) gives -1, which shows an
                    // indeterminate bar.
                    int progress = total > 0 ? (int) Math.min(100L, downloaded * 100L / total) : -1;
                    setDownloadingUi(progress);
                    // The completion broadcast can be missed, so a successful status seen while
                    // polling also finishes the download; the handled flag keeps this from running
                    // twice.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        handleDownloadCompleted();
                        return;
                    }
                    if (status == DownloadManager.STATUS_FAILED) {
                        showDownloadError(activity.getString(R.string.app_update_download_failed));
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
            // Query errors are swallowed and polling simply tries again on the next tick.
            mainHandler.postDelayed(this, 500);
        }
    };

    AppUpdateManager(Activity activity) {
        this.activity = activity;
        // May be null when the service is unavailable; startDownload checks for that before
        // enqueuing.
        this.downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Runs the version request off the main thread; any failure counts as no update, and
     * onCompleted then runs on the main thread after the dialog (if any) is shown, but not at all
     * once destroyed.
     */
    void checkOnLaunch(Runnable onCompleted) {
        executor.execute(() -> {
            ReleaseInfo release = null;
            try {
                release = requestLatestRelease();
            } catch (Exception silent) {
                // Startup checks are best-effort; any failure is ignored.
            }
            ReleaseInfo resolved = release;
            mainHandler.post(() -> {
                if (!destroyed) {
                    if (resolved != null) showUpdateDialog(resolved);
                    if (onCompleted != null) onCompleted.run();
                }
            });
        });
    }

    /**
     * Only acts after requestInstall has sent the user to settings; if the permission is still
     * missing, the primary button is turned into a way to ask again, and otherwise the installer
     * starts at once.
     */
    void onResume() {
        if (!waitingInstallPermission || pendingApkFile == null) return;
        if (Build.VERSION.SDK_INT >= 26
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            // Cleared here so a later resume does not reopen the settings screen without the user
            // pressing the button.
            waitingInstallPermission = false;
            setStatus(activity.getString(R.string.app_update_permission_hint), 0xFFEADDAA);
            restoreOptionalDismiss();
            if (primaryButton != null) {
                primaryButton.setText(R.string.app_update_continue_permission);
                primaryButton.setEnabled(true);
                primaryButton.setAlpha(1f);
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) { requestInstall(pendingApkFile); }
                });
            }
            return;
        }
        waitingInstallPermission = false;
        launchInstaller(pendingApkFile);
    }

    void destroy() {
        // Marked before anything else so pending main-thread posts from the executor or poller
        // become no-ops.
        destroyed = true;
        stopProgressPolling();
        if (receiverRegistered) {
            try {
                activity.unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            receiverRegistered = false;
        }
        if (updateDialog != null) updateDialog.dismiss();
        // Interrupts any running check or hash; their results are still posted but ignored because
        // destroyed is set.
        executor.shutdownNow();
    }

    /**
     * Returns null instead of throwing for every non-update outcome: a non-200 status, a code
     * other than 1, update_available false, no latest object, a version code not above the
     * installed one, or an unusable download URL.
     */
    private ReleaseInfo requestLatestRelease() throws Exception {
        int versionCode = getCurrentVersionCode();
        String versionName = getCurrentVersionName();
        String language = getBackendLanguage();
        Uri uri = Uri.parse(SERVER_URL + "/api/app/version")
                .buildUpon()
                .appendQueryParameter("platform", PLATFORM)
                .appendQueryParameter("package_name", activity.getPackageName())
                .appendQueryParameter("channel", CHANNEL)
                .appendQueryParameter("version_code", String.valueOf(versionCode))
                .appendQueryParameter("version_name", versionName)
                .appendQueryParameter("lang", language)
                .build();
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "PelreZa-Android/" + versionName);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            String body = readResponse(connection.getInputStream());
            JSONObject root = new JSONObject(body);
            if (root.optInt("code") != 1) return null;
            JSONObject data = root.optJSONObject("data");
            if (data == null || !data.optBoolean("update_available")) return null;
            JSONObject latest = data.optJSONObject("latest");
            if (latest == null) return null;

            int latestCode = latest.optInt("version_code");
            // The server flag alone is not trusted; for example installed 40 and latest 40 returns
            // null even when update_available is true.
            if (latestCode <= versionCode) return null;
            String downloadUrl = normalizeDownloadUrl(latest.optString("download_url", ""));
            if (downloadUrl.isEmpty()) return null;

            int minSupported = data.optInt("min_supported_version_code", 0);
            // Forced when the server says so or when the installed code is below the minimum; for
            // example installed 40 with minimum 42 forces the update although force_update is
            // false, and a minimum of 0 is ignored.
            boolean force = data.optBoolean("force_update", false)
                    || (minSupported > 0 && versionCode < minSupported);
            return new ReleaseInfo(
                    latestCode,
                    latest.optString("version_name", String.valueOf(latestCode)),
                    latest.optString("release_notes", ""),
                    downloadUrl,
                    latest.optLong("file_size", 0L),
                    latest.optString("sha256", "").toLowerCase(Locale.US),
                    force);
        } finally {
            // Runs on every return path, including the early nulls and a JSON parse failure.
            connection.disconnect();
        }
    }

    private String readResponse(InputStream input) throws Exception {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            long total = 0L;
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped by readLine and not counted, which is harmless for JSON
                // but means the body is rebuilt as one line.
                total += line.length();
                if (total > MAX_RESPONSE_CHARS) throw new IllegalStateException("Response too large");
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * Absolute http(s) URLs pass through trimmed, a path starting with "/" gets the server address
     * prefixed (for example "/files/app.apk"), and anything else becomes empty so the caller
     * rejects the release.
     */
    private String normalizeDownloadUrl(String rawUrl) {
        if (rawUrl == null) return "";
        String value = rawUrl.trim();
        if (value.startsWith("https://") || value.startsWith("http://")) return value;
        if (value.startsWith("/")) return SERVER_URL + value;
        return "";
    }

    /**
     * On API 28+ the long version code is clamped to Integer.MAX_VALUE so the comparison with the
     * int from the server cannot wrap to a negative number.
     */
    private int getCurrentVersionCode() throws PackageManager.NameNotFoundException {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        if (Build.VERSION.SDK_INT >= 28) {
            long longCode = info.getLongVersionCode();
            return longCode > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) longCode;
        }
        return info.versionCode;
    }

    private String getCurrentVersionName() throws PackageManager.NameNotFoundException {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        return info.versionName == null ? "" : info.versionName;
    }

    /**
     * Maps the first UI locale to one of three backend codes: Chinese with TW, HK or MO becomes
     * zh-tw, any other Chinese (including no country) becomes zh-cn, and every other language
     * becomes en.
     */
    private String getBackendLanguage() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= 24) {
            locale = activity.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = activity.getResources().getConfiguration().locale;
        }
        String language = locale == null ? "" : locale.getLanguage();
        String country = locale == null ? "" : locale.getCountry();
        if ("zh".equalsIgnoreCase(language)) {
            return "TW".equalsIgnoreCase(country)
                    || "HK".equalsIgnoreCase(country)
                    || "MO".equalsIgnoreCase(country)
                    ? "zh-tw" : "zh-cn";
        }
        return "en";
    }

    /**
     * Builds the whole dialog in code and replaces any dialog already showing; a forced update
     * makes it non-cancelable and leaves out the Later button, so the primary button is the only
     * way forward.
     */
    private void showUpdateDialog(ReleaseInfo release) {
        if (destroyed || activity.isFinishing()) return;
        // Stored before building so retry and restoreOptionalDismiss can read the release this
        // dialog shows.
        pendingRelease = release;
        if (updateDialog != null && updateDialog.isShowing()) updateDialog.dismiss();

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside touches never dismiss; only the back key can, and only for optional updates.
        dialog.setCancelable(!release.forceUpdate);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(22), dp(24), dp(20));
        root.setBackground(roundedBackground(0xFF1C1C1C, 22, 0xFF3A382C, 1));

        TextView eyebrow = textView(release.forceUpdate
                ? activity.getString(R.string.app_update_required)
                : activity.getString(R.string.app_update_available), 12, 0xFFF5D449, Typeface.BOLD);
        eyebrow.setGravity(Gravity.CENTER);
        eyebrow.setPadding(dp(12), dp(6), dp(12), dp(6));
        eyebrow.setBackground(roundedBackground(0x332E7DFF, 18, 0x55FF5FA2, 1));
        root.addView(eyebrow, wrapParams());

        TextView title = textView(activity.getString(R.string.app_update_title), 22, 0xFFF3F3EE,
                Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = matchWrapParams();
        titleParams.topMargin = dp(15);
        root.addView(title, titleParams);

        TextView version = textView(activity.getString(R.string.app_update_version,
                release.versionName, release.versionCode), 14, 0xFFAAA99F, Typeface.NORMAL);
        LinearLayout.LayoutParams versionParams = matchWrapParams();
        versionParams.topMargin = dp(7);
        root.addView(version, versionParams);

        if (release.forceUpdate) {
            TextView hint = textView(activity.getString(R.string.app_update_required_hint),
                    13, 0xFFEADDAA, Typeface.NORMAL);
            LinearLayout.LayoutParams hintParams = matchWrapParams();
            hintParams.topMargin = dp(12);
            root.addView(hint, hintParams);
        }

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        TextView notes = textView(release.releaseNotes.isEmpty()
                ? activity.getString(R.string.app_update_default_notes) : release.releaseNotes,
                15, 0xFFE2E2DC, Typeface.NORMAL);
        notes.setLineSpacing(dp(3), 1.0f);
        scroll.addView(notes, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams notesParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(150));
        notesParams.topMargin = dp(18);
        scroll.setPadding(dp(15), dp(14), dp(15), dp(14));
        scroll.setBackground(roundedBackground(0xFF171717, 14, 0xFF30302C, 1));
        root.addView(scroll, notesParams);

        // Created hidden and empty; setStatus makes it visible the first time a message is shown.
        statusText = textView("", 13, 0xFFAAA99F, Typeface.NORMAL);
        statusText.setVisibility(View.GONE);
        LinearLayout.LayoutParams statusParams = matchWrapParams();
        statusParams.topMargin = dp(13);
        root.addView(statusText, statusParams);

        progressBar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        progressBar.setProgressTintList(ColorStateList.valueOf(0xFFF5D449));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF3A382C));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(5));
        progressParams.topMargin = dp(10);
        root.addView(progressBar, progressParams);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams actionsParams = matchWrapParams();
        actionsParams.topMargin = dp(20);
        root.addView(actions, actionsParams);

        if (!release.forceUpdate) {
            secondaryButton = actionButton(activity.getString(R.string.app_update_later), false);
            LinearLayout.LayoutParams laterParams = weightedParams();
            laterParams.rightMargin = dp(10);
            actions.addView(secondaryButton, laterParams);
            secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { dialog.dismiss(); }
            });
        } else {
            // Cleared so status helpers that check secondaryButton skip re-enabling dismissal on a
            // forced dialog.
            secondaryButton = null;
        }

        primaryButton = actionButton(activity.getString(R.string.app_update_now), true);
        actions.addView(primaryButton, weightedParams());
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { startDownload(release); }
        });

        dialog.setContentView(root);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface ignored) {
                // Keeps pendingRelease while a download runs, and always for forced updates, so
                // completion handling and retry still find it after the dialog closes.
                if (!release.forceUpdate && !downloadInProgress) pendingRelease = null;
            }
        });
        dialog.show();

        // Window attributes are changed after show; the width is the display minus 36 dp, capped
        // at 440 dp, for example 1080 px at density 3 gives min(972, 1320) = 972 px.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(36),
                    dp(440));
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.dimAmount = 0.76f;
            window.setAttributes(params);
        }
        updateDialog = dialog;
    }

    /**
     * Ignored while a download runs; if an earlier destination file still exists it goes straight
     * to install instead of downloading again, which is why the retry button clears pendingApkFile
     * first.
     */
    private void startDownload(ReleaseInfo release) {
        if (downloadInProgress) return;
        if (pendingApkFile != null && pendingApkFile.isFile()) {
            requestInstall(pendingApkFile);
            return;
        }
        if (downloadManager == null) {
            showDownloadError(activity.getString(R.string.app_update_download_failed));
            return;
        }

        File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Falls back to internal storage when external app storage is unavailable.
        if (directory == null && activity.getFilesDir() != null) directory = activity.getFilesDir();
        if (directory == null) {
            showDownloadError(activity.getString(R.string.app_update_download_failed));
            return;
        }
        if (!directory.exists() && !directory.mkdirs()) {
            showDownloadError(activity.getString(R.string.app_update_download_failed));
            return;
        }
        // Characters outside letters, digits, dot, underscore and hyphen become hyphens, so a
        // version name "2.1 beta" yields "2.1-beta" in the file name.
        String safeVersion = release.versionName.replaceAll("[^A-Za-z0-9._-]", "-");
        File destination = new File(directory,
                "Eggy-Short-" + safeVersion + "-" + release.versionCode + ".apk");
        // An old file with the same name is removed first; if it cannot be deleted the download is
        // not started.
        if (destination.exists() && !destination.delete()) {
            showDownloadError(activity.getString(R.string.app_update_download_failed));
            return;
        }

        try {
            // Dismissal is blocked during the download; showDownloadError or
            // restoreOptionalDismiss turn it back on for optional updates.
            if (updateDialog != null) updateDialog.setCancelable(false);
            // Registered before enqueue so a fast completion broadcast is not missed.
            ensureDownloadReceiver();
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(release.downloadUrl));
            request.setTitle(activity.getString(R.string.app_update_download_title));
            request.setDescription(activity.getString(R.string.app_update_download_description,
                    release.versionName));
            request.setMimeType("application/vnd.android.package-archive");
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setDestinationUri(Uri.fromFile(destination));
            // State is updated only after enqueue succeeds, so an exception leaves
            // downloadInProgress false and the catch block only has to clear the file and report.
            downloadId = downloadManager.enqueue(request);
            pendingApkFile = destination;
            downloadInProgress = true;
            downloadCompletionHandled = false;
            setDownloadingUi(0);
            startProgressPolling();
        } catch (Exception exc) {
            pendingApkFile = null;
            showDownloadError(activity.getString(R.string.app_update_download_failed));
        }
    }

    /**
     * Registers at most once for the manager's lifetime; on API 33+ the receiver is registered as
     * not exported.
     */
    private void ensureDownloadReceiver() {
        if (receiverRegistered) return;
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(downloadReceiver, filter);
        }
        receiverRegistered = true;
    }

    /**
     * Reached from either the receiver or the poller on the main thread; the guard makes the
     * second caller return at once.
     */
    private void handleDownloadCompleted() {
        if (downloadCompletionHandled) return;
        downloadCompletionHandled = true;
        stopProgressPolling();
        downloadInProgress = false;

        // Status is re-read because a completion broadcast or a vanished row does not prove
        // success; a missing row, a non-success status or a missing file all end in the download
        // error.
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        try (Cursor cursor = downloadManager.query(query)) {
            if (cursor == null || !cursor.moveToFirst()) {
                showDownloadError(activity.getString(R.string.app_update_download_failed));
                return;
            }
            int status = cursor.getInt(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status != DownloadManager.STATUS_SUCCESSFUL || pendingApkFile == null
                    || !pendingApkFile.isFile()) {
                showDownloadError(activity.getString(R.string.app_update_download_failed));
                return;
            }
        }

        setVerifyingUi();
        // Copied into locals so the background task uses the file and release of this download
        // even if the fields change before it runs.
        File apk = pendingApkFile;
        ReleaseInfo release = pendingRelease;
        executor.execute(() -> {
            // Hashing runs on the executor to keep large files off the main thread; a null release
            // counts as a failed check.
            boolean verified = release != null && verifyDownloadedApk(apk, release);
            mainHandler.post(() -> {
                if (destroyed) return;
                if (!verified) {
                    // A file that fails verification is deleted and forgotten so the next attempt
                    // downloads it again.
                    if (apk.exists()) apk.delete();
                    pendingApkFile = null;
                    showDownloadError(activity.getString(R.string.app_update_verify_failed));
                } else {
                    requestInstall(apk);
                }
            });
        });
    }

    /**
     * Returns true only when the size matches (skipped if the server gave 0) and the hex SHA-256
     * of the file equals the expected 64-character lowercase value; a missing or malformed digest
     * always fails, and so does any read error.
     */
    private boolean verifyDownloadedApk(File file, ReleaseInfo release) {
        try {
            if (release.fileSize > 0L && file.length() != release.fileSize) return false;
            if (!release.sha256.matches("^[a-f0-9]{64}$")) return false;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            StringBuilder actual = new StringBuilder(64);
            for (byte value : digest.digest()) {
                actual.append(String.format(Locale.US, "%02x", value));
            }
            // Compares the two hex strings as ASCII bytes with MessageDigest.isEqual rather than
            // String.equals.
            return MessageDigest.isEqual(
                    actual.toString().getBytes(StandardCharsets.US_ASCII),
                    release.sha256.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * On API 26+ the app needs the per-app unknown-sources permission; without it the user is sent
     * to that settings screen and the install continues in onResume when they come back.
     */
    private void requestInstall(File file) {
        if (Build.VERSION.SDK_INT >= 26
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            waitingInstallPermission = true;
            setStatus(activity.getString(R.string.app_update_permission_hint), 0xFFEADDAA);
            try {
                Intent permission = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(permission);
            } catch (ActivityNotFoundException exc) {
                showDownloadError(activity.getString(R.string.app_update_permission_failed));
            }
            return;
        }
        launchInstaller(file);
    }

    /**
     * On API 24+ the file is shared through the FileProvider with authority package name plus
     * ".fileprovider"; older versions pass a file URI directly.
     */
    private void launchInstaller(File file) {
        try {
            Uri uri = Build.VERSION.SDK_INT >= 24
                    ? FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".fileprovider", file)
                    : Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The dialog is updated before the installer starts so the user can relaunch it with
            // the primary button if they back out of the installer.
            setStatus(activity.getString(R.string.app_update_install_hint), 0xFFE2E2DC);
            restoreOptionalDismiss();
            if (primaryButton != null) {
                primaryButton.setText(R.string.app_update_install_again);
                primaryButton.setEnabled(true);
                primaryButton.setAlpha(1f);
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) { launchInstaller(file); }
                });
            }
            activity.startActivity(intent);
        } catch (Exception exc) {
            showDownloadError(activity.getString(R.string.app_update_install_failed));
        }
    }

    /**
     * A negative progress switches the bar to indeterminate and shows the waiting text instead of
     * a percentage; both buttons are disabled while downloading.
     */
    private void setDownloadingUi(int progress) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(progress < 0);
            if (progress >= 0) progressBar.setProgress(progress);
        }
        setStatus(progress >= 0
                ? activity.getString(R.string.app_update_downloading, progress)
                : activity.getString(R.string.app_update_downloading_wait), 0xFFAAA99F);
        if (primaryButton != null) {
            primaryButton.setText(R.string.app_update_downloading_button);
            primaryButton.setEnabled(false);
            primaryButton.setAlpha(0.62f);
        }
        if (secondaryButton != null) {
            secondaryButton.setEnabled(false);
            secondaryButton.setAlpha(0.5f);
        }
    }

    private void setVerifyingUi() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        }
        setStatus(activity.getString(R.string.app_update_verifying), 0xFFAAA99F);
    }

    /**
     * Stops polling and resets the bar, then turns the primary button into retry; retry drops
     * pendingApkFile so startDownload fetches a fresh copy of pendingRelease.
     */
    private void showDownloadError(String message) {
        downloadInProgress = false;
        stopProgressPolling();
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.GONE);
        }
        setStatus(message, 0xFFFF8A9A);
        if (primaryButton != null) {
            primaryButton.setText(R.string.app_update_retry);
            primaryButton.setEnabled(true);
            primaryButton.setAlpha(1f);
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    pendingApkFile = null;
                    if (pendingRelease != null) startDownload(pendingRelease);
                }
            });
        }
        // Dismissal comes back only when a Later button exists, which is only for optional
        // updates.
        if (secondaryButton != null) {
            secondaryButton.setEnabled(true);
            secondaryButton.setAlpha(1f);
            if (updateDialog != null) updateDialog.setCancelable(true);
        }
    }

    private void setStatus(String message, int color) {
        if (statusText == null) return;
        statusText.setText(message);
        statusText.setTextColor(color);
        statusText.setVisibility(View.VISIBLE);
    }

    /**
     * Re-enables Later and back-key dismissal once no download is blocking, but never for a forced
     * update or when no release is pending.
     */
    private void restoreOptionalDismiss() {
        if (pendingRelease == null || pendingRelease.forceUpdate) return;
        if (secondaryButton != null) {
            secondaryButton.setEnabled(true);
            secondaryButton.setAlpha(1f);
            if (updateDialog != null) updateDialog.setCancelable(true);
        }
    }

    /**
     * Removing first ensures at most one polling chain runs even if startDownload is reached
     * twice.
     */
    private void startProgressPolling() {
        mainHandler.removeCallbacks(progressPoller);
        mainHandler.post(progressPoller);
    }

    private void stopProgressPolling() {
        mainHandler.removeCallbacks(progressPoller);
    }

    private TextView textView(String value, int sp, int color, int style) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans", style));
        return view;
    }

    private TextView actionButton(String value, boolean primary) {
        TextView button = textView(value, 15, primary ? 0xFF171717 : 0xFFD2D2CA, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setBackground(primary
                ? roundedBackground(0xFFF5D449, 14, 0xFFF5D449, 1)
                : roundedBackground(0xFF282828, 14, 0xFF45453D, 1));
        return button;
    }

    private GradientDrawable roundedBackground(int fill, int radiusDp, int stroke, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeDp > 0) drawable.setStroke(dp(strokeDp), stroke);
        return drawable;
    }

    private LinearLayout.LayoutParams matchWrapParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams wrapParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams weightedParams() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    /**
     * Converts dp to pixels with rounding; for example 24 dp at density 2.75 gives 66 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Immutable snapshot of the server's latest release; sha256 is already lowercased and
     * forceUpdate already includes the minimum-version rule.
     */
    private static final class ReleaseInfo {
        final int versionCode;
        final String versionName;
        final String releaseNotes;
        final String downloadUrl;
        final long fileSize;
        final String sha256;
        final boolean forceUpdate;

        ReleaseInfo(int versionCode, String versionName, String releaseNotes, String downloadUrl,
                long fileSize, String sha256, boolean forceUpdate) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.releaseNotes = releaseNotes;
            this.downloadUrl = downloadUrl;
            this.fileSize = fileSize;
            this.sha256 = sha256;
            this.forceUpdate = forceUpdate;
        }
    }
}
