package com.zaldatec.uploader;

import android.os.Bundle;
import android.webkit.WebSettings;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (getBridge() == null || getBridge().getWebView() == null) {
                fallThrough();
                return;
            }
            // Ask the web layer first; it returns true only when it handled the
            // Back press itself -- otherwise the system back behavior runs.
            getBridge().getWebView().evaluateJavascript(
                "(function(){ return !!(window.handleHardwareBack && window.handleHardwareBack()); })()",
                result -> {
                    if (!"true".equals(result)) {
                        fallThrough();
                    }
                }
            );
        }

        /** Temporarily disable this callback and re-dispatch so the system back behavior runs. */
        private void fallThrough() {
            setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
            setEnabled(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PhotoAccessPlugin.class);
        registerPlugin(TvModePlugin.class);
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        // Block mixed content, then reload the web view.
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().getSettings()
                .setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            getBridge().getWebView().reload();
        }
    }
}
