/*
 * Holds credentials for reaching a secured service: a user name and password, an auth token with
 * its referer, a token service URL, and an SSL flag. Each setter checks its input and clears the
 * cached authentication type. verifyAuthenticationType then recomputes that type from whatever is
 * set, preferring a token over a token service URL over a user name and password. equals and
 * hashCode cover every field, including the password and the cached type.
 */
package com.esri.core.io;

import com.macrovision.flexlm.AuthToken;

import java.io.Serializable;

public class UserCredentials implements Serializable {
    private String userName = null;
    private String password = null;
    private static final long serialVersionUID = 1L;
    private AuthToken _token = null;
    private String _tokenServiceUrl = null;
    private String _referer = null;
    private boolean _SSLRequired;
    /**
     * Cached result of verifyAuthenticationType; null means the type must be recomputed.
     */
    private AuthenticationType _type = null;

    public void setUserAccount(String userName, String password) {
        // Once a token is set, a user account can no longer be added, so callers must set the
        // account first.
        if (this._token != null)
            throw new IllegalArgumentException("Token has already been set");
        // Whitespace-only strings are rejected along with null, because each value is trimmed
        // before its length is checked.
        if ((userName == null) || (userName.trim().length() == 0) || (password == null) || (password.trim().length() == 0)) {
            throw new IllegalArgumentException("Username and password must be non-empty strings");
        }
        this.userName = userName;
        this.password = password;
        this._type = null;
    }

    public void setUserName(String userName) {
        if ((userName == null) || (userName.trim().length() == 0))
            throw new IllegalArgumentException("Username must be non-empty string");
        this.userName = userName;
        this._type = null;
    }

    public void setUserToken(AuthToken token, String referer) {
        if ((token == null) || (token.getToken() == null) || (token.getToken().trim().length() == 0) || (referer == null) || (referer.trim().length() == 0)) {
            throw new IllegalArgumentException("Token and referer must be a non-empty string");
        }
        // Passing the token already held does nothing, so that token is not disposed while it is
        // still in use.
        if (token == this._token)
            return;
        // A different token held before is disposed before it is replaced.
        if (this._token != null) {
            this._token.dispose();
        }
        this._token = token;
        this._referer = referer;
        this._type = null;
    }

    public void setTokenServiceUrl(String serviceUrl) {
        if ((serviceUrl == null) || (serviceUrl.trim().length() == 0))
            throw new IllegalArgumentException("Token service URL is invalid " + serviceUrl);
        this._tokenServiceUrl = serviceUrl;
        this._type = null;
    }

    public AuthToken getToken() {
        return this._token;
    }

    public String getReferer() {
        return this._referer;
    }

    public String getTokenServiceUrl() {
        return this._tokenServiceUrl;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getPassword() {
        return this.password;
    }

    public boolean isSSLRequired() {
        return this._SSLRequired;
    }

    public void setSSLRequired(boolean _SSLRequired) {
        this._SSLRequired = _SSLRequired;
        // Changing the SSL flag also clears the cached type, just as the other setters do.
        this._type = null;
    }

    public AuthenticationType getAuthenticationType() {
        return this._type;
    }

    public void setAuthenticationType(AuthenticationType authType) {
        this._type = authType;
    }

    public AuthenticationType verifyAuthenticationType() {
        // An explicit TOKEN or NONE set through setAuthenticationType is kept as is; only null or
        // HTTP triggers the recheck below.
        if ((this._type == null) || (this._type == AuthenticationType.HTTP)) {
            if ((this._token != null) && (this._token.getToken() != null) && (this._token.getToken().trim().length() > 0))
                this._type = AuthenticationType.TOKEN;
            else if ((this._tokenServiceUrl != null) && (this._tokenServiceUrl.trim().length() > 0))
                this._type = AuthenticationType.TOKEN;
            else if ((this.userName != null) && (this.userName.trim().length() >= 0) && (this.password != null) && (this.password.trim().length() > 0))
                this._type = AuthenticationType.HTTP;
            else {
                // Reached when there is no token, no token service URL and no user name with a
                // non-blank password, as with a fresh instance.
                this._type = AuthenticationType.NONE;
            }
        }
        return this._type;
    }

    public int hashCode() {
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = 31 * result + (this._SSLRequired == true ? 1231 : 1237);
        result = 31 * result + (this._referer == null ? 0 : this._referer.hashCode());
        result = 31 * result + (this._token == null ? 0 : this._token.hashCode());
        result = 31 * result + (this._tokenServiceUrl == null ? 0 : this._tokenServiceUrl.hashCode());
        result = 31 * result + (this._type == null ? 0 : this._type.hashCode());
        result = 31 * result + (this.password == null ? 0 : this.password.hashCode());
        result = 31 * result + (this.userName == null ? 0 : this.userName.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UserCredentials other = (UserCredentials) obj;
        if (this._SSLRequired != other._SSLRequired)
            return false;
        if (this._referer == null) {
            if (other._referer != null)
                return false;
        } else if (!this._referer.equals(other._referer))
            return false;
        if (this._token == null) {
            if (other._token != null)
                return false;
        } else if (!this._token.equals(other._token))
            return false;
        if (this._tokenServiceUrl == null) {
            if (other._tokenServiceUrl != null)
                return false;
        } else if (!this._tokenServiceUrl.equals(other._tokenServiceUrl))
            return false;
        // Enum constants are compared by identity, which also covers the case where both are null.
        if (this._type != other._type)
            return false;
        if (this.password == null) {
            if (other.password != null)
                return false;
        } else if (!this.password.equals(other.password))
            return false;
        if (this.userName == null) {
            if (other.userName != null)
                return false;
        } else if (!this.userName.equals(other.userName))
            return false;
        return true;
    }

    /**
     * Only the user name or the token decides emptiness, so a token service URL or a password
     * alone still counts as empty.
     */
    public boolean isEmpty() {
        boolean isEmpty = true;
        if ((this.userName != null) && (this.userName.trim().length() > 0))
            isEmpty = false;
        else if ((this._token != null) && (this._token.getToken().trim().length() > 0)) {
            isEmpty = false;
        }
        return isEmpty;
    }

    /**
     * Values resolved by verifyAuthenticationType: TOKEN for a token or a token service URL, HTTP
     * for a user name with a password, NONE otherwise.
     */
    public static enum AuthenticationType {
        NONE, TOKEN, HTTP;
    }
}
