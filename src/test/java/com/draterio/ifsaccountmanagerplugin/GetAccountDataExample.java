package com.draterio.ifsaccountmanagerplugin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.draterio.appframework.accounts.IFSAccount;
import com.draterio.appframework.accounts.IFSAccountManager;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: plays the host's part and calls the plugin as a web app would.
 * Robolectric plays Android, the companion app com.draterio.accountmanager is played by installing
 * its package and handing out each account's token, and the WebView's side is a proxy that
 * collects the PluginResults. Run with: mvn test -Dtest=GetAccountDataExample
 */
@RunWith(RobolectricTestRunner.class)
public class GetAccountDataExample {

    static final String SERVICE = "IFSAccountManagerPlugin";

    /** Installs the companion app's package, as the user would. */
    static void installAccountManagerApp(Context context) {
        PackageInfo info = new PackageInfo();
        // Without this package installed, getAccountData fails with NOACCOUNTMANAGER, as the
        // plugin test shows.
        info.packageName = "com.draterio.accountmanager";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Adds an account as the companion app does, and hands out its token as its authenticator would. */
    static IFSAccount addAccount(Context context, String systemId, String userName, String cloudAddress, String token) {
        IFSAccount account = IFSAccountManager.get(context).addAccount(systemId, userName, cloudAddress, token);
        // Account compares by name and type, so a new instance with the added account's name sets
        // its token.
        AccountManager.get(context).setAuthToken(new Account(account.getName(), "com.draterio.android"),
                "com.draterio.android", token);
        return account;
    }

    /** The WebView's bridge: runs the action through Cordova's PluginManager and waits for its result. */
    static PluginResult exec(Context context, String action) throws InterruptedException {
        // The result may be added from another thread while this one polls, so the list must
        // tolerate concurrent access.
        List<PluginResult> results = new CopyOnWriteArrayList<>();
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
                new Class<?>[] { CordovaWebView.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getContext": return context;
                        case "sendPluginResult": results.add((PluginResult) args[0]); return null;
                        default: return null;
                    }
                });
        // With onload false, PluginManager creates the plugin on the first exec for this service.
        PluginManager pluginManager = new PluginManager(webView, null, Collections.singletonList(
                new PluginEntry(SERVICE, IFSAccountManagerPlugin.class.getName(), false)));
        // "callback1" only identifies this call's result. "[]" passes no arguments.
        pluginManager.exec(SERVICE, action, "callback1", "[]");
        // Waits at most 500 × 10 ms, about 5 seconds, idling the main looper so posted work runs.
        // Returns null if no result arrives.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.isEmpty() ? null : results.get(0);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        installAccountManagerApp(context);
        addAccount(context, "SYS01", "jdoe", "https://cloud.example.com", "dG9rZW4tamRvZQ==");
        addAccount(context, "SYS02", "asmith", "https://other.example.com", "dG9rZW4tYXNtaXRo");

        PluginResult result = exec(context, "getAccountData");
        // StatusMessages is indexed by the status ordinal that getStatus returns.
        System.out.println("status: " + PluginResult.StatusMessages[result.getStatus()]);
        System.out.println("message: " + result.getStrMessage());
    }
}
