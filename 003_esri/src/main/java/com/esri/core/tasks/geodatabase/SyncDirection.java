package com.esri.core.tasks.geodatabase;

/**
 * Which way a sync carries changes.
 */
public enum SyncDirection {
	BIDIRECTIONAL("bidirectional"), UPLOAD("upload"), DOWNLOAD("download"), SNAPSHOT("snapshot");

	private final String value;

	private SyncDirection(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/** The direction of a REST value, or null for an unknown one. */
	public static SyncDirection fromString(String value) {
		for (SyncDirection direction : values())
			if (direction.value.equals(value))
				return direction;
		return null;
	}
}
