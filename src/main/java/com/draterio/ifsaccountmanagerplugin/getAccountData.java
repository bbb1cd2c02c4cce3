/*
 * Reads the accounts of one Android account type on a background thread and hands them to a
 * Cordova callback as a JSON array string. doInBackground first checks that a given package is
 * installed, then builds one object per account, including an auth token fetched without notifying
 * on failure. It returns the array, an empty string when there are no accounts, an exception's
 * text, or a marker string. setContext and setCallBackContext must be called before the task is
 * executed.
 */
package com.draterio.ifsaccountmanagerplugin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.draterio.appframework.accounts.IFSAccount;
import com.draterio.appframework.accounts.IFSAccountManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

final class getAccountData extends AsyncTask<String, Void, String> {

    private Context mContext;
    private CallbackContext mcallbackContext;
    private Exception mError;

    public void setContext(Context context) {
        mContext = context;
    }

    public void setCallBackContext(CallbackContext cbc) {
        mcallbackContext = cbc;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        String response = "";

        // When the package is absent, the marker string is returned and onPostExecute reports it
        // as an error.
        if (isAppInstalled(mContext, "com.draterio.accountmanager")) {

            try {
                IFSAccountManager ifsAM = IFSAccountManager.get(mContext);
                IFSAccount[] accounts = ifsAM.getAccounts();

                if (accounts.length != 0) {
                    String rtnString = "[";
                    for (IFSAccount account : accounts) {
                        rtnString += "{";

                        rtnString += "\"userName\":" + JSONObject.quote(account.getUserName());
                        rtnString += ",\"name\":" + JSONObject.quote(account.getName());
                        rtnString += ",\"default\":" + account.isDefault();
                        rtnString += ",\"systemId\":" + JSONObject.quote(account.getSystemID());
                        rtnString += ",\"cloudAddress\":" + JSONObject.quote(account.getCloudAddress());
                        rtnString += ",\"uniqueId\":" + JSONObject.quote(account.getUniqueId());
                        // This is a blocking token request, one reason the loop runs off the main
                        // thread; authenticator, cancel or IO failures are logged and give a null
                        // token.
                        rtnString += ",\"authTokenb64\":" + JSONObject.quote(account.getAuthToken(false));

                        rtnString += "}";
                        rtnString += ",";
                    }
                    // Drops the trailing comma, so "[{a},{b}," becomes "[{a},{b}]".
                    response = rtnString.substring(0, rtnString.length()-1) + "]";
                }

            } catch (Exception e) {
                // Recording the exception makes onPostExecute send its text as an error result.
                mError = e;
                response = e.toString();
            }

        } else {
            response = "NOACCOUNTMANAGER";
        }
        return response;
    }

    @Override
    protected void onPostExecute(String jsonresult) {
        PluginResult result;
        if (jsonresult == "NOACCOUNTMANAGER" || mError != null) {
            result = new PluginResult(PluginResult.Status.ERROR, jsonresult);
        } else {
            result = new PluginResult(PluginResult.Status.OK, jsonresult);
        }
        // The callback receives only this one result and is then released.
        result.setKeepCallback(false);
        mcallbackContext.sendPluginResult(result);
        mcallbackContext = null;
    }
}
