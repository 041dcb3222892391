/*
 * Stand-in for the host application's org.corebounce.io.ProgressInputStream (not served by any
 * registry): reports each byte read to a progress monitor, and stops with IOCancelException once
 * the monitor is cancelled. Closing ends the monitor.
 */
package org.corebounce.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public class ProgressInputStream extends FilterInputStream {
    private final IProgressMonitor monitor;

    public ProgressInputStream(InputStream in, IProgressMonitor monitor) {
        super(in);
        this.monitor = monitor;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (monitor.isCanceled())
            throw new IOCancelException();
        int n = super.read(b, off, len);
        if (n > 0)
            monitor.worked(n);
        return n;
    }

    @Override
    public void close() throws IOException {
        super.close();
        monitor.done();
    }
}
