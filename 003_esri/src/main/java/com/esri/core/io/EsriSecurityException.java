/*
 * Checked security exception that carries a numeric error code. The int-only constructor builds
 * its message from fixed text for that code. The other constructors take a caller's message, a
 * cause, or both. getCode and getDescription expose the code and the message through
 * EsriErrorCode.
 */
package com.esri.core.io;

public class EsriSecurityException extends Exception implements EsriErrorCode {
	private static final long serialVersionUID = 1L;

	public static final int AUTHENTICATION_FAILED = -10001;
	public static final int TOKEN_INVALID = -10002;
	public static final int TOKEN_SERVICE_NOT_FOUND = -10003;
	public static final int UNTRUSTED_SERVER_CERTIFICATE = -10004;
	public static final int NTLM_NULL_DOMAIN = -10005;
	/**
	 * A message containing this text marks failed HTTP credentials, which callers tell apart from
	 * token failures.
	 */
	public static final String HTTP_AUTHENTICATION_FAIL_MESSAGE = "Invalid or missing user credentials";
	public static final String TOKEN_AUTHENTICATION_FAIL_MESSAGE = "Unauthorized access to a secure service";

	/**
	 * Stays -1 when the exception is built from a cause alone, because that constructor sets no
	 * code.
	 */
	int code = -1;

	public EsriSecurityException(int code) {
		super(getMSG(code));
		this.code = code;
	}

	public EsriSecurityException(Throwable e) {
		super(e);
	}

	public EsriSecurityException(int code, String msg, Throwable e) {
		super(msg, e);
		this.code = code;
	}

	public EsriSecurityException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	@Override
	public int getCode() {
		return this.code;
	}

	static public String getMSG(int code) {

		// Codes without their own case, NTLM_NULL_DOMAIN included, fall to the generic
		// undefined-error text, so getMSG(-10005) returns the same string as getMSG(0).
		switch (code) {
		case AUTHENTICATION_FAILED:
			return "EsriSecurityException[code = "
					+ code
					+ " msg = User credentials were invalid. Please supply a valid username and password in order to access the secure service.";
		case TOKEN_INVALID:
			return "EsriSecurityException[code = "
					+ code
					+ " msg = User supplied a token that was invalid or the validity of the token has expired.";
		case TOKEN_SERVICE_NOT_FOUND:
			return "EsriSecurityException[code = "
					+ code
					+ " msg = Unable to find a token service to generate a security token. A valid token service URL must be specified.";
		case UNTRUSTED_SERVER_CERTIFICATE:
			return "EsriSecurityException[code = " + code
					+ " msg = Untrusted server certificate.";
		case NTLM_NULL_DOMAIN:
		default:
			return "EsriSecurityException[" + "Undefined error";
		}

	}

	/**
	 * With the cause-only constructor, this is the cause's toString, as Throwable sets it.
	 */
	@Override
	public String getDescription() {
		return this.getMessage();
	}
}
