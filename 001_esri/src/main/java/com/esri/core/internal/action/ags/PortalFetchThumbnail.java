/*
 * Downloads a thumbnail as raw bytes from a URL the caller supplies in full. The request goes
 * through the byte-array handler instead of a JSON parser.
 */
package com.esri.core.internal.action.ags;

import com.esri.core.internal.io.handler.ByteArrayHandler;
import com.esri.core.internal.tasks.Task;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class PortalFetchThumbnail extends Task<byte[]> {

    private static final long serialVersionUID = 1L;

    public PortalFetchThumbnail(String serviceURL, UserCredentials credentials){
        this(serviceURL, credentials, null);
    }

    public PortalFetchThumbnail(String serviceURL, UserCredentials credentials,
            TaskListener<byte[]> listener) {
        // No PortalParameters input is kept, so execute() cannot read request parameters from it.
        super(null, serviceURL,credentials, listener);
    }

    @Override
    public byte[] execute() throws Exception {
        // Sent with null parameters; the URL alone identifies the image.
        byte[] thumbnail = ByteArrayHandler.request(serviceURL, null,getServiceCredentials());
        return thumbnail;
    }



}
