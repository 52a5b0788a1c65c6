package com.transsion.tvui.fragment;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import supermovies.innovate.sulotion.R;

/**
 * Custom WebViewClient
 *
 * This client's only job is to:
 *   1. Handle render crashes (replace the WebView and load its page again)
 *   2. Intercept app:// navigation commands bridging JS → Native
 */
public class LiveTvWebViewClient extends WebViewClient {

    private Activity mActivity;

    public LiveTvWebViewClient(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Recover from WebView renderer crashes: a WebView whose renderer is gone can't be used again,
     * so destroy it and load its page in a new one, with the same settings and clients, in its place.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Log.e("LiveTvWebViewClient", "Render process gone - replacing the WebView");
        WebView fresh = new WebView(view.getContext());
        fresh.setId(view.getId());
        fresh.getSettings().setJavaScriptEnabled(view.getSettings().getJavaScriptEnabled());
        fresh.setWebViewClient(this);
        fresh.setWebChromeClient(view.getWebChromeClient());
        String url = view.getUrl();
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        parent.removeView(view);
        view.destroy();
        parent.addView(fresh, index, view.getLayoutParams());
        if (url != null) fresh.loadUrl(url);
        return true;
    }

    /**
     * Intercept custom app:// navigation schemes sent by the web JS layer.
     * All other URLs return false and are handled by the WebView normally.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("app://fullscreen")) {
            boolean hideNavBar = url.contains("state=true");
            if (mActivity == null) return true;

            View navBar = mActivity.findViewById(R.id.topNavBar);
            if (navBar != null) {
                navBar.setVisibility(hideNavBar ? View.GONE : View.VISIBLE);
            }
            View navScrim = mActivity.findViewById(R.id.topNavScrim);
            if (navScrim != null) {
                navScrim.setVisibility(hideNavBar ? View.GONE : View.VISIBLE);
            }
            View divider = mActivity.findViewById(R.id.divider);
            if (divider != null) {
                divider.setVisibility(hideNavBar ? View.GONE : View.VISIBLE);
            }
            return true;
        } else if (url.startsWith("app://nav_up")) {
            // Focus the top navigation bar when the user reaches the top of the player
            if (mActivity == null) return true;
            View navBar = mActivity.findViewById(R.id.topNavBar);
            if (navBar != null) {
                view.clearFocus();
                navBar.requestFocus();
            }
            return true;
        }
        return false;
    }
}
