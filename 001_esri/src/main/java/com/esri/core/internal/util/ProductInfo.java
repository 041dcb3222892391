package com.esri.core.internal.util;

/**
 * Names the SDK in the User-Agent of its requests.
 */
public class ProductInfo {

	public static final String USER_AGENT_PREFIX = "RuntimeCoreJava/10.2.4";
}
