/*
 * Lets page JavaScript drive the hosting activity's chrome through console messages that start
 * with APP_CMD:. A fullscreen command hides or shows the top navigation bar, its scrim and the
 * divider together, and nav_up moves focus to the navigation bar. Handled commands return true;
 * any other message goes to the default handler.
 */
package com.transsion.tvui.fragment;

import android.app.Activity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import supermovies.innovate.sulotion.R;

public class LiveTvChromeClient extends WebChromeClient {

    private Activity mActivity;

    public LiveTvChromeClient(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String msg = consoleMessage.message();

        // Only exact matches count, so "APP_CMD:fullscreen:TRUE" reaches the else branch and is
        // passed on unhandled.
        if (msg.startsWith("APP_CMD:")) {
            boolean hideNavBar = false;
            if (msg.equals("APP_CMD:fullscreen:true")) {
                hideNavBar = true;
            } else if (msg.equals("APP_CMD:fullscreen:false")) {
                hideNavBar = false;
            } else if (msg.equals("APP_CMD:nav_up")) {
                // Focus the top navigation bar when the user reaches the top of the player
                if (mActivity != null) {
                    View navBar = mActivity.findViewById(R.id.topNavBar);
                    if (navBar != null) {
                        navBar.requestFocus();
                    }
                }
                // Returns before the visibility step, so nav_up never changes what is shown.
                return true;
            } else {
                return super.onConsoleMessage(consoleMessage);
            }

            if (mActivity != null) {
                // All three views take the same value, so fullscreen:true gives GONE for each; a
                // view missing from the layout is skipped.
                int visibility = hideNavBar ? View.GONE : View.VISIBLE;
                
                View navBar = mActivity.findViewById(R.id.topNavBar);
                if (navBar != null) {
                    navBar.setVisibility(visibility);
                }
                View navScrim = mActivity.findViewById(R.id.topNavScrim);
                if (navScrim != null) {
                    navScrim.setVisibility(visibility);
                }
                View divider = mActivity.findViewById(R.id.divider);
                if (divider != null) {
                    divider.setVisibility(visibility);
                }
            }
            return true;
        }

        return super.onConsoleMessage(consoleMessage);
    }
}
