/*
 * Stand-in for the host application's org.corebounce.io.MIME (not served by any registry): the
 * content type of a file from its name, through the JDK's table.
 */
package org.corebounce.io;

import java.net.URLConnection;

public class MIME {
    public static String getContentTypeFor(String fileName) {
        String type = URLConnection.guessContentTypeFromName(fileName);
        return type != null ? type : "application/octet-stream";
    }
}
