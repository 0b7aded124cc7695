package com.zaldatec.uploader;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TvMode")
public class TvModePlugin extends Plugin {
    /**
     * Whether this app is running on an Android TV device, based on two
     * signals: the UI mode (UI_MODE_TYPE_TELEVISION) and the leanback system
     * feature (PackageManager.FEATURE_LEANBACK). Both are reported to JS.
     */
    @PluginMethod
    public void isTelevision(PluginCall call) {
        Context context = getContext();
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        boolean uiModeTelevision = uiModeManager != null
            && uiModeManager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        boolean leanbackFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);

        JSObject out = new JSObject();
        out.put("isTelevision", uiModeTelevision);
        out.put("hasLeanbackFeature", leanbackFeature);
        call.resolve(out);
    }
}
