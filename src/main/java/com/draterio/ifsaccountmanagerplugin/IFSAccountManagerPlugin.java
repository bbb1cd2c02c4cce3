/*
 * Passes Cordova calls to native code by action name. Only "getAccountData" is handled: it builds
 * a task, gives it the WebView's context and the callback, and runs it.
 */
package com.draterio.ifsaccountmanagerplugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class IFSAccountManagerPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if ("getAccountData".equals(action)) {
            getAccountData task = new getAccountData();
            task.setContext(webView.getContext());
            task.setCallBackContext(callbackContext);
            task.execute();
            return true;
        }
        // Returning false makes Cordova answer the caller with INVALID_ACTION, as the plugin test
        // checks.
        return false;
    }
}
