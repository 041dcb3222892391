/*
 * Stand-in for the host application's com.macrovision.flexlm.AuthToken (not served by any
 * registry): the values a sign-in module keeps for a request, plus the token string, its expiry
 * and the failure of the last request. An expired token is refreshed by the module that set it.
 */
package com.macrovision.flexlm;

import java.util.HashMap;

public class AuthToken extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    private Authorization.Module module;
    private String token;
    private long expiration;
    private Throwable exception;

    /** expiration in milliseconds since 1970; Long.MAX_VALUE never expires. */
    public synchronized void setToken(Authorization.Module module, String token, long expiration) {
        this.module = module;
        this.token = token;
        this.expiration = expiration;
        this.exception = null;
    }

    public synchronized String getToken() {
        if (token != null && module != null && System.currentTimeMillis() >= expiration) {
            IAuthModule authModule = Authorization.getAuthModule(module);
            if (authModule != null)
                authModule.refreshToken(this);
        }
        return token;
    }

    public synchronized void setException(Throwable exception) {
        this.exception = exception;
    }

    synchronized Throwable getException() {
        return exception;
    }

    public synchronized void dispose() {
        clear();
        module = null;
        token = null;
        exception = null;
    }
}
