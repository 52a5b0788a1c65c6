package supermovies.innovate.sulotion;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import stubs.ServiceHost;

/** Starts the stand-in from stubs/ and points the app's services at it, as the README's run does. */
final class StandIn {

    static HttpServer start(Path releases) throws IOException {
        HttpServer server = ServiceHost.start(0, releases);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/public/";
        System.setProperty("update.base.url", url);
        System.setProperty("license.base.url", url);
        return server;
    }

    /** Runs what the main looper has until the condition holds; false when the time is up first. */
    static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }
}
