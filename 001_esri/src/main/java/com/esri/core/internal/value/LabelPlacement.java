package com.esri.core.internal.value;

import java.io.Serializable;

/**
 * The placement of a layer's labels, by the name that the service gives it (for example
 * "esriServerPointLabelPlacementAboveRight").
 */
public class LabelPlacement implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public LabelPlacement(String name) {
		this.name = name;
	}

	@Override
	public int hashCode() {
		return (name == null) ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		LabelPlacement other = (LabelPlacement) obj;
		return (name == null) ? other.name == null : name.equals(other.name);
	}
}
