/*
 * Drives the plugin end to end through Cordova's PluginManager. The example's helpers install the
 * companion package, add accounts with their tokens and collect the first PluginResult sent back.
 * The tests cover three cases: a successful read of every account's fields as a JSON array, the
 * error sent when the companion package is absent, and the reply to an unknown action. Statuses
 * are compared by ordinal because PluginResult holds its status as an int.
 */
package com.draterio.ifsaccountmanagerplugin;

import static com.draterio.ifsaccountmanagerplugin.GetAccountDataExample.addAccount;
import static com.draterio.ifsaccountmanagerplugin.GetAccountDataExample.exec;
import static com.draterio.ifsaccountmanagerplugin.GetAccountDataExample.installAccountManagerApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draterio.appframework.accounts.IFSAccount;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IFSAccountManagerPluginTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void getAccountDataSendsEachAccountsFields() throws Exception {
        installAccountManagerApp(context);
        IFSAccount jdoe = addAccount(context, "SYS01", "jdoe", "https://cloud.example.com", "dG9rZW4x");
        addAccount(context, "SYS02", "asmith", "https://other.example.com", "dG9rZW4y");

        // exec idles the main looper in 10 ms steps, for up to 500 rounds, and returns the first
        // result, or null if none arrived.
        PluginResult result = exec(context, "getAccountData");

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONArray accounts = new JSONArray(result.getStrMessage());
        // The test expects accounts in the order they were added, so index 0 is jdoe and only it
        // is the default.
        assertEquals(2, accounts.length());
        JSONObject first = accounts.getJSONObject(0);
        assertEquals("jdoe", first.getString("userName"));
        assertEquals("jdoe@SYS01", first.getString("name"));
        assertTrue(first.getBoolean("default"));
        assertEquals("SYS01", first.getString("systemId"));
        assertEquals("https://cloud.example.com", first.getString("cloudAddress"));
        assertEquals(jdoe.getUniqueId(), first.getString("uniqueId"));
        // The token is sent under authTokenb64 exactly as it was handed out, so it is compared
        // with the same string.
        assertEquals("dG9rZW4x", first.getString("authTokenb64"));
        JSONObject second = accounts.getJSONObject(1);
        assertEquals("asmith@SYS02", second.getString("name"));
        assertFalse(second.getBoolean("default"));
        assertEquals("dG9rZW4y", second.getString("authTokenb64"));
    }

    @Test
    public void getAccountDataWithoutTheCompanionAppIsAnError() throws Exception {
        // The account exists, but the companion package is never installed, so the reply must be
        // the NOACCOUNTMANAGER error rather than data.
        addAccount(context, "SYS01", "jdoe", "https://cloud.example.com", "dG9rZW4x");

        PluginResult result = exec(context, "getAccountData");

        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("NOACCOUNTMANAGER", result.getStrMessage());
    }

    @Test
    public void anUnknownActionIsInvalid() throws Exception {
        // The plugin does not handle deleteAccounts, so execute returns false.
        PluginResult result = exec(context, "deleteAccounts");

        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), result.getStatus());
    }
}
