/*
 * Stand-in for the host application's org.corebounce.io.IOCancelException (not served by any
 * registry): an I/O operation that the user cancelled.
 */
package org.corebounce.io;

import java.io.InterruptedIOException;

public class IOCancelException extends InterruptedIOException {
    private static final long serialVersionUID = 1L;

    public IOCancelException() {
        super("Cancelled");
    }
}
