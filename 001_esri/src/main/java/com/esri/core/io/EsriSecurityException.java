/*
 * Checked exception that carries a numeric security error code alongside its message. The int-only
 * constructor builds its message from getMSG, while the other constructors take a caller's message
 * or a cause. getDescription returns that same message, so the code and its text reach callers
 * together through EsriErrorCode.
 */
package com.esri.core.io;

public class EsriSecurityException
        extends Exception
        implements EsriErrorCode {
    private static final long serialVersionUID = 1L;
    public static final int AUTHENTICATION_FAILED = -10001;
    public static final int TOKEN_INVALID = -10002;
    public static final int TOKEN_SERVICE_NOT_FOUND = -10003;
    public static final int UNTRUSTED_SERVER_CERTIFICATE = -10004;
    /**
     * Stays -1 when the exception is built from a cause alone, because that constructor never
     * assigns it.
     */
    int _code = -1;

    public EsriSecurityException(int code) {
        super(getMSG(code));
        this._code = code;
    }

    public EsriSecurityException(Throwable cause) {
        super(cause);
    }

    public EsriSecurityException(int code, String msg, Throwable cause) {
        super(msg, cause);
        this._code = code;
    }

    public EsriSecurityException(int code, String msg) {
        super(msg);
        this._code = code;
    }

    public int getCode() {
        return this._code;
    }

    /**
     * Maps each of the four constants to a fixed sentence prefixed with the code, so a code of
     * -10002 yields a message that begins "EsriSecurityException[code = -10002".
     */
    public static String getMSG(int code) {
        switch (code) {
            case -10001:
                return "EsriSecurityException[code = " + code + " msg = User credentials were invalid. Please supply a valid username and password in order to access the secure service.";
            case -10002:
                return "EsriSecurityException[code = " + code + " msg = User supplied a token that was invalid or the validity of the token has expired.";
            case -10003:
                return "EsriSecurityException[code = " + code + " msg = Unable to find a token service to generate a security token. A valid token service URL must be specified.";
            case -10004:
                return "EsriSecurityException[code = " + code + " msg = Untrusted server certificate.";
        }
        // Any code outside the four constants, including the default -1, falls through to this
        // text.
        return "EsriSecurityException[Undefined error";
    }

    public String getDescription() {
        return getMessage();
    }
}
