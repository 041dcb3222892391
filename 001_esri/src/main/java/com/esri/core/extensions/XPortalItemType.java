/*
 * Maps portal item types to and from file extensions, with a separate extension used when saving,
 * plus type keywords and a spatial flag. The static block fills three maps once, and the lookups
 * only read them.
 */
package com.esri.core.extensions;

import com.esri.core.portal.PortalItemType;

import java.util.HashMap;
import java.util.Map;

public class XPortalItemType {
	private static final Map<String, PortalItemType> EXT2TYPE = new HashMap<>();
	private static final Map<PortalItemType, String> TYPE2EXT = new HashMap<>();
	private static final Map<PortalItemType, String> TYPE2SAVE_AS_EXT = new HashMap<>();

	private static final void addExtType(final String ext, final String savAsExt, final PortalItemType type) {
		EXT2TYPE.put(ext, type);
		TYPE2EXT.put(type, ext);
		TYPE2SAVE_AS_EXT.put(type, savAsExt);
	}

	static {
		addExtType("3ws", "zip", PortalItemType.WEB_SCENE_3D);
		addExtType("rpk", "rpk", PortalItemType.RULE_PACKAGE);
		// Zip is also the save-as extension for web scenes, but a ".zip" file is read back as a
		// code sample.
		addExtType("zip", "zip", PortalItemType.CODE_SAMPLE);
		addExtType("mpk", "mpk", PortalItemType.MAP_PACKAGE);
		addExtType("spk", "spk", PortalItemType.SCENE_PACKAGE);
		// Registering the scene package type twice leaves both "spk" and "slpk" mapped to it,
		// while its forward extension becomes "slpk", the later entry.
		addExtType("slpk", "slpk", PortalItemType.SCENE_PACKAGE);
		addExtType("tpk", "tpk", PortalItemType.TILE_PACKAGE);
		addExtType("3vr", "3vr", PortalItemType.VR_EXPERIENCE);
	}

	/**
	 * One leading dot is stripped, so ".rpk" and "rpk" both give the rule package type. Unknown or
	 * empty extensions give OTHER instead of null.
	 */
	public static PortalItemType typeForExtension(String extension) {
		if (extension.length() > 0 && extension.charAt(0) == '.')
			extension = extension.substring(1);
		PortalItemType type = EXT2TYPE.get(extension);
		return type != null ? type : PortalItemType.OTHER;
	}

	/**
	 * Returns null for types that have no registered extension.
	 */
	public static String extForType(PortalItemType type) {
		return TYPE2EXT.get(type);
	}

	public static String typeKeywordsFor(PortalItemType type) {
		switch (type) {
		case RULE_PACKAGE:
			return "Tool, Rule Package, ArcScene, 3D, rpk";
		case SCENE_PACKAGE:
			return "3D, ArcGIS Pro, ArcGIS Server, Scene, Scene Package, slpk";
		default:
			// Turns each space in the type's string form into a comma.
			return type.toString().replace(' ', ',');
		}
	}

	public static String saveAsExtForType(PortalItemType type) {
		return TYPE2SAVE_AS_EXT.get(type);
	}

	/**
	 * Only rule packages count as non-spatial.
	 */
	public static boolean isSpatial(PortalItemType type) {
		switch (type) {
		case RULE_PACKAGE:
			return false;
		default:
			return true;
		}
	}
}
