package supermovies.innovate.sulotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.community.oneroom.AppUpdateService;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private static final String DOWNLOAD = "https://downloads.example.com/livetv-2.0.apk";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Path releases;
    private HttpServer standIn;

    @Before
    public void startStandIn() throws Exception {
        releases = folder.newFile("releases.tsv").toPath();
        standIn = StandIn.start(releases);
    }

    @After
    public void stopStandIn() {
        standIn.stop(0);
    }

    @Test
    public void mandatoryDialogStaysAfterUpdateOpensTheDownloadAndExitAppFinishes() throws Exception {
        list("2.0");
        Activity host = startCheck();

        AlertDialog dialog = awaitDialog();
        assertEquals("Critical Update Required",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Version 2.0 is available.\n\nA new programme guide."));
        assertTrue(message, message.endsWith("This update is mandatory for enhanced security and stability."));
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(DOWNLOAD, view.getDataString());
        assertTrue(dialog.isShowing());
        assertFalse(host.isFinishing());

        assertEquals("Exit App", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
    }

    @Test
    public void noDialogForTheLauncherStoppedByTheLicenceOrADestroyedActivity() throws Exception {
        list("2.0");
        Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<Activity> gone = Robolectric.buildActivity(Activity.class).setup();
        new AppUpdateService(gone.get()).checkForUpdate();
        gone.pause().stop().destroy();
        assertNoDialog();
    }

    @Test
    public void noDialogForTheSameVersionNoReleaseOrNoServer() throws Exception {
        list("1.0");
        startCheck();
        assertNoDialog();
        Files.writeString(releases, "android\t31\t2.0\t" + DOWNLOAD + "\tAnother app.\n");
        startCheck();
        assertNoDialog();
        standIn.stop(0);
        startCheck();
        assertNoDialog();
    }

    private void list(String version) throws Exception {
        Files.writeString(releases, "android\t30\t" + version + "\t" + DOWNLOAD + "\tA new programme guide.\n");
    }

    private static AlertDialog awaitDialog() throws Exception {
        assertTrue("no update dialog", StandIn.await(() -> ShadowDialog.getLatestDialog() != null, 5000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Activity startCheck() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new AppUpdateService(host).checkForUpdate();
        return host;
    }

    private static void assertNoDialog() throws Exception {
        StandIn.await(() -> false, 1000);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
