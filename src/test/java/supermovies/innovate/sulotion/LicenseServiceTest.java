package supermovies.innovate.sulotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.community.oneroom.LicenseService;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void flutterLicenceIsCopiedOnceAndRefusedByTheStandIn() throws Exception {
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.app_license_code", "LTV-1234")
                .putString("flutter.app_license_expiry", "2099-12-31")
                .putString("flutter.app_device_uuid", "flutter-device-7")
                .commit();
        HttpServer standIn = StandIn.start(Path.of("stubs/releases.tsv"));
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(StandIn.await(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
            assertEquals("License key LTV-1234 is not valid for supermovies.innovate.sulotion on device "
                    + "flutter-device-7 (Android Device, mobile, android)", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        } finally {
            standIn.stop(0);
        }
        assertFalse(new LicenseService(context).isLicensed());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("No license found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusalsRemoveTheStoredLicence() throws Exception {
        assertRefused(new MockResponse().setBody("{\"success\":false,\"message\":\"Key blocked\"}"), "Key blocked");
        assertRefused(new MockResponse().setResponseCode(403).setBody("{\"message\":\"Device limit reached\"}"),
                "Device limit reached");
        assertRefused(new MockResponse().setResponseCode(500).setBody("{}"), "License revoked or server error (500)");
        assertRefused(new MockResponse().setBody("{\"success\":true,\"license\":{\"status\":\"Revoked\"}}"),
                "License is revoked");
        assertRefused(new MockResponse().setBody("{\"success\":true}"), "Invalid server response");
    }

    @Test
    public void unreadableAnswersAndNoServerAreErrors() throws Exception {
        Result result = validate(new MockResponse().setBody("<html>maintenance</html>"));
        assertEquals("Response parsing error", result.error);

        MockWebServer server = new MockWebServer();
        server.start();
        server.shutdown();
        System.setProperty("license.base.url", server.url("/public/").toString());
        Result offline = new Result();
        new LicenseService(context).validateLicense("LTV-1234", offline);
        assertTrue(StandIn.await(() -> offline.error != null, 5000));
        assertTrue(offline.error, offline.error.startsWith("Network error: "));
    }

    @Test
    public void deviceIdIsTheAndroidIdBackedUpAndRestored() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        LicenseService service = new LicenseService(context);
        assertEquals("a1b2c3", service.getDeviceId());
        assertEquals("a1b2c3", new LicenseService(context).getDeviceId());

        prefs().edit().clear().commit();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "changed");
        assertEquals("a1b2c3", new LicenseService(context).getDeviceId());
    }

    @Test
    public void deviceIdIsGeneratedWithoutAndroidId() {
        String id = new LicenseService(context).getDeviceId();
        assertTrue(id, id.matches("DB-\\d{13}-\\d{4}"));
        assertEquals(id, new LicenseService(context).getDeviceId());
    }

    @Test
    public void storedValuesDefaultAndAPassedExpiryRemovesTheLicence() {
        LicenseService service = new LicenseService(context);
        assertFalse(service.isLicensed());
        assertEquals("Never", service.getExpiryDate());
        assertEquals("User", service.getClientName());

        prefs().edit().putString("app_license_code", "LTV-1234").putString("app_license_expiry", "2020-01-31")
                .putString("app_client_name", "Ana").commit();
        assertFalse(service.isLicensed());
        assertEquals("Never", service.getExpiryDate());
        assertEquals("User", service.getClientName());
    }

    private void assertRefused(MockResponse response, String message) throws Exception {
        Result result = validate(response);
        assertEquals(Boolean.FALSE, result.active);
        assertEquals(message, result.message);
        assertFalse(new LicenseService(context).isLicensed());
    }

    /** Stores a licence, then validates it against one answer of a test server. */
    private Result validate(MockResponse response) throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(response);
            System.setProperty("license.base.url", server.url("/public/").toString());
            prefs().edit().putString("app_license_code", "LTV-1234").commit();
            Result result = new Result();
            new LicenseService(context).validateLicense("LTV-1234", result);
            assertTrue(StandIn.await(() -> result.active != null || result.error != null, 5000));
            return result;
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("license_prefs", Context.MODE_PRIVATE);
    }

    private static final class Result implements LicenseService.ValidationCallback {
        volatile Boolean active;
        volatile String message;
        volatile String error;

        @Override
        public void onSuccess(boolean isActive, String message) {
            this.message = message;
            this.active = isActive;
        }

        @Override
        public void onError(String error) {
            this.error = error;
        }
    }
}
