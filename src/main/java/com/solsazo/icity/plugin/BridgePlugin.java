package com.solsazo.icity.plugin;

import android.content.Intent;

import com.solsazo.icity.context.ICityApp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Hands the page's calls (actions h2a, h2anr, a2hse2ac; arguments [code, content]) on to
 * BridgeActivity as local broadcasts. An h2a call keeps its callback open for the a2h reply.
 */
public class BridgePlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (!"h2a".equals(action) && !"h2anr".equals(action) && !"a2hse2ac".equals(action)) {
            return false;
        }
        Intent intent = new Intent(action);
        intent.putExtra("code", args.getInt(0));
        if (!args.isNull(1)) {
            intent.putExtra("content", args.getString(1));
        }
        if ("h2a".equals(action)) {
            intent.putExtra("callbackId", callbackContext.getCallbackId());
            PluginResult pending = new PluginResult(PluginResult.Status.NO_RESULT);
            pending.setKeepCallback(true);
            callbackContext.sendPluginResult(pending);
        } else {
            callbackContext.success();
        }
        ICityApp.getInstance().sendLocalBroadcast(intent);
        return true;
    }
}
