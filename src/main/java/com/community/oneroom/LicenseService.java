package com.community.oneroom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LicenseService
 *   - Persists device UUID and license data using SharedPreferences
 *   - Copies license data saved by the Flutter app, if present
 *   - Validates the license code against the backend API
 *   - Checks expiry dates
 */
public class LicenseService {

    private static final String TAG = "LicenseService";

    // ── Keys ────────────────────────────────────────────────────────────────
    private static final String KEY_LICENSE      = "app_license_code";
    private static final String KEY_EXPIRY       = "app_license_expiry";
    private static final String KEY_CLIENT_NAME  = "app_client_name";
    private static final String KEY_DEVICE_ID    = "app_device_uuid";
    private static final String KEY_MIGRATED     = "app_flutter_migrated";

    // PREF_NAME "license_prefs" maps to → /data/data/<pkg>/shared_prefs/license_prefs.xml
    private static final String PREF_NAME = "license_prefs";

    // ── API ─────────────────────────────────────────────────────────────────
    private static final String BASE_URL = "https://service-host.example/public/";

    // ── Status values that mean "invalid"
    private static final Set<String> INVALID_STATUSES = new HashSet<>(Arrays.asList(
            "expired", "expire", "suspended", "revoked", "revoke",
            "deleted", "delete", "inactive", "disabled", "invalid"));

    private final Context context;
    private final SharedPreferences prefs;
    private OkHttpClient client;
    private final Handler mainHandler;

    // ── Callback interface ───────────────────────────────────────────────────
    public interface ValidationCallback {
        void onSuccess(boolean isActive, String message);
        void onError(String error);
    }

    public LicenseService(Context context) {
        this.context     = context.getApplicationContext();
        this.prefs       = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // ── ONE-TIME MIGRATION ────────────────────────────────────────────
        // If the Flutter app saved a license but the native keys are not yet
        // populated, copy the existing values so the user is NOT asked to re-activate.
        migrateFromFlutter();

        this.client      = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PUBLIC API
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Returns (or creates) a stable device ID:
     *   1. SharedPreferences → KEY_DEVICE_ID
     *   2. External storage backup  (.mbox_persist)
     *   3. Android ID via Settings.Secure
     *   4. Generate DB-<timestamp>-<random> format
     */
    public String getDeviceId() {
        // Already saved?
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id != null) return id;

        // Try external backup location
        id = restoreFromExternal();
        if (id != null) {
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
            return id;
        }

        // Android ID
        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            prefs.edit().putString(KEY_DEVICE_ID, androidId).apply();
            backupToExternal(androidId);
            return androidId;
        }

