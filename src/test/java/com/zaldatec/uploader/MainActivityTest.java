/*
 * Starts MainActivity through PageCalls and checks what the bridge sets up: WebView settings, the
 * loaded app URL and both registered plugins. It also checks that the back button asks the page,
 * through evaluated JavaScript, before the activity finishes.
 */
package com.zaldatec.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBringsUpBridgeWebViewAndBothPlugins() {
        MainActivity activity = PageCalls.start().get();
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge);
        WebView webView = bridge.getWebView();
        // Mixed content must be set to never allowed on the bridge's WebView.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(bridge.getAppUrl(), shadow.getLastLoadedUrl());
        // At least one reload must have happened during startup, on top of loading the app URL.
        assertTrue(shadow.getReloadInvocations() > 0);
        assertNotNull(bridge.getPlugin("PhotoAccess"));
        assertNotNull(bridge.getPlugin("TvMode"));
    }

    @Test
    public void backAsksThePageAndFinishesOnlyWhenThePageDoesNotHandleIt() {
        MainActivity activity = PageCalls.start().get();
        ShadowWebView shadow = shadowOf(activity.getBridge().getWebView());

        // Back goes to the page first, as a script call to window.handleHardwareBack() with a
        // callback.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.handleHardwareBack()"));
        // The test plays the WebView's role and answers the captured callback with the JavaScript
        // result "true", meaning the page handled back, so the activity stays open.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // The answer "false" means the page did not handle back, so the activity finishes.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
