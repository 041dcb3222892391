package com.esri.core.tasks.geodatabase;

/**
 * How a geodatabase's changes are tracked for sync: one server generation for the whole replica,
 * or one per layer.
 */
public enum SyncModel {
	REPLICA("perReplica"), LAYER("perLayer"), NONE("none");

	private final String value;

	private SyncModel(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/** The model of a REST value, or null for an unknown one. */
	public static SyncModel fromString(String value) {
		for (SyncModel model : values())
			if (model.value.equals(value))
				return model;
		return null;
	}
}
