/*
 * Stores sign-in preferences, such as the keep-signed-in flag and a refresh token, for each portal
 * host and client id in Java Preferences nodes under the XPortal package node. The constructor
 * parses the host and client id out of a portal id string and opens the matching node. It then
 * migrates any values still held under the older flat keys in the package node itself. The setters
 * save at once, while remove and setDefault do not. Static helpers delete one host's subtree or
 * every stored portal preference.
 */
package com.esri.core.extensions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.corebounce.collections.Tuple2;
import org.corebounce.rcp.preferences.JavaPreferencesStore;
import org.corebounce.util.TextUtilities;

public class PortalPreferences {

	public static final String KEY_KEEP_SIGNED_IN = "keep_signed_in";
	public static final String KEY_REFRESH_TOKEN = "refresh_token";

	/**
	 * Marks the client id inside a portal id string, and also forms part of the legacy key names.
	 */
	private static final String CLIENT_ID = "client_id=";

	private JavaPreferencesStore prefs;

	public PortalPreferences(String uid) {
		Tuple2<String,String> url2cid = getHostnameAndClientId(uid);
		prefs = getPrefs(url2cid.left, url2cid.right);
		migrate(uid);
	}

	/**
	 * Builds the legacy flat key. Example: key refresh_token, host h and client id abc give
	 * refresh_token_h_client_id=abc.
	 */
	private String portalKey(String key, String portalID) {
		Tuple2<String,String> url2cid = getHostnameAndClientId(portalID);
		return new StringBuilder(key).append('_').append(url2cid.left).append('_').append(CLIENT_ID).append(url2cid.right).toString();
	}

	private static Tuple2<String,String> getHostnameAndClientId(String portalID) {
		String url = null, cid = null;
		String[] tokens = portalID.split("[&?#/]");
		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i];
			if (token.startsWith("http")) {
				i += 2;
				url = tokens[i];
			} else if (token.startsWith(CLIENT_ID)) {
				cid = token.substring(CLIENT_ID.length());
				break;
			}
		}
		return new Tuple2<String, String>(url, cid);
	}

	/**
	 * Moves values from the old flat keys in the package node into this portal's node, removes
	 * them from the old place, then saves both stores. It returns before migrating either value
	 * when the legacy key is longer than Preferences.MAX_KEY_LENGTH, because Preferences rejects
	 * longer keys.
	 */
	private void migrate(String portalID) {
		JavaPreferencesStore legacyPrefs = new JavaPreferencesStore(Preferences.userNodeForPackage(XPortal.class));

		String legacyKeepSignedIn = portalKey(KEY_KEEP_SIGNED_IN, portalID);
		if (legacyKeepSignedIn.length() > Preferences.MAX_KEY_LENGTH) {
			return; // skip oversized
		}
		if (legacyPrefs.contains(legacyKeepSignedIn)) {
			// Both the default and the current value are carried over.
			prefs.setDefault(KEY_KEEP_SIGNED_IN, legacyPrefs.getDefaultBoolean(legacyKeepSignedIn));
			prefs.setValue(KEY_KEEP_SIGNED_IN, legacyPrefs.getBoolean(legacyKeepSignedIn));
			legacyPrefs.remove(legacyKeepSignedIn);
		}

		String legacyRefreshToken = portalKey(KEY_REFRESH_TOKEN, portalID);
		if (legacyPrefs.contains(legacyRefreshToken)) {
			prefs.setValue(KEY_REFRESH_TOKEN, legacyPrefs.getString(legacyRefreshToken));
			legacyPrefs.remove(legacyRefreshToken);
		}

		save();
		try {
			legacyPrefs.save();
		} catch (IOException ioe) {
			Activator.getDefault().log.warning("failed to save portal preferences", ioe);
		}
	}

	private JavaPreferencesStore getPrefs(String hostname, String clientID) {
		// A host longer than the limit is replaced by its hex SHA-256 digest, which is 64
		// characters and the same for every run, giving a stable short node name. Truncating the
		// host is used only if the digest is unavailable.
		if (hostname.length() > Preferences.MAX_KEY_LENGTH) {
			String osgiUrlNodeName;
			try {
				byte[] hashValue = MessageDigest.getInstance("SHA-256").digest(hostname.getBytes(StandardCharsets.UTF_8));
				osgiUrlNodeName = TextUtilities.toHex(hashValue);
			} catch (NoSuchAlgorithmException nsae) { // should not happen
				osgiUrlNodeName = hostname.substring(0, Preferences.MAX_KEY_LENGTH);
			}
			hostname = osgiUrlNodeName;
		}
		// There is one node per host with a child for each client id, so removePreferences can
		// drop every client of a host at once.
		Preferences node = Preferences.userNodeForPackage(XPortal.class).node(hostname).node(clientID);
		return new JavaPreferencesStore(node);
	}

	/**
	 * Reports whether any known client id has a stored refresh token for this portal, by appending
	 * /client_id=<id> so the parser finds it. Each constructor call here also runs the legacy
	 * migration for that client id.
	 */
	public static boolean autoSignIn(String uid) {
		for (XPortal.ClientID clientID : XPortal.ClientID.values()) {
			PortalPreferences prefs = new PortalPreferences(uid + '/' + CLIENT_ID + clientID);
			if (prefs.contains(KEY_REFRESH_TOKEN)) {
				return true;
			}
		}
		return false;
	}

	public boolean getBoolean(String key) {
		return prefs.getBoolean(key);
	}

	public String getString(String key) {
		return prefs.getString(key);
	}

	public void setDefault(String key, boolean value) {
		prefs.setDefault(key, value);
	}
	/**
	 * Each setter saves straight away; a failed save is logged, not thrown.
	 */
	public void setValue(String key, boolean value) {
		prefs.setValue(key, value);
		save();
	}
	public void setValue(String key, String value) {
		prefs.setValue(key, value);
		save();
	}
	public boolean contains(String key) {
		return prefs.contains(key);
	}
	/**
	 * Unlike the setters, this does not save.
	 */
	public void remove(String key) {
		prefs.remove(key);
	}

	private void save() {
		try {
			prefs.save();
		} catch (IOException ioe) {
			Activator.getDefault().log.warning("failed to save portal preferences", ioe);
		}
	}

	/**
	 * Only the host part of the URL is used, so the nodes of every client id under that host are
	 * removed.
	 */
	public static void removePreferences(String portalUrl) {
		Tuple2<String,String> url2cid = getHostnameAndClientId(portalUrl);
		Preferences node = Preferences.userNodeForPackage(XPortal.class).node(url2cid.left);
		remove(node);
	}

	public static void resetPreferences() {
		Preferences node = Preferences.userNodeForPackage(XPortal.class);
		remove(node);
	}

	/**
	 * flush after removeNode pushes the removal to the backing store; a BackingStoreException is
	 * logged, not propagated.
	 */
	private static void remove(Preferences node) {
		try {
			node.removeNode();
			node.flush();
		} catch (BackingStoreException bse) {
			Activator.getDefault().log.warning("failed to remove portal preferences", bse);
		}
	}

}
