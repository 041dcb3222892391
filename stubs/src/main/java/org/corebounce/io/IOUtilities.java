/*
 * Stand-in for the host application's org.corebounce.io.IOUtilities (not served by any registry).
 */
package org.corebounce.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class IOUtilities {

    /** Copies the reader to its end into the writer, closing both when close is set. */
    public static void copy(Reader in, Writer out, boolean close) throws IOException {
        try {
            char[] buffer = new char[8192];
            for (int n; (n = in.read(buffer)) >= 0;)
                out.write(buffer, 0, n);
            out.flush();
        } finally {
            if (close) {
                closeWithoutException(in);
                closeWithoutException(out);
            }
        }
    }

    public static void closeWithoutException(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
