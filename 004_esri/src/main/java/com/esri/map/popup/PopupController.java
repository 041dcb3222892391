/*
 * Places a popup next to a map feature and lets the user page through several popup views.
 * getScreenLocation starts from the centre of the feature's envelope, removes the drag offset and
 * converts the result to screen pixels. computeLocation then puts the popup on whichever side of
 * that anchor has room. updateOffset and setFeature both change the shared offset and then ask the
 * dialog to relocate. setViews must run before any paging, because the PageAction buttons it
 * creates step the CardLayout container and keep currentPage and pageLabel in step.
 */
package com.esri.map.popup;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Transformation2D;
import com.esri.core.map.Feature;
import com.esri.core.map.Graphic;
import com.esri.map.JMap;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The popup container. The container updates the popup's screen location and
 * handles switching between multiple PopupView pages.
 */
class PopupController {

	/**
	 * Gap in pixels between the anchor point and the nearest edge of the popup.
	 */
	private static final int ANCHOR_OFFSET = 60;

	protected JComponent container;
	protected JLabel pageLabel;
	/**
	 * One-based page shown by the card container; it stays 0 when only a single view is set.
	 */
	protected int currentPage;
	protected int pageCount;
	private int padding = 10;
    private JMap map;
    private Feature feature;
    /**
     * Map-unit distance from the feature's envelope centre to the geometry point nearest the last
     * drag; setFeature resets it to zero.
     */
    private double offsetX;
    private double offsetY;
    private PopupDialog dialog;

    public PopupController(PopupDialog dialog) {
       this.dialog = dialog;
    }

    public PopupController(JMap map, Graphic graphic, PopupDialog dialog) {
       this(dialog);
       this.map = map;
       setFeature(graphic);
    }

	public int getPadding() {
		return padding;
	}

	public int getTotalPadding() {
		return padding * 2;
	}

	public JComponent getContainer() {
		return container;
	}

	public Point getScreenLocation() {
		Point screen = null;
		// Returns null when either the feature or the map is missing.
		if (feature != null && map != null) {
			com.esri.core.geometry.Point point = getFeatureCenter();
			// remove offset.
			Transformation2D transformation2d = new Transformation2D();
			// Subtracting the offset turns the envelope centre back into the dragged-to point:
			// centre (100,50) with nearest point (90,40) gives offset (10,10), and shifting the
			// centre by (-10,-10) gives (90,40).
			transformation2d.shift(-offsetX, -offsetY);
			point.applyTransformation(transformation2d);
			com.esri.core.geometry.Point screenPoint = map.toScreenPoint(point);
			screen = new Point((int)screenPoint.getX(), (int)screenPoint.getY());
			SwingUtilities.convertPointToScreen(screen, map);
		}
		return screen;
   }

   public void updateOffset(Point screenDraggedLocation) {
	   // convertPointFromScreen changes the caller's Point in place, so it holds map-relative
	   // pixels afterwards.
	   SwingUtilities.convertPointFromScreen(screenDraggedLocation, map);
      com.esri.core.geometry.Point pfc = getFeatureCenter();
      com.esri.core.geometry.Point pt = findNearestPoint(screenDraggedLocation);
	   offsetX = pfc.getX() - pt.getX();
	   offsetY = pfc.getY() - pt.getY();
      dialog.updateLocation();
   }

   public void setMap(JMap map) {
      this.map = map;
   }

   public void setFeature(Feature feature) {
      offsetX = 0;
      offsetY = 0;
      this.feature = feature;
      dialog.updateLocation();
   }

	/**
	 * If the anchor sits too close to the top or left edge, the popup goes below or right of it;
	 * otherwise it goes above or left. With a height of 200, an anchor at y=100 gives y=160 (100 <
	 * 260), and an anchor at y=400 gives y=140. With no anchor, the result is (0,0).
	 */
	public Point computeLocation(Rectangle bounds) {
		Point graphicLocation = getScreenLocation();
		int x,y;
		x = y = 0;
		if (graphicLocation != null) {
			if (graphicLocation.getY() < bounds.getHeight() + ANCHOR_OFFSET) {
				y = (int)(graphicLocation.getY() + ANCHOR_OFFSET);
			} else {
				y = (int)(graphicLocation.getY() - bounds.getHeight() - ANCHOR_OFFSET);
			}
			if (graphicLocation.getX() < bounds.getWidth() + ANCHOR_OFFSET) {
				x = (int)(graphicLocation.getX() + ANCHOR_OFFSET);
			} else {
				x = (int)(graphicLocation.getX() - bounds.getWidth() - ANCHOR_OFFSET);
			}
		}
		return new Point(x, y);
	}

