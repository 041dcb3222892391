/*
 * Stand-in for the host application's org.corebounce.rcp.preferences.JavaPreferencesStore (not
 * served by any registry): a preference store over a java.util.prefs node. Values live in the
 * node, defaults in memory; a key without a value reads its default.
 */
package org.corebounce.rcp.preferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class JavaPreferencesStore {
    private final Preferences node;
    private final Map<String, String> defaults = new HashMap<>();

    public JavaPreferencesStore(Preferences node) {
        this.node = node;
    }

    public void setDefault(String key, boolean value) {
        defaults.put(key, Boolean.toString(value));
    }

    public void setValue(String key, boolean value) {
        node.putBoolean(key, value);
    }

    public void setValue(String key, String value) {
        node.put(key, value);
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public boolean getDefaultBoolean(String key) {
        return Boolean.parseBoolean(defaults.get(key));
    }

    public String getString(String key) {
        return node.get(key, defaults.getOrDefault(key, ""));
    }

    public boolean contains(String key) {
        return node.get(key, null) != null || defaults.containsKey(key);
    }

    public void remove(String key) {
        node.remove(key);
    }

    public void save() throws IOException {
        try {
            node.flush();
        } catch (BackingStoreException e) {
            throw new IOException(e);
        }
    }
}
