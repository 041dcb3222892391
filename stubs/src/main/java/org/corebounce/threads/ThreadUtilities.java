/*
 * Stand-in for the host application's org.corebounce.threads.ThreadUtilities (not served by any
 * registry).
 */
package org.corebounce.threads;

public class ThreadUtilities {
    /** Sleeps; an interrupt ends the sleep early and stays set on the thread. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
