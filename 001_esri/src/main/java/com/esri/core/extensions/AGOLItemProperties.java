/*
 * Holds the string keys for item metadata properties and for optional settings as constants, so
 * callers spell each key the same way; the class has only static fields and nothing to call.
 */
package com.esri.core.extensions;

/**
 * Constant names of the available AGOL Item metadata properties and optional settings.
 */
public final class AGOLItemProperties {
    public static final String SNIPPET = "snippet";
    public static final String TAGS = "tags";
    public static final String DESCRIPTION = "description";
    public static final String ACCESS = "access";
    /**
     * The string values, not the constant names, are the keys that get matched, so CREDITS holds
     * accessInformation and ACCINFO holds licenseInfo.
     */
    public static final String CREDITS = "accessInformation";
    public static final String ACCINFO = "licenseInfo";
    public static final String TITLE = "title";
    public static final String EXTENT = "extent";
    public static final String GROUPS = "groups";
    public static final String TYPE = "type";
    public static final String NAME = "name";
    public static final String SPACEREF = "spatialReference";
    public static final String THUMBNAIL = "thumbnail";
    public static final String ITEMTYPE = "itemType";
    public static final String VERSION = "formatVersion";
    public static final String VERSION2 = "version";
    
    /**
     * Every setting key below starts with this two-underscore prefix, which sets these internal
     * settings apart from the metadata keys above.
     */
    public static final String INTERNAL_PREFIX = "__";
    public static final String SRC_FILE = "__srcFile";
    public static final String SRC_PRJ = "__srcPrj";
    public static final String PKG_FILE = "__pkgFile";
    public static final String ADD_FILES = "__addFiles";
    public static final String PROBLEMS = "__problems";
    public static final String INCLUDE_SRC = "__incSrc";
    public static final String CHECK_PRO_COMP = "__checkProComp";
}
