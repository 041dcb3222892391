/*
 * Keeps map overlays as a nested Swing chain: the first overlay is a child of the map and each
 * later one is a child of the overlay before it, matching the list order. Insertion and removal
 * splice this chain and re-parent the neighbour so the chain stays unbroken.
 */
package com.esri.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

/**
 * @exclude
 */
class OverlayManager {
	private ArrayList<MapOverlay> overlays = new ArrayList<MapOverlay>();
	private JMap map = null;

	public OverlayManager(JMap map) {
		this.map = map;
	}

	public void addOverlay(MapOverlay overlay) {
		int count = this.overlays.size();

		overlay.setMap(this.map);

		MapOverlay lastOverlay = null;
		if (count > 0) {
			lastOverlay = this.overlays.get(count - 1);
		}

		// An empty list means the new overlay becomes a direct child of the map.
		if (lastOverlay != null) {
			lastOverlay.add(overlay);
		} else {
			map.add(overlay);
		}

		this.overlays.add(overlay);
	}

	public void insertOverlay(int index, MapOverlay overlay) {
		// Out-of-range indexes are clamped; for example, -2 becomes 0, and 7 with three overlays
		// becomes 3 (append).
		int targetIndex = index;
		if (targetIndex < 0) {
			targetIndex = 0;
		} else if (targetIndex > this.overlays.size()) {
			targetIndex = this.overlays.size();
		}

		this.overlays.add(targetIndex, overlay);
		overlay.setMap(this.map);
		// Get previous
		JComponent parent = (targetIndex > 0) ? this.overlays
				.get(targetIndex - 1) : map;

		JComponent nextComponent = (targetIndex + 1 < this.overlays.size()) ? this.overlays
				.get(targetIndex + 1) : null;

		if (parent != null){
			parent.add(overlay);
		}
		
		// Nest the following overlay under the inserted one
		if (nextComponent != null) {
			if (parent != null) {
				parent.remove(nextComponent);
			}
			overlay.add(nextComponent);
		}
	}

	public MapOverlay removeOverlayAt(int index) {
		MapOverlay remove = this.overlays.remove(index);
		if (remove != null) {
			// Previous component instance
			JComponent parent = (index > 0) ? this.overlays
					.get(index - 1) : this.map;

			// After the removal the follower has shifted to index, so it is the overlay that was
			// nested in the removed one; adding it to parent lifts it out, since Swing's add
			// detaches a component from its old parent.
			MapOverlay componentNext = (index < this.overlays.size()) ? this.overlays
					.get(index) : null;

			if (parent != null) {
				parent.remove(remove);
			}

			if (componentNext != null && parent != null) {
				parent.add(componentNext);
			}

			remove.onRemoved();
			remove.setMap(null);
		}
		return remove;
	}

	public boolean removeOverlay(MapOverlay overlay) {
		int idx = this.overlays.indexOf(overlay);
		boolean bResult = false;
		if (idx > -1) {
			bResult = (this.removeOverlayAt(idx) != null);
		}

		return bResult;
	}

	public void setBounds(int x, int y, int width, int height) {
		for (MapOverlay ol : this.overlays) {
			ol.setBounds(x, y, width, height);
		}
	}

	public List<MapOverlay> getOverlays() {
		return Collections.unmodifiableList(this.overlays);
	}
}
