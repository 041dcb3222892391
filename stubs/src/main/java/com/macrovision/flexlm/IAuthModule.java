/*
 * Stand-in for the host application's com.macrovision.flexlm.IAuthModule (not served by any
 * registry): a sign-in module that Authorization hands token requests to.
 */
package com.macrovision.flexlm;

public interface IAuthModule {

    /** Fills the token for the given URL; failures are thrown or recorded with setException. */
    void requestToken(String url, AuthToken token) throws Throwable;

    Authorization.Module getModule();

    /** Fetches a new token with what requestToken stored in the token. */
    void refreshToken(AuthToken token);
}
