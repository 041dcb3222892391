package com.esri.core.portal;

/**
 * T is the type of the parsed result passed to onCallback.
 */
@Deprecated
public interface PortalListener<T>
{
 	/** The callback delivers the parsed output when the asynchronous operation succeeds. */
	public void onCallback(T portalObject);
	
	/*  The callback delivers the throwable when the asynchronous operation fails. */
	public void onError(Throwable e);
}
