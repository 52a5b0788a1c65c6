package supermovies.innovate.sulotion;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.community.oneroom.AppUpdateService;
import com.community.oneroom.LicenseService;
import com.transsion.tvui.fragment.LiveTvChromeClient;
import com.transsion.tvui.fragment.LiveTvWebViewClient;

/**
 * Launcher: the live TV WebView with its two bridges, the update check and the licence check.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new LiveTvWebViewClient(this));
        webView.setWebChromeClient(new LiveTvChromeClient(this));

        new AppUpdateService(this).checkForUpdate();

        new LicenseService(this).checkLicenseStatus(new LicenseService.ValidationCallback() {
            @Override
            public void onSuccess(boolean isActive, String message) {
                if (isActive) return;
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
