package supermovies.innovate.sulotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.transsion.tvui.fragment.LiveTvChromeClient;
import com.transsion.tvui.fragment.LiveTvWebViewClient;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static HttpServer standIn;

    private MainActivity activity;
    private WebView webView;

    @BeforeClass
    public static void startStandIn() throws IOException {
        standIn = StandIn.start(Path.of("stubs/releases.tsv"));
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop(0);
    }

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    @Test
    public void startsWithBothBridgesAndStopsWithoutLicence() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof LiveTvWebViewClient);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof LiveTvChromeClient);
        assertEquals("No license found", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webBridgeTogglesFullscreenFocusesNavAndReplacesAGoneRenderer() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "app://fullscreen?state=true"));
        assertBars(View.GONE);
        assertTrue(client.shouldOverrideUrlLoading(webView, "app://fullscreen?state=false"));
        assertBars(View.VISIBLE);

        webView.requestFocus();
        assertTrue(client.shouldOverrideUrlLoading(webView, "app://nav_up"));
        assertTrue(activity.findViewById(R.id.topNavBar).isFocused());

        assertFalse(client.shouldOverrideUrlLoading(webView, "https://tv.example.com/live"));
        webView.loadUrl("https://tv.example.com/live");
        assertTrue(client.onRenderProcessGone(webView, null));
        assertTrue(shadowOf(webView).wasDestroyCalled());
        WebView fresh = activity.findViewById(R.id.webView);
        assertNotSame(webView, fresh);
        assertEquals(0, ((ViewGroup) fresh.getParent()).indexOfChild(fresh));
        assertTrue(fresh.getSettings().getJavaScriptEnabled());
        assertSame(client, shadowOf(fresh).getWebViewClient());
        assertSame(shadowOf(webView).getWebChromeClient(), shadowOf(fresh).getWebChromeClient());
        assertEquals("https://tv.example.com/live", shadowOf(fresh).getLastLoadedUrl());
    }

    @Test
    public void consoleBridgeTogglesFullscreenAndFocusesNav() {
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        assertTrue(client.onConsoleMessage(message("APP_CMD:fullscreen:true")));
        assertBars(View.GONE);
        assertTrue(client.onConsoleMessage(message("APP_CMD:fullscreen:false")));
        assertBars(View.VISIBLE);

        webView.requestFocus();
        assertTrue(client.onConsoleMessage(message("APP_CMD:nav_up")));
        assertTrue(activity.findViewById(R.id.topNavBar).isFocused());

        assertFalse(client.onConsoleMessage(message("APP_CMD:volume:up")));
        assertFalse(client.onConsoleMessage(message("player ready")));
        assertBars(View.VISIBLE);
    }

    private void assertBars(int visibility) {
        for (int id : new int[] {R.id.topNavBar, R.id.topNavScrim, R.id.divider}) {
            assertEquals(visibility, activity.findViewById(id).getVisibility());
        }
    }

    private static ConsoleMessage message(String text) {
        return new ConsoleMessage(text, "live.js", 1, ConsoleMessage.MessageLevel.LOG);
    }
}
