/*
 * Stand-in for the host application's org.corebounce.rcp.Log (not served by any registry): a log
 * per class, written through java.util.logging.
 */
package org.corebounce.rcp;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log get(Object owner) {
        return new Log(Logger.getLogger(owner.getClass().getName()));
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warning(String message, Throwable t) {
        logger.log(Level.WARNING, message, t);
    }

    public void severe(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }
}
