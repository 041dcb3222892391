package com.esri.core.extensions;

import org.corebounce.util.TextUtilities;

public class CURLTokenManager {
    /**
     * Reduces the URL in the builder to its host part, dropping the scheme and any path.
     */
    public static boolean stripHTTP(StringBuilder serverURL) {
        String token = serverURL.toString();
        if (token.regionMatches(true, 0, "http://", 0, 7))
            token = token.substring(7);
        else if (token.regionMatches(true, 0, "https://", 0, 8))
            token = token.substring(8);
        int j = token.indexOf('/');
        // Only a slash after the first character shortens the string.
        if (j > 0)
            token = token.substring(0, j);
        TextUtilities.set(serverURL, token);
        return true;
    }
}
