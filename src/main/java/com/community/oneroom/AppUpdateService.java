package com.community.oneroom;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import supermovies.innovate.sulotion.BuildConfig;
import supermovies.innovate.sulotion.R;

/**
 * AppUpdateService
 *
 * Checks for app updates by hitting a JSON API, then shows an AlertDialog
 * if a newer version is available.
 *
 * The "id" parameter identifies this specific app on the server so the
 * backend knows which app's version to return.
 *
 * Usage:
 *
 *   AppUpdateService updateService = new AppUpdateService(this);
 *   updateService.checkForUpdate();
 */
public class AppUpdateService {

    // ── Config ───────────────────────────────────────────────────────
    private static final String BASE_URL =
            "https://catalog.service-host.example/public/";

    // App identifier expected by the update server.
    private static final String APP_ID = "30";

    // ── Internals ────────────────────────────────────────────────────
    final Context      context;
    private final OkHttpClient client;
    private final Handler       mainHandler;

    public AppUpdateService(Context context) {
        this.context     = context;
        this.client      = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // ─────────────────────────────────────────────────────────────────
    // PUBLIC API
    // ─────────────────────────────────────────────────────────────────

    /**
     * Fires a GET request to the update endpoint in the background.
     */
    public void checkForUpdate() {
        String url = System.getProperty("update.base.url", BASE_URL) + "api/app-update?platform=android&id=" + APP_ID;

        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Update check is non-critical; network errors are ignored
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (body == null) return;

                try {
                    JSONObject json = new JSONObject(body.string());

                    boolean available = json.optBoolean("available", false);
                    if (!available) return;

                    String latestVersion = json.optString("latest_version", "");
                    String downloadUrl   = json.optString("download_url",   "");
                    String releaseNotes  = json.optString("release_notes",  "A new version is available.");

                    // Compare with the installed version
                    if (!isNewer(latestVersion, BuildConfig.VERSION_NAME)) return;

                    showUpdateDialog(latestVersion, downloadUrl, releaseNotes);

                } catch (JSONException ignored) {}
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────
    // HELPERS
    // ─────────────────────────────────────────────────────────────────

    /**
     * Returns true if {@code latest} is non-null and a higher dotted version than {@code current}.
     */
    final boolean isNewer(String latest, String current) {
        if (latest == null) return false;
        String[] l = latest.split("\\."), c = current.split("\\.");
        for (int i = 0; i < Math.max(l.length, c.length); i++) {
            int a = versionPart(l, i), b = versionPart(c, i);
            if (a != b) return a > b;
        }
        return false;
    }

    /** The leading number of part {@code i} ("2" of "2-beta"); 0 where it has none or there is no such part. */
    private static int versionPart(String[] parts, int i) {
        return i < parts.length ? Integer.parseInt("0" + parts[i].replaceAll("\\D.*", "")) : 0;
    }

    /**
     * Shows the update dialog on the main thread.
     * If the version code is <= 5, the update is MANDATORY (blocking).
     */
    final void showUpdateDialog(String latestVersion, String downloadUrl, String releaseNotes) {
        mainHandler.post(() -> {
            if (!(context instanceof Activity) || ((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) return;
            int currentVersionCode = BuildConfig.VERSION_CODE;

            String message = "Version " + latestVersion + " is available.\n\n" + releaseNotes;
            if (currentVersionCode <= 5) {
                message += "\n\nThis update is mandatory for enhanced security and stability.";
            }

            DialogInterface.OnClickListener update = (dialog, which) -> {
                if (context != null && !((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                }
            };
            androidx.appcompat.app.AlertDialog updateDialog = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.DarkDialogTheme)
                    .setTitle(currentVersionCode <= 5 ? "Critical Update Required" : "Update Available")
                    .setMessage(message)
                    .setCancelable(currentVersionCode > 5)
                    .setPositiveButton("Update", update)
                    .setNegativeButton(currentVersionCode <= 5 ? "Exit App" : "Later", (dialog, which) -> {
                        if (currentVersionCode <= 5) {
                            ((Activity) context).finishAffinity();
                        } else {
                            dialog.dismiss();
                        }
                    })
                    .show();
            if (currentVersionCode <= 5) {
                // A mandatory update keeps blocking: "Update" opens the download without dismissing the dialog
                updateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                        v -> update.onClick(updateDialog, DialogInterface.BUTTON_POSITIVE));
            }
        });
    }
}
