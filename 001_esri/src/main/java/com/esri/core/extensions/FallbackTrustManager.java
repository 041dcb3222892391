/*
 * Combines two X509 trust managers so that a certificate chain rejected by the first gets a second
 * check by the other. Each client and server check, in its plain, socket and SSLEngine form, calls
 * the default manager first and calls the fallback manager with the same arguments only when a
 * CertificateException is thrown. An exception from the fallback reaches the caller. Other
 * exceptions from the default manager pass straight through, with no fallback check.
 */
package com.esri.core.extensions;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Delegates to the default trust manager and asks the fallback trust manager
 * only when the default one rejects the certificates.
 */
public class FallbackTrustManager extends X509ExtendedTrustManager {
	private final X509ExtendedTrustManager defaultTrustManager;
	private final X509ExtendedTrustManager fallbackTrustManager;
	private KeyStore userKeystore;

	public FallbackTrustManager(X509ExtendedTrustManager defaultTrustManager, X509ExtendedTrustManager fallbackTrustManager) 
			throws GeneralSecurityException, IOException {
		this.defaultTrustManager = defaultTrustManager;
		this.fallbackTrustManager = fallbackTrustManager;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] x509Certificates,
			String authType) throws CertificateException {
		try {
			defaultTrustManager.checkClientTrusted(x509Certificates,
					authType);
		} catch (CertificateException e) {
			fallbackTrustManager.checkClientTrusted(x509Certificates,
					authType);
		}
	}	
	
	@Override
	public void checkClientTrusted(X509Certificate[] x509Certificates,
			String authType, Socket socket) throws CertificateException {
		try {
			defaultTrustManager.checkClientTrusted(x509Certificates,
					authType, socket);
		} catch (CertificateException e) {
			fallbackTrustManager.checkClientTrusted(x509Certificates,
					authType, socket);
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] x509Certificates,
			String authType, SSLEngine sslEngine) throws CertificateException {
		
		try {
			defaultTrustManager.checkClientTrusted(x509Certificates,
					authType, sslEngine);
		} catch (CertificateException e) {
			fallbackTrustManager.checkClientTrusted(x509Certificates,
					authType, sslEngine);
		}
	}


	@Override
	public void checkServerTrusted(X509Certificate[] x509Certificates,
			String authType) throws CertificateException {
		try {
			defaultTrustManager.checkServerTrusted(x509Certificates,
					authType);
		} catch (CertificateException e) {
			fallbackTrustManager.checkServerTrusted(x509Certificates,
					authType);
		}
	}	
	
	@Override
	public void checkServerTrusted(X509Certificate[] x509Certificates,
			String authType, java.net.Socket socket) throws CertificateException 
	{
		try {
			defaultTrustManager.checkServerTrusted(x509Certificates,
					authType, socket);
		} catch (CertificateException e) {
			// A UserTrustManager fallback also receives the exception the default manager raised;
			// any other fallback gets the standard socket call.
			if (fallbackTrustManager instanceof UserTrustManager) {
				((UserTrustManager) fallbackTrustManager).checkServerTrusted(
						x509Certificates, authType, socket, e);
			}
			else {
				fallbackTrustManager.checkServerTrusted(x509Certificates,
						authType, socket);
			}
		}
	}
	
	@Override
	public void checkServerTrusted(X509Certificate[] x509Certificates,
			String authType, SSLEngine sslEngine) throws CertificateException {
		try {
			defaultTrustManager.checkServerTrusted(x509Certificates,
					authType, sslEngine);
		} catch (CertificateException e) {
			fallbackTrustManager.checkServerTrusted(x509Certificates,
					authType, sslEngine);
		}
	}

	/**
	 * Reports only the default manager's issuers, so issuers accepted through the fallback do not
	 * appear in this list.
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}
}
