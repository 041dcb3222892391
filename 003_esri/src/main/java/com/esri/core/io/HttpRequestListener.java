package com.esri.core.io;

/**
 * Listener for the requests sent to a server, held by HttpRequestHandler.
 */
public interface HttpRequestListener {
}
