/*
 * Checks the account layer against Robolectric's AccountManager. It covers how addAccount names,
 * stores and marks accounts, how getAccounts filters by account type and handles an account with
 * no stored data, and how a token is read and then invalidated. Robolectric gives each test a
 * fresh application, so accounts added in one test do not carry into the next.
 */
package com.draterio.appframework.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IFSAccountManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void addAccountNumbersTheSameUserAndSystemAndStoresItsData() {
		IFSAccountManager manager = IFSAccountManager.get(context);
		IFSAccount first = manager.addAccount("SYS01", "jdoe", "https://cloud.example.com", "token1");
		// All three use the same user and system. The first is named user@system, and later ones
		// get a counter suffix starting at (2), so each name stays distinct.
		IFSAccount second = manager.addAccount("SYS01", "jdoe", "https://cloud.example.com", "token2");
		IFSAccount third = manager.addAccount("SYS01", "jdoe", "https://cloud.example.com", "token3");

		assertEquals("jdoe@SYS01", first.getName());
		assertEquals("jdoe@SYS01(2)", second.getName());
		assertEquals("jdoe@SYS01(3)", third.getName());
		assertEquals("SYS01", second.getSystemID());
		assertEquals("https://cloud.example.com", second.getCloudAddress());
		assertEquals("jdoe", second.getUserName());
		assertEquals(IFSAccount.CURRENT_VERSION, second.getVersion());
		assertNotNull(first.getUniqueId());
		assertNotEquals(first.getUniqueId(), second.getUniqueId());
		// Only the first account added becomes the default.
		assertTrue(first.isDefault());
		assertFalse(second.isDefault());
		assertFalse(third.isDefault());
	}

	@Test
	public void getAccountsReadsOnlyItsTypeAndFallsBackToTheAccountName() {
		AccountManager am = AccountManager.get(context);
		// This account has a foreign type, so getAccounts must skip it.
		Account other = new Account("someone@example.com", "com.example");
		am.addAccountExplicitly(other, null, null);
		// This account has the IFS type but was added with no user data. Its user name therefore
		// falls back to the account name, and it is not the default.
		am.addAccountExplicitly(new Account("legacy", IFSAccount.ACCOUNT_TYPE), null, null);

		IFSAccount[] accounts = IFSAccountManager.get(context).getAccounts();

		assertEquals(1, accounts.length);
		assertEquals("legacy", accounts[0].getName());
		assertEquals("legacy", accounts[0].getUserName());
		assertFalse(accounts[0].isDefault());
		// Wrapping an account whose type is not the IFS type is rejected.
		assertThrows(IllegalArgumentException.class, () -> new IFSAccount(context, other));
	}

	@Test
	public void getAuthTokenReturnsTheAuthenticatorsTokenUntilItIsInvalidated() {
		IFSAccount account = IFSAccountManager.get(context).addAccount("SYS01", "jdoe", "https://cloud.example.com", "token1");
		// the companion app's authenticator hands out this token
		AccountManager.get(context).setAuthToken(account.getAndroidAccount(), IFSAccount.ACCOUNT_TYPE, "token1");

		// The token set above comes back unchanged.
		assertEquals("token1", account.getAuthToken(false));
		account.invalidateAuthToken("token1");
		// Once invalidated, AccountManager no longer holds the token, so the same call returns
		// null rather than the old value.
		assertNull(account.getAuthToken(false));
	}
}
