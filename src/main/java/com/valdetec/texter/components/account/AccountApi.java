package com.valdetec.texter.components.account;

import com.valdetec.texter.dto.Account;
import com.valdetec.texter.dto.User;

public interface AccountApi {

	Account handleAccountSetup() throws Exception;

	/**
	 * Used to load up user from the web
	 */
	User forceWebUserReload();

	/**
	 * @return one of the LOGIN_STATE_* values
	 */
	int getAuthenticationState();

	public static final int LOGIN_STATE_AUTHENTICATED = 1;
	public static final int LOGIN_STATE_UNAUTHENTICATED = 0;
	public static final int LOGIN_STATE_AUTHENTICATING = 2;

}
