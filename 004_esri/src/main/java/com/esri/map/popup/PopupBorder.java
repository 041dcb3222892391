package com.esri.map.popup;

import com.esri.runtime.ArcGISRuntime;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;

/**
 * Paints the popup's rounded body together with a pointer toward the dialog's anchor point. It
 * also sets the dialog window's shape to the same area.
 */
class PopupBorder extends AbstractBorder {

	private static final long serialVersionUID = 1L;

	private Insets borderInsets = new Insets(10, 10, 100, 100);
	private int minInset = 10;
	private PopupDialog dialog;
	private Rectangle bounds;
	private boolean strokeOnly = false;
	private Color color = new Color(0, 0, 0, 100);

	public PopupBorder(PopupDialog parentView) {
		dialog = parentView;
		// Below Java 1.7 the dialog window is made non-opaque through the bridge.
		if (ArcGISRuntime.getJavaVersion() < 1.7)
			AWTUtilitiesBridge.setOpaque(dialog, false);
	}

	/**
	 * 
	 * @return the color
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * changes the underlying border color. By default it is semi-transparent
	 * black
	 * 
	 * @param color
	 */
	public void setColor(Color color) {
		if (color != null)
			this.color = color;
	}

	public int getMinInset() {
		return minInset;
	}

	public void setMinInset(int minInset) {
		if (minInset >= 0)
			this.minInset = minInset;
	}

	public Rectangle getBounds() {
		return bounds;
	}

	/**
	 * The add methods move an edge toward +x or +y for a positive inc. That is why right and
	 * bottom subtract: right = 100 with inc = 30 gives 70. Results never fall below minInset.
	 */
	public void addLeft(int inc) {
		int val = borderInsets.left + inc;
		borderInsets.left = Math.max(minInset, val);
	}

	public void addRight(int inc) {
		int val = borderInsets.right - inc;
		borderInsets.right = Math.max(minInset, val);
	}

	public void addTop(int inc) {
		int val = borderInsets.top + inc;
		borderInsets.top = Math.max(minInset, val);
	}

	public void addBottom(int inc) {
		int val = borderInsets.bottom - inc;
		borderInsets.bottom = Math.max(minInset, val);
	}

	/**
	 * Paints the border for the specified component with the specified position
	 * and size.
	 * 
	 * @param c
	 *            the component for which this border is being painted
	 * @param g
	 *            the paint graphics
	 * @param x
	 *            the x position of the painted border
	 * @param y
	 *            the y position of the painted border
	 * @param width
	 *            the width of the painted border
	 * @param height
	 *            the height of the painted border
	 */
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {

		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.clearRect(x, y, width, height);

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Stroke-only drawing uses full alpha; a fill keeps the colour's alpha.
			g2.setPaint(new Color(color.getRed(), color.getGreen(), color.getBlue(), strokeOnly ? 255 : color.getAlpha()));
			// The body is the interior grown by minInset on each side, with corner arcs of 2 *
			// minInset. With minInset 10, a 300x200 interior becomes 320x220 with 20 px arcs.
			Rectangle rect = getInteriorRectangle(c, c.getX(), c.getY(), c.getWidth(), c.getHeight());

			Area pointerArea = createPointerArea(dialog, c, rect);

			RoundRectangle2D a2 = new RoundRectangle2D.Double(rect.x - minInset, rect.y - minInset, rect.width + (minInset * 2), rect.height + (minInset * 2), minInset * 2,
					minInset * 2);

			Area containerArea = new Area(a2);
			containerArea.add(pointerArea);
			// The window shape is reset on every paint, so it always matches the painted area.
			AWTUtilitiesBridge.setShape(dialog, containerArea);

			// Only Linux with strokeOnly set draws an outline; every other case fills.
			if(ArcGISRuntime.isLinux() && strokeOnly) {
				g2.setStroke(new BasicStroke(2.0f));
				g2.draw(containerArea);
			} else
				g2.fill(containerArea);

		} finally {
			g2.dispose();
		}
	}

	/**
	 * Returns this border's current insets.
	 * 
	 * @param c
	 *            the component for which this border insets value applies
	 * @return the insets of this border
	 */
	public Insets getBorderInsets(Component c) {
		// Returns the live Insets object, so changes made by the caller alter this border.
		return borderInsets;
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.left = borderInsets.left;
		insets.right = borderInsets.right;
		insets.top = borderInsets.top;
		insets.bottom = borderInsets.bottom;

		return insets;
	}

	/**
	 * Change the left-margin of this border.
	 * 
	 * @param left
	 *            the size of the border at this screen location
	 */
	public void setLeft(int left) {
		// Unlike addLeft, the set methods do not clamp to minInset.
		borderInsets.left = left;
	}

	/**
	 * Change the right-margin of this border.
	 * 
	 * @param right
	 *            the size of the border at this screen location
	 */
	public void setRight(int right) {
		borderInsets.right = right;
	}

	/**
	 * Change the top-margin of this border.
	 * 
	 * @param top
	 *            the size of the border at this screen location
	 */
	public void setTop(int top) {
		borderInsets.top = top;
	}

	/**
	 * Change the bottom-margin of this border.
	 * 
	 * @param bottom
	 *            the size of the border at this screen location
	 */
	public void setBottom(int bottom) {
		borderInsets.bottom = bottom;
	}
	
	boolean isStrokeOnly() {
		return strokeOnly;
	}

	void setStrokeOnly(boolean strokeOnly) {
		this.strokeOnly = strokeOnly;
	}
	
	/**
	 * Builds a triangle whose base passes through the interior centre and whose tip is the anchor
	 * point in component coordinates. Without an anchor the tip is the component origin. The
	 * triangle's bounds are stored in bounds.
	 */
	private Area createPointerArea(PopupDialog dialog, Component c, Rectangle rect) {
		Point p_target = new Point((int) rect.getCenterX(), (int) rect.getCenterY());
		Point p_source = new Point(0, 0);
		Point p = dialog.getAnchorPoint();

		if (p != null) {
			p_source = new Point(p);
			SwingUtilities.convertPointFromScreen(p_source, c);
		}

		final double x1 = p_target.getX();
		final double dx = x1 - p_source.getX();
		final double y1 = p_target.getY();
		final double dy = y1 - p_source.getY();
		// The anchor must not lie exactly on the centre, because m would be zero and f infinite.
		final double m = Math.hypot(dx, dy);

		// base of the pointer: a segment of half-length 30 through the center,
		// turned perpendicular to the direction of the anchor point
		double f = 30. / m;
		// For example, dx = 300 and dy = 400 give m = 500 and f = 0.06, so wx = 18 and wy = 24,
		// and hypot(18, 24) = 30.
		double wx = f * dx;
		double wy = f * dy;
		Line2D l = new Line2D.Double(new Point2D.Double(x1 - wx, y1 - wy), new Point2D.Double(x1 + wx, y1 + wy));
		Path2D p2d = (Path2D) AffineTransform.getRotateInstance(Math.PI / 2, x1, y1).createTransformedShape(l);
		// Joining the rotated base's end to the tip and closing the path makes the triangle.
		p2d.lineTo(p_source.getX(), p_source.getY());
		p2d.closePath();

		bounds = p2d.getBounds();

		return new Area(p2d);

	}
}
