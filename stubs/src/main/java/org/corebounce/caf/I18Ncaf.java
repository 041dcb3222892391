/*
 * Stand-in for the host application's org.corebounce.caf.I18Ncaf (not served by any registry):
 * marks a message key that has no translation, as Eclipse does, "!key!".
 */
package org.corebounce.caf;

public class I18Ncaf {
    public static String flagText(String key) {
        return '!' + key + '!';
    }
}