	public boolean hasMultiplePages() {
		return pageCount > 1;
	}

	public void setViews(JComponent[] viewPanels, JComponent navPanel, int labelIndex, int navigationButtonStartIndex) {
		// viewPanels must hold at least one panel, since index 0 is read in both branches.
		pageCount = viewPanels.length;
		if (pageCount == 1) {
			container = viewPanels[0];
			if (container instanceof PopupView) {
				((PopupView)container).setAnchorProvider(this);
			}
		} else {
			CardLayout cl = new CardLayout();
			container = new JPanel(cl);
			container.setSize(viewPanels[0].getSize());
			int pageNum = 0;
			for (JComponent page : viewPanels) {
				if (page instanceof PopupView) {
					((PopupView)page).setAnchorProvider(this);
				}
				container.add(page, new Integer(pageNum++).toString());
			}
			cl.first(container);
			// The first card is shown, and currentPage moves from its initial 0 to 1.
			currentPage++;
			if (navPanel != null) {
				try {
					// Both buttons go in at the same index, so the back button, added second,
					// lands before the forward button. If an icon fails to load, the rest of the
					// buttons are skipped, but the label is still added.
					addNavigationButton(navPanel, navigationButtonStartIndex, new PageAction("", new ImageIcon(javax.imageio.ImageIO.read(getClass().getResource("/com/esri/map/resources/GenericBlackRightArrowNoTail16.png"))), true), new ImageIcon(javax.imageio.ImageIO.read(getClass().getResource("/com/esri/map/resources/GenericBlackRightArrowNoTail16Pressed.png"))));
					addNavigationButton(navPanel, navigationButtonStartIndex, new PageAction("", new ImageIcon(javax.imageio.ImageIO.read(getClass().getResource("/com/esri/map/resources/GenericBlackLeftArrowNoTail16.png"))), false), new ImageIcon(javax.imageio.ImageIO.read(getClass().getResource("/com/esri/map/resources/GenericBlackLeftArrowNoTail16Pressed.png"))));
				} catch (IOException ioe) {
				   ioe.printStackTrace();
				}

				pageLabel = new JLabel(String.format(" (%d of %d)", currentPage, pageCount));
				navPanel.add(pageLabel, labelIndex);
			}
		}
	}

	private void addNavigationButton(JComponent navPanel, int index, PageAction action, ImageIcon pressedIcon) {
		JButton button = new JButton(action);
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setPressedIcon(pressedIcon);
		ImageIcon icon = (ImageIcon)action.getValue(AbstractAction.SMALL_ICON);
		// Sizing the button to its icon, together with the border and fill being turned off,
		// leaves only the arrow image showing.
		button.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
		navPanel.add(button, index);
	}

	/**
	 * Uses the centre of the bounding envelope, which need not lie on the geometry itself; feature
	 * must be non-null.
	 */
	private com.esri.core.geometry.Point getFeatureCenter() {
      Envelope env = new Envelope();
      feature.getGeometry().queryEnvelope(env);
      return env.getCenter();
   }

   private com.esri.core.geometry.Point findNearestPoint(Point screenPoint) {
      com.esri.core.geometry.Point mapPoint = map.toMapPoint(screenPoint.x, screenPoint.y);
      // Snaps the map point to the closest coordinate of the feature's geometry, so an offset
      // always ends on the feature.
      return  GeometryEngine.getNearestCoordinate(feature.getGeometry(), mapPoint, true).getCoordinate();
   }

	class PageAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		private boolean forward;

		public PageAction(String name, Icon icon, boolean forward) {
			super(name, icon);
			this.forward = forward;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The counter wraps in the same way as CardLayout's next and previous: forward from
			// page 3 of 3 gives 1, and back from 1 gives 3. The visible component is then looked
			// up at index currentPage - 1 so that its anchor can be refreshed.
			CardLayout cl = (CardLayout)container.getLayout();
			if (forward) {
				cl.next(container);
				if (++currentPage > pageCount) {
					currentPage = 1;
				}
			} else {
				cl.previous(container);
				if (--currentPage < 1) {
					currentPage = pageCount;
				}
			}
			Component comp = container.getComponent(currentPage - 1);
			if (comp instanceof PopupView) {
				((PopupView)comp).changeAnchorGraphic();
			}
			if (pageLabel != null) {
				pageLabel.setText(String.format(" (%d of %d)", currentPage, pageCount));
			}
		}
	}
}
