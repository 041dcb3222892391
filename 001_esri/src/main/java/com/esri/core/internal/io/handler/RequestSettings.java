package com.esri.core.internal.io.handler;

/**
 * The User-Agent that every request carries: the runtime's agent and the application's name.
 */
public class RequestSettings {

	private static String userAgent;
	private static String applicationName;

	public static void setUserAgent(String agent) {
		userAgent = agent;
	}

	public static void setApplicationName(String name) {
		applicationName = name;
	}

	/** Null until an agent is set. */
	static String getUserAgent() {
		if (userAgent == null)
			return null;
		return applicationName == null || applicationName.length() == 0 ? userAgent : userAgent + " " + applicationName;
	}
}
