package com.draterio.appframework.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * Wraps one Android account of ACCOUNT_TYPE. Every field except the name is kept as a user data
 * string in the AccountManager, so getters return null when nothing has been stored.
 */
public final class IFSAccount {
	/**
	 * Accounts are of the form username@systemid, ex: jdoe@sys01. Note
	 * that this may not be the same as the name originally entered by the user.
	 * For example, if you create an account with [jdoe / sys01] and then
	 * want to create one more with the same [username / systemid], the name
	 * "jdoe@sys01(2)" will be generated.
	 */

	public String getName(){
		return account.name;
	}

	private static final String TAG = IFSAccount.class.getSimpleName();

	/**
	 * The account type used to find the accounts in the Android account manager.
	 */
	static final String ACCOUNT_TYPE = "com.draterio.android";

	/**
	 * The cloud system id of the account
	 */
	private static final String ACCOUNT_CUSTOMER = "customer";

	private static final String ACCOUNT_DEFAULT = "default";

	/**
	 * Account data holding the version the account was created with.
	 */
	private static final String ACCOUNT_VERSION = "version";

	/**
	 * The username of the account
	 */
	private static final String ACCOUNT_USERNAME = "username";

	/**
	 * The unique id generated when the account is added
	 */
	private static final String ACCOUNT_UNIQUE_ID = "unique_id";

	/**
	 * The cloud address of the account
	 */
	private static final String ACCOUNT_CLOUD_ADDRESS = "cloud_address";

	/**
	 * The authentication token type requested from the authenticator.
	 */
	private static final String AUTHTOKEN_TYPE = ACCOUNT_TYPE;

	/**
	 * Token type requested after invalidating a token, see the
	 * invalidateAuthToken method.
	 */

	private static final String AUTHTOKEN_TYPE_INVALID = ACCOUNT_TYPE + ".invalid";

	private AccountManager manager;

	private Account account;

	/**
	 * Version stored with newly added accounts.
	 */
	static final int CURRENT_VERSION = 1;

	public IFSAccount(Context context, Account account) {
		// The application context is passed so the AccountManager is not bound to the caller's
		// context.
		this(AccountManager.get(context.getApplicationContext()), account);
	}

	IFSAccount(AccountManager am, Account account) {
		// Only accounts of ACCOUNT_TYPE are accepted. A null account or any other type throws, so
		// every instance refers to one of these accounts.
		if (account == null || !ACCOUNT_TYPE.equals(account.type)) {
			throw new IllegalArgumentException("Invalid account type " + (account == null ? "null" : account.type));
		}
		this.account = account;
		this.manager = am;
	}

	Account getAndroidAccount() {
		return account;
	}

	public String getSystemID() {
		// The system id is stored under the "customer" key.
		return manager.getUserData(account, ACCOUNT_CUSTOMER);
	}

	void setSystemId(String customer) {
		manager.setUserData(account, ACCOUNT_CUSTOMER, customer);
	}

	public String getCloudAddress() {
		return manager.getUserData(account, ACCOUNT_CLOUD_ADDRESS);
	}

	void setCloudAddress(String cloudAddress) {
		manager.setUserData(account, ACCOUNT_CLOUD_ADDRESS, cloudAddress);
	}

	public String getUniqueId() {
		return manager.getUserData(account, ACCOUNT_UNIQUE_ID);
	}

	void setUniqueId(String uniqueId) {
		manager.setUserData(account, ACCOUNT_UNIQUE_ID, uniqueId);
	}

	public String getUserName() {
		String username = manager.getUserData(account, ACCOUNT_USERNAME);
		if (username == null) {
			// fall back to the account name when no username is stored
			username = account.name;
		}
		return username;
	}

	void setUsername(String username) {
		manager.setUserData(account, ACCOUNT_USERNAME, username);
	}

	public boolean isDefault() {
		// Only the exact string "true" counts. Missing data gives false.
		return Boolean.toString(true).equals(manager.getUserData(account, ACCOUNT_DEFAULT));
	}

	int getVersion() {
		int version = 0;

		try {
			// Missing data makes parseInt throw, just like a non-numeric value. Both give version
			// 0, which is below CURRENT_VERSION.
			version = Integer.parseInt(manager.getUserData(account, ACCOUNT_VERSION));
		} catch (NumberFormatException nfe) {}

		return version;
	}

	void setVersion(int version) {
		manager.setUserData(account, ACCOUNT_VERSION, Integer.toString(version));
	}

	void setDefault(boolean isDefault) {
		manager.setUserData(account, ACCOUNT_DEFAULT, Boolean.toString(isDefault));
	}

	public void invalidateAuthToken(String authToken) {
		if (account != null) {
			manager.invalidateAuthToken(AUTHTOKEN_TYPE, authToken);
			// ask the authenticator for a token again after the invalidation
			getAuthTokenInternal(AUTHTOKEN_TYPE_INVALID, true);
		}
	}

	/**
	 * When notifyAuthFailure is true, the AccountManager may post a notification if the user must
	 * re-enter credentials.
	 */
	public String getAuthToken(boolean notifyAuthFailure) {
		return getAuthTokenInternal(AUTHTOKEN_TYPE, notifyAuthFailure);
	}

	/**
	 * This blocks until the authenticator answers, so it must not run on the main thread. On
	 * authenticator failure, cancellation or an IO error, it logs the error and returns null.
	 */
	private String getAuthTokenInternal(String tokenType, boolean notifyAuthFailure) {
		String authToken = null;

		try {
			authToken = manager.blockingGetAuthToken(account, tokenType, notifyAuthFailure);
		} catch (AuthenticatorException ae) {
			Log.e(TAG, "Authentication failed", ae);
		} catch (OperationCanceledException oce) {
			Log.e(TAG, "Authentication cancelled by user", oce);
		} catch (IOException ioe) {
			Log.e(TAG, "IO error when authenticating", ioe);
		}

		return authToken;
	}
}
