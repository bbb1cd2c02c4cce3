package com.draterio.appframework.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.UUID;

/**
 * Holds only the application context, and get creates a new instance on each call.
 */
public final class IFSAccountManager {
	private final Context appContext;

	private IFSAccountManager(Context context) {
		appContext = context.getApplicationContext();
	}

	public static IFSAccountManager get(Context context) {
		return new IFSAccountManager(context);
	}

	public IFSAccount[] getAccounts() {
		AccountManager am = AccountManager.get(appContext);
		Account[] accounts = am.getAccountsByType(IFSAccount.ACCOUNT_TYPE);

		IFSAccount[] ifsAccounts = new IFSAccount[accounts.length];

		for (int i = 0; i < accounts.length; i++) {
			ifsAccounts[i] = new IFSAccount(am, accounts[i]);
		}

		return ifsAccounts;
	}

	public IFSAccount addAccount(final String systemid, String username, final String cloudAddress, String authToken) {
		AccountManager am = AccountManager.get(appContext);
		Account[] accounts = am.getAccountsByType(IFSAccount.ACCOUNT_TYPE);
		Account tmpAccount = new Account(makeUniqueAccountName(username, systemid, accounts, 1), IFSAccount.ACCOUNT_TYPE);
		// The account is added with no password and no user data. The fields are filled in by the
		// calls that follow.
		am.addAccountExplicitly(tmpAccount, null, null);
		am.setUserData(tmpAccount, AccountManager.KEY_AUTHTOKEN, authToken);

		IFSAccount account = new IFSAccount(am, tmpAccount);
		account.setUniqueId(UUID.randomUUID().toString());
		account.setSystemId(systemid);
		account.setCloudAddress(cloudAddress);
		account.setUsername(username);
		// The account list was read before this account was added, so length 0 means this is the
		// first account and it becomes the default.
		account.setDefault( accounts.length==0 );
		account.setVersion(IFSAccount.CURRENT_VERSION);

		return account;
	}

	/**
	 * Make an account name of the form username@systemId, with a number
	 * appended when the name is already taken.
	 * 
	 * @param username Username.
	 * @param systemId System Id.
	 * @param accounts Registered accounts (checked for uniqueness).
	 * @param accountNum Number used to ensure uniqueness
	 * @return Account name not used by any of the registered accounts.
	 */

	private String makeUniqueAccountName(String username, String systemId, Account[] accounts, int accountNum) {
		// The suffix starts at 2. For example, if jdoe@sys01 and jdoe@sys01(2) exist, the third
		// call yields jdoe@sys01(3).
		String accountName = username+"@"+systemId +(accountNum>1?"("+accountNum+")":"");
		
		// Any match restarts the scan with the next number. This ends because the account array is
		// finite.
		for (Account account : accounts) {
			if ( account.name.equals(accountName) ) {
				// try again with the next number
				return makeUniqueAccountName(username, systemId, accounts, accountNum+1);
			}
		}

		return accountName;
	}
}
