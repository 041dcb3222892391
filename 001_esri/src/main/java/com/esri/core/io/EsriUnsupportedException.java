/*
 * Checked exception carrying an unsupported-feature code. The int-only constructor takes its
 * message from getMSG, and getDescription returns that message.
 */
package com.esri.core.io;

public class EsriUnsupportedException
        extends Exception
        implements EsriErrorCode {
    private static final long serialVersionUID = 1L;
    /**
     * Shares the value -10001 with EsriSecurityException.AUTHENTICATION_FAILED, so the code alone
     * does not tell the two classes apart.
     */
    public static final int SPATIAL_REFERENCE_NOT_SUPPORTED = -10001;
    private int _code = -1;

    public EsriUnsupportedException(int code) {
        super(getMSG(code));
        this._code = code;
    }

    public EsriUnsupportedException(Throwable cause) {
        super(cause);
    }

    public EsriUnsupportedException(int code, String msg, Throwable cause) {
        super(msg, cause);
        this._code = code;
    }

    public EsriUnsupportedException(int code, String msg) {
        super(msg);
        this._code = code;
    }

    public int getCode() {
        return this._code;
    }

    public static String getMSG(int code) {
        switch (code) {
            case SPATIAL_REFERENCE_NOT_SUPPORTED:
                return "The spatial reference is not supported.";
        }
        // Every code other than the single constant maps to this text.
        return "Undefined error";
    }

    public String getDescription() {
        return getMessage();
    }
}
