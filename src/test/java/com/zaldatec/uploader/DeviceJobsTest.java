/*
 * Runs the PhotoAccess and TvMode plugin methods through the bridge with PageCalls, changes the
 * Robolectric shadows of the system (UI mode, system features, activities that resolve, granted
 * permissions) and checks the JSON answer each call gives. JUnit builds a new instance for each
 * test method, so the field initialisers run again and every test gets its own freshly started
 * activity.
 */
package com.zaldatec.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 3 to 7: TV detection, external links and the media permission, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * The request test asserts that exactly these three were asked for, so adding or removing one
     * from the plugin's request breaks it.
     */
    private static final String[] MEDIA_PERMISSIONS = {
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION
    };

    /**
     * The activity runs in this same application, so shadow changes made on it are what the plugin
     * sees on its next call.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * PageCalls.start() idles the main looper after setup, so the bridge is loaded and ready for
     * plugin calls by the time a test starts.
     */
    private final MainActivity activity = PageCalls.start().get();

    /**
     * Returns the whole answer envelope, with success, data and error, so tests can check failures
     * as well as data.
     */
    private JSONObject call(String method, String url) throws Exception {
        return PageCalls.call(activity, "PhotoAccess", method, new JSONObject().put("url", url));
    }

    private boolean available(String url) throws Exception {
        return call("canOpenExternal", url).getJSONObject("data").getBoolean("available");
    }

    @Test
    public void isTelevisionReportsUiModeAndLeanbackFeature() throws Exception {
        // With Robolectric's defaults (normal UI mode, no leanback feature) both flags come back
        // false.
        JSONObject phone = PageCalls.call(activity, "TvMode", "isTelevision").getJSONObject("data");
        assertFalse(phone.getBoolean("isTelevision") || phone.getBoolean("hasLeanbackFeature"));

        UiModeManager uiMode = (UiModeManager) application.getSystemService(Context.UI_MODE_SERVICE);
        // Both sources are switched on together and the check needs both flags true, so this test
        // does not show which source drives isTelevision.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        JSONObject tv = PageCalls.call(activity, "TvMode", "isTelevision").getJSONObject("data");
        assertTrue(tv.getBoolean("isTelevision") && tv.getBoolean("hasLeanbackFeature"));
    }

    @Test
    public void canOpenExternalNeedsAnHttpLinkAndABrowser() throws Exception {
        // No activity can handle a browsable VIEW intent yet, so even an https link reports
        // unavailable.
        assertFalse(available("https://example.org/x"));
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        // The activity and its filter (VIEW, BROWSABLE, https) are both needed before the package
        // manager resolves an https link to this browser.
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(browser, filter);
        assertTrue(available("https://example.org/x"));
        // The filter matches only https, so these two false answers hold whether the plugin
        // rejects the scheme itself or finds no app to resolve it.
        assertFalse(available("javascript:alert(1)"));
        assertFalse(available("file:///sdcard/a.jpg"));
    }

    @Test
    public void openExternalStartsABrowsableViewIntent() throws Exception {
        // No browser is registered here, but the shadow application does not check started
        // activities by default, so the start succeeds. The port is kept to show the link is
        // passed on unchanged.
        assertTrue(call("openExternal", "http://example.org:8080/").getBoolean("success"));
        // Takes the intent recorded by startActivity off the shadow's queue.
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("http://example.org:8080/", started.getDataString());
    }

    @Test
    public void openExternalRejectsOtherSchemesAndLinksNoAppCanOpen() throws Exception {
        assertFalse(call("openExternal", "javascript:alert(1)").getBoolean("success"));
        // Null shows that the rejected link started nothing at all.
        assertNull(shadowOf(application).getNextStartedActivity());
        // From here startActivity throws ActivityNotFoundException when nothing resolves the
        // intent. With no browser registered, the https link now fails with the message checked
        // below.
        shadowOf(application).checkActivities(true);
        JSONObject none = call("openExternal", "https://example.org/");
        assertEquals("No app on this device can open it", none.getJSONObject("error").getString("message"));
    }

    @Test
    public void checkMediaPermissionFollowsTheMediaPermissions() throws Exception {
        // No permission is granted by default, so granted is false.
        assertFalse(PageCalls.call(activity, "PhotoAccess", "checkMediaPermission").getJSONObject("data").getBoolean("granted"));
        // All three are granted at once, so this test does not show whether fewer would be enough.
        shadowOf(application).grantPermissions(MEDIA_PERMISSIONS);
        assertTrue(PageCalls.call(activity, "PhotoAccess", "checkMediaPermission").getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void requestMediaPermissionAsksForTheMediaPermissionsAndResolvesTheAnswer() throws Exception {
        // Uses send, not call, because the answer only comes after the permission result. Calling
        // call here would wait until answer gives up after 20 seconds.
        String callbackId = PageCalls.send(activity, "PhotoAccess", "requestMediaPermission", new JSONObject());
        ShadowActivity shadow = shadowOf(activity);
        // Idles the main looper and sleeps 5 ms per try, for up to 10 seconds, until the plugin's
        // permission request shows up on the activity. If the time runs out, request stays null
        // and the next lines throw.
        for (long end = System.currentTimeMillis() + 10000; shadow.getLastRequestedPermission() == null
            && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        List<String> asked = Arrays.asList(request.requestedPermissions);
        assertTrue(asked.size() == 3 && asked.containsAll(Arrays.asList(MEDIA_PERMISSIONS)));
        shadowOf(application).grantPermissions(MEDIA_PERMISSIONS);
        // new int[3] is all zeros, which is PERMISSION_GRANTED. The grants made just before mean a
        // fresh permission check also sees them granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        // Polls until the bridge answers the callbackId returned by send.
        assertTrue(PageCalls.answer(activity, callbackId).getJSONObject("data").getBoolean("granted"));
    }
}