        // Fallback: DB-<timestamp>-<random 1000-9999>
        String generated = "DB-" + System.currentTimeMillis() + "-" + (1000 + (int)(Math.random() * 9000));
        prefs.edit().putString(KEY_DEVICE_ID, generated).apply();
        return generated;
    }

    /**
     * Returns true if a license is stored AND has not expired.
     */
    public boolean isLicensed() {
        String code = prefs.getString(KEY_LICENSE, null);
        if (code == null) return false;

        String expiry = prefs.getString(KEY_EXPIRY, "Never");
        Log.e(TAG, "Local license expiry: " + expiry);
        
        // Treat "Never" or empty as free/unlimited (active)
        if ("Never".equalsIgnoreCase(expiry) || expiry.isEmpty()) {
            return true;
        }

        if (isExpired(expiry)) {
            Log.e(TAG, "Local license expired for value: " + expiry);
            removeLicense();
            return false;
        }
        return true;
    }

    /** Returns stored expiry date string, e.g. "2026-12-31" or "Never". */
    public String getExpiryDate() {
        return prefs.getString(KEY_EXPIRY, "Never");
    }

    /** Returns the client/owner name stored with the license. */
    public String getClientName() {
        return prefs.getString(KEY_CLIENT_NAME, "User");
    }

    /**
     * Checks the stored license with the backend.
     *
     * @param callback  onSuccess(active, message) or onError(error)
     */
    public void checkLicenseStatus(ValidationCallback callback) {
        String storedCode = prefs.getString(KEY_LICENSE, null);
        if (storedCode == null) {
            if (callback != null) callback.onSuccess(false, "No license found");
            return;
        }
        validateLicense(storedCode, callback);
    }

    /**
     * Validates a license code against the backend.
     * On HTTP 2xx + success=true  → calls callback.onSuccess(true, ...)
     * On HTTP 2xx + success=false → calls callback.onSuccess(false, message)
     * On other HTTP status        → calls callback.onSuccess(false, message)
     * On network error            → calls callback.onError(error)
     */
    public void validateLicense(final String key, final ValidationCallback callback) {
        String deviceId = getDeviceId();

        String userAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

        Request request = new Request.Builder()
                .url(System.getProperty("license.base.url", BASE_URL) + "api/v1/validate")
                .header("Accept", "application/json")
                .header("User-Agent", userAgent)
                .post(new FormBody.Builder()
                        .add("key",         key)
                        .add("package_name","supermovies.innovate.sulotion")
                        .add("device_id",   deviceId)
                        .add("device_name", "Android Device")
                        .add("device_type", "mobile")
                        .add("os",          "android")
                        .build())
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> callback.onError("Network error: " + e.getMessage()));
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (body == null) {
                    mainHandler.post(() -> callback.onError("Empty response from server"));
                    return;
                }
                try {
                    String bodyStr = body.string();
                    Log.e(TAG, "Server response: " + bodyStr);
                    
                    boolean isHttpSuccess = response.isSuccessful(); // 200-299
                    JSONObject json = new JSONObject(bodyStr);
                    boolean success = json.optBoolean("success", false);

                    if (isHttpSuccess) {
                        if (success) {
                            // success=true — also check the license status field
                            JSONObject licenseData = json.optJSONObject("license");
                            String serverStatus = "";
                            if (licenseData != null) {
                                serverStatus = licenseData.optString("status", "").toLowerCase();
                                Log.e(TAG, "License status from server: " + serverStatus);
                            }

                            // If status is an invalid one, remove license
                            if (INVALID_STATUSES.contains(serverStatus)) {
                                removeLicense();
                                final String fStatus = serverStatus;
                                mainHandler.post(() -> callback.onSuccess(false, "License is " + fStatus));
                                return;
                            }

                            if (licenseData != null) {
                                String expiry     = licenseData.optString("expires_at_iso",
                                        licenseData.optString("expires_at",
                                        licenseData.optString("expiry_date", "Never")));
                                String clientName = licenseData.optString("name",
                                        licenseData.optString("client_name", "User"));
                                saveLicense(key, expiry, clientName);
                                mainHandler.post(() -> callback.onSuccess(true, "License activated"));
                            } else {
                                // No license data returned — remove stale/invalid license
                                removeLicense();
                                mainHandler.post(() -> callback.onSuccess(false, "Invalid server response"));
                            }
                        } else {
                            // success=false — server says license invalid
                            final String msg = json.optString("message", "Invalid license code");
                            removeLicense();
                            mainHandler.post(() -> callback.onSuccess(false, msg));
                        }
                    } else {
                        // Non-2xx — server rejected this license
                        removeLicense();
                        final String msg = json.optString("message", "License revoked or server error (" + response.code() + ")");
                        mainHandler.post(() -> callback.onSuccess(false, msg));
                    }
                } catch (JSONException e) {
                    mainHandler.post(() -> callback.onError("Response parsing error"));
                }
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PRIVATE HELPERS
    // ─────────────────────────────────────────────────────────────────────────

    private void saveLicense(String code, String expiry, String clientName) {
        prefs.edit()
             .putString(KEY_LICENSE,     code)
             .putString(KEY_EXPIRY,      expiry)
             .putString(KEY_CLIENT_NAME, clientName)
             .apply();
    }

    public void removeLicense() {
        prefs.edit()
             .remove(KEY_LICENSE)
             .remove(KEY_EXPIRY)
             .remove(KEY_CLIENT_NAME)
             .apply();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // EXTERNAL STORAGE BACKUP
    // Stores the device ID in Android/data/.mbox_persist on external storage.
    // ─────────────────────────────────────────────────────────────────────────

    private void backupToExternal(String id) {
        try {
            File extDir = context.getExternalFilesDir(null);
            if (extDir == null) return;
            File root = extDir.getParentFile();             // .../files → Android/data/<pkg>
            if (root == null) return;
            root = root.getParentFile();                    // Android/data/<pkg> → Android/data
            if (root == null) return;
            File persist = new File(root, ".mbox_persist");  // Android/data/.mbox_persist
            FileOutputStream fos = new FileOutputStream(persist);
            fos.write(id.getBytes());
            fos.close();
        } catch (Exception ignored) {
            // External storage not available — silently ignore
        }
    }

    private boolean isExpired(String expiryStr) {
        if (expiryStr == null) return false;
        
        // "Never" or empty is active
        if ("Never".equalsIgnoreCase(expiryStr) || expiryStr.isEmpty()) {
            return false;
        }

        // Early return for known invalid status strings
        if (INVALID_STATUSES.contains(expiryStr.toLowerCase())) {
            return true;
        }

        if (expiryStr.length() < 10) return false; // Not enough for YYYY-MM-DD
        try {
            // Only parse the first 10 characters (yyyy-MM-dd)
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            sdf.setLenient(false);
            
            Date expiryDate = sdf.parse(expiryStr.substring(0, 10));
            Date todayDate = sdf.parse(sdf.format(new Date()));
            
            if (expiryDate == null || todayDate == null) return false;

            // Expired only if the expiry day is before today
            return expiryDate.before(todayDate);
        } catch (Exception e) {
            Log.e(TAG, "Could not parse expiry date: " + expiryStr);
            return false;
        }
    }

    /**
     * If no license is stored yet but the Flutter app saved one in
     * FlutterSharedPreferences, copy the data so the user stays logged in.
     */
    private void migrateFromFlutter() {
        // If a license is already stored, or the Flutter one was copied before, nothing to do
        if (prefs.getString(KEY_LICENSE, null) != null || prefs.getBoolean(KEY_MIGRATED, false)) return;

        try {
            SharedPreferences flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

            String code = flutterPrefs.getString("flutter.app_license_code", null);
            if (code != null) {
                String expiry = flutterPrefs.getString("flutter.app_license_expiry", null);
                String name = flutterPrefs.getString("flutter.app_client_name", null);
                String uuid = flutterPrefs.getString("flutter.app_device_uuid", null);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY_LICENSE, code);
                editor.putBoolean(KEY_MIGRATED, true);
                if (expiry != null) editor.putString(KEY_EXPIRY, expiry);
                if (name != null) editor.putString(KEY_CLIENT_NAME, name);
                if (uuid != null) editor.putString(KEY_DEVICE_ID, uuid);
                editor.apply();
            }
        } catch (Exception ignored) {
            // Not critical
        }
    }

    private String restoreFromExternal() {
        try {
            File extDir = context.getExternalFilesDir(null);
            if (extDir == null) return null;
            File root = extDir.getParentFile();
            if (root == null) return null;
            root = root.getParentFile();
            if (root == null) return null;
            File persist = new File(root, ".mbox_persist");
            if (!persist.exists()) return null;
            FileInputStream fis = new FileInputStream(persist);
            byte[] data = new byte[(int) persist.length()];
            fis.read(data);
            fis.close();
            return new String(data);
        } catch (Exception ignored) {
            return null;
        }
    }
}
