/*
 * Shows a translucent, undecorated dialog: a title bar and content inside a callout border whose
 * pointer reaches a feature's screen anchor, supplied by PopupController. The field bounds holds
 * the content's screen rectangle, and the overridden setLocation, setSize and setBounds only
 * change that rectangle. updateCalloutPlacement then derives the real window bounds from it, the
 * border inset and the anchor, and passes them to super.setBounds. Listeners on the map's extent,
 * on mouse drags over the map and on the top-level window schedule updates on the event thread,
 * and these shift the content by as much as the anchor moved. Mouse presses on the content pane
 * either move the content or resize it from the border.
 */
package com.esri.map.popup;

import com.esri.core.map.Feature;
import com.esri.core.map.Graphic;
import com.esri.map.JMap;
import com.esri.map.MapEvent;
import com.esri.map.MapEventListenerAdapter;
import com.esri.runtime.ArcGISRuntime;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Undecorated, translucent dialog with a title bar and a callout border that
 * points to a feature on the map and follows it when the map or its window
 * moves.
 */
public class PopupDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Both helpers are created lazily by their getters, because the constructor uses the
	 * controller before init runs.
	 */
	private PopupBorder calloutBorder;
	private PopupController calloutLayout;

	/** Screen bounds of the content area, without the border */
	private Rectangle bounds;
	/**
	 * Set only by attachToMap when a map is given; closeDialog uses it to remove the listeners
	 * again.
	 */
	private JMap map;
	private MapExtentListener mapListener;
	private DragListener dragListener;
	private ScreenMoveListener screenListener;

	/**
	 * Screen position of the anchor at the last update; anchor movement is measured against it, so
	 * every path that moves the anchor must refresh it.
	 */
	private Point lastAnchorPoint;

	protected JLabel _titleLabel;
	protected JPanel _titlePanel;
	/** Internal used property (used in mouse events) */
	protected boolean _isDragging;
	private boolean dragAllowed = false;
	/**
	 * Rectangle outcode bits of the press point relative to bounds; zero when the press was inside
	 * the content, so resizeBy then changes nothing.
	 */
	private int dragEdges;
	/**
	 * Set in the constructor before init, so that init places the content by the anchor.
	 */
	private boolean positionedByAnchor;
	/**
	 * Content bounds grown by the border inset; the resize cursor is only chosen inside this
	 * rectangle.
	 */
	protected Rectangle _resizingBounds;
	/**
	 * When true, the content is shifted by the anchor's movement so that the callout keeps its
	 * offset.
	 */
	private boolean moveWithAnchor = true;
	/**
	 * Last value given to setVisible; map updates show the dialog only if this was true and the
	 * anchor lies inside the map.
	 */
	private boolean visibleRequested;
	/**
	 * Screen point of the last press or drag event; drag deltas are taken against it.
	 */
	protected Point _currentLocation;

	/**
	 * Dragging on the map (panning) moves the anchor on screen, so placement is recomputed later
	 * on the event queue.
	 */
	private class DragListener extends MouseMotionAdapter {
		public DragListener() {
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					updateOnAnchorMovedOnMap();
				}
			});
		}
	}

	private class MapExtentListener extends MapEventListenerAdapter {
		public MapExtentListener() {
		}

		@Override
		public void mapExtentChanged(MapEvent event) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					updateOnAnchorMovedOnMap();
				}
			});
		}
	}

	/**
	 * Moving or resizing the top-level window moves the anchor's screen position even though the
	 * map extent is unchanged.
	 */
	private class ScreenMoveListener extends ComponentAdapter {
		public ScreenMoveListener() {
		}

		@Override
		public void componentMoved(ComponentEvent e) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					updateOnAnchorMovedOnScreen();
				}
			});
		}

		@Override
		public void componentResized(ComponentEvent e) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					updateOnAnchorMovedOnScreen();
				}
			});
		}
	}

	/**
	 * Creates instance of this class.
	 * 
	 * @param map
	 *            map view to display callout on
	 * @param content
	 *            components to display in callout
	 * @param graphic
	 *            anchor graphic
	 */
	public PopupDialog(JMap map, JComponent[] content, Feature graphic) {
		// The owner is the map's top-level ancestor cast to Frame, or null without a map; the
		// translucent configuration lets the window's corners stay see-through.
		super((Frame) (map != null ? map.getTopLevelAncestor() : null), "",
				false, AWTUtilitiesBridge.findTranslucentConfiguration());

		if (graphic == null)
			throw new IllegalArgumentException(
					"The parameter graphic cannot be null.");
		if (graphic.getGeometry() == null)
			throw new IllegalArgumentException(
					"The graphic cannot have a null geometry.");
		// Must be set before init, which reads it to place the content by the anchor.
		positionedByAnchor = true;
		PopupController cl = getCalloutLayout();
		cl.setMap(map);
		cl.setFeature(graphic);
		// Baseline for the first anchor-movement delta.
		lastAnchorPoint = cl.getScreenLocation();

		init(content);
		attachToMap(map);
	}

	public Point getAnchorPoint() {
		return getCalloutLayout().getScreenLocation();
	}

	/**
	 * The controller's offset changes first, then the dialog is placed against it, and the
	 * baseline is reset last so the next listener update does not shift the content a second time.
	 */
	public void setAnchorPoint(Point anchorLocation) {
		PopupController cl = getCalloutLayout();
		cl.updateOffset(anchorLocation);
		updateLocationRelativeToAnchor();
		lastAnchorPoint = cl.getScreenLocation();
	}

	/**
	 * The content container's bounds are grown by the border inset before computeLocation, so the
	 * result accounts for the border; the overridden setLocation then moves only bounds.
	 */
	public void updateLocationRelativeToAnchor() {
		PopupController clout = getCalloutLayout();
		if (positionedByAnchor) {
			Rectangle r = clout.getContainer().getBounds();
			int pad = getCalloutBorder().getMinInset();
			r.grow(pad, pad);
			setLocation(clout.computeLocation(r));
		}
		updateCalloutPlacement(0, 0);
	}

	/**
	 * _titleLabel is null until createTitlePanel runs, so an earlier call only sets the dialog's
	 * own title.
	 */
	@Override
	public void setTitle(String title) {
		if (_titleLabel != null)
			_titleLabel.setText(title);
		super.setTitle(title);
	}

	/**
	 * r is the live bounds field, so this moves the content rectangle; the window itself is
	 * resized around it together with the anchor.
	 */
	@Override
	public void setLocation(int x, int y) {
		Rectangle r = getContentBounds();
		r.setLocation(x, y);
		updateCalloutPlacement(0, 0);
		updateResizingBounds();
	}

	@Override
	public void setLocation(Point p) {
		setLocation(p.x, p.y);
	}

	/**
	 * Same as setLocation: only the content rectangle changes size, and the window bounds are
	 * derived afterwards.
	 */
	@Override
	public void setSize(Dimension d) {
		Rectangle r = getContentBounds();
		r.setSize(d);
		updateCalloutPlacement(0, 0);
		updateResizingBounds();
	}

	@Override
	public void setSize(int width, int height) {
		setSize(new Dimension(width, height));
	}

	/**
	 * Replaces the content rectangle; the window's actual bounds are set only inside
	 * updateCalloutPlacement.
	 */
	@Override
	public void setBounds(int x, int y, int w, int h) {
		bounds = new Rectangle(x, y, w, h);
		updateCalloutPlacement(0, 0);
		updateResizingBounds();
	}

	@Override
	public void setBounds(Rectangle r) {
		setBounds(r.x, r.y, r.width, r.height);
	}

	/**
	 * Sets new anchor graphic.
	 * 
	 * @param graphic
	 *            new anchor graphic
	 */
	public void setNewGraphic(Graphic graphic) {
		PopupController cl = getCalloutLayout();
		cl.setFeature(graphic);
	}

	public Color getBorderColor() {
		return getCalloutBorder().getColor();
	}

	public void setBorderColor(Color borderColor) {
		getCalloutBorder().setColor(borderColor);
	}

	public int getBorderWidth() {
		return getCalloutBorder().getMinInset();
	}

	/**
	 * The inset sets the border thickness and the outer rectangle, so placement is recomputed at
	 * once.
	 */
	public void setBorderWidth(int borderWidth) {
		getCalloutBorder().setMinInset(borderWidth);
		updateCalloutPlacement(0, 0);
	}

	public void close() {
		closeDialog();
	}

	public void updateLocation() {
		if (isVisible()) {
			updateCalloutPlacement(0, 0);
		}
	}

	/**
	 * The requested value is stored so that the map listener can restore visibility after hiding
	 * the dialog while its anchor is off the map.
	 */
	@Override
	public void setVisible(boolean value) {
		super.setVisible(value);
		visibleRequested = value;
		if (value) {
			updateCalloutPlacement(0, 0);
		}
	}

	/**
	 * Initializes this callout.
	 * 
	 * @param content
	 *            components to display in callout
	 */
	protected void init(JComponent[] content) {
		setLayout(null);
		setUndecorated(true);
		setBackground(new Color(0, 0, 0, 0));

		JComponent container = (JComponent) getContentPane();
		container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
		container.setBorder(getCalloutBorder());
		container.add(createTitlePanel());

		PopupController clout = getCalloutLayout();
		clout.setViews(content, _titlePanel, 2, 3);
		JComponent content2 = clout.getContainer();
		container.add(content2);

		// The initial content size is the container size plus the controller's total padding; this
		// also creates bounds, which the mouse handlers need.
		setSize(content2.getWidth() + clout.getTotalPadding(),
				content2.getHeight() + clout.getTotalPadding());
		if (positionedByAnchor)
			setLocation(clout
					.computeLocation(content2.getBounds()));

		// Drags are handled later on the event queue, while cursor updates on mouse moves run at
		// once.
		container.addMouseMotionListener(new MouseMotionAdapter() {

			@Override
			public void mouseDragged(MouseEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						handleDrag(e);
					}
				});
			}

			@Override
			public void mouseMoved(final MouseEvent e) {
				updateResizeCursor(e);
			}
		});

		container.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				handleMousePress(event);
			}

			// Ends a move or resize: the full border and content come back and the resize ring is
			// recomputed from the final bounds.
			@Override
			public void mouseReleased(final MouseEvent arg0) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						_isDragging = false;
						getCalloutBorder().setStrokeOnly(false);
						setContentVisible(true);
						updateResizingBounds();
						repaint();
					}
				});
			}

			@Override
			public void mouseExited(MouseEvent arg0) {
				updateResizeCursor(arg0);
			}
		});

		// Mimics a native title bar by switching the caption colors with focus; on Linux the
		// active colors come from UIManager instead of SystemColor.
		addWindowFocusListener(new WindowFocusListener() {

			@Override
			public void windowLostFocus(WindowEvent e) {
				_titlePanel.setBackground(SystemColor.inactiveCaption);
				_titleLabel.setForeground(SystemColor.inactiveCaptionText);
			}

			@Override
			public void windowGainedFocus(WindowEvent e) {
				if (ArcGISRuntime.isLinux()) {
					_titlePanel.setBackground(UIManager
							.getColor("activeCaption"));
					_titleLabel.setForeground(UIManager
							.getColor("activeCaptionText"));
				} else {
					_titlePanel.setBackground(SystemColor.activeCaption);
					_titleLabel.setForeground(SystemColor.activeCaptionText);
				}
			}
		});
	}

	/**
	 * Deltas are incremental because _currentLocation is replaced after each event. Example: a
	 * press on the right border gives dragEdges OUT_RIGHT; dragging 10 px right widens bounds by
	 * 10, then the window is rebuilt around it.
	 */
	protected void handleDrag(final MouseEvent event) {
		Point loc = event.getLocationOnScreen();
		int dx = loc.x - _currentLocation.x;
		int dy = loc.y - _currentLocation.y;
		if (_isDragging) {
			updateCalloutPlacement(dx, dy);
		} else {
			resizeBy(dx, dy);
			updateCalloutPlacement(0, 0);
		}
		_currentLocation = loc;
		repaint();
	}

	/**
	 * A press inside the content starts a move, if allowed; a press outside it (on the border)
	 * stores which edges to resize. Example: a point left of and above the content gives OUT_LEFT
	 * and OUT_TOP, a top-left corner resize. While moving, the content is hidden and only the
	 * border outline is drawn.
	 */
	protected void handleMousePress(MouseEvent event) {
		_currentLocation = event.getLocationOnScreen();
		if (bounds.contains(_currentLocation)) {
			_isDragging = dragAllowed;
			dragEdges = 0;
		} else {
			_isDragging = false;
			dragEdges = bounds.outcode(_currentLocation);
		}
		setContentVisible(!_isDragging);
		getCalloutBorder().setStrokeOnly(_isDragging);
	}

	protected void setContentVisible(boolean visible) {
		PopupController moc = getCalloutLayout();
		moc.getContainer().setVisible(visible);
		_titlePanel.setVisible(visible);
	}

	private PopupController getCalloutLayout() {
		if (calloutLayout == null) {
			calloutLayout = new PopupController(this);
		}
		return calloutLayout;
	}

	protected PopupBorder getCalloutBorder() {
		if (calloutBorder == null) {
			calloutBorder = new PopupBorder(this);
		}
		return calloutBorder;
	}

	/**
	 * Creates bounds lazily at (inset, inset) with zero size and returns the field itself, so
	 * callers that change the returned rectangle change the dialog's content bounds.
	 */
	private Rectangle getContentBounds() {
		if (bounds == null) {
			int pad = getCalloutBorder().getMinInset();
			bounds = new Rectangle(pad, pad, 0, 0);
		}
		return bounds;
	}

	/**
	 * Requires bounds to be set, which happens through setSize during init.
	 */
	protected void updateResizingBounds() {
		_resizingBounds = new Rectangle(bounds);
		int pad = getCalloutBorder().getMinInset();
		_resizingBounds.grow(pad, pad);
	}

	/**
	 * A left or top edge moves the origin and shrinks the size by the same amount, so the opposite
	 * edge stays put; right and bottom edges change only the size.
	 */
	private void resizeBy(int dx, int dy) {
		if ((dragEdges & Rectangle.OUT_LEFT) == Rectangle.OUT_LEFT) {
			bounds.x += dx;
			bounds.width -= dx;
		}
		if ((dragEdges & Rectangle.OUT_RIGHT) == Rectangle.OUT_RIGHT) {
			bounds.width += dx;
		}
		if ((dragEdges & Rectangle.OUT_TOP) == Rectangle.OUT_TOP) {
			bounds.y += dy;
			bounds.height -= dy;
		}
		if ((dragEdges & Rectangle.OUT_BOTTOM) == Rectangle.OUT_BOTTOM) {
			bounds.height += dy;
		}
	}

	/**
	 * For each side on which the anchor lies beyond the outer rectangle, that side's border
	 * thickness becomes the distance from the content edge to the anchor and the window edge moves
	 * to the anchor; other sides use the inset. Example: bounds (100,100,200,50), inset 5, anchor
	 * (150,200) gives OUT_BOTTOM, a bottom border of 50 and window (95,95,210,105).
	 */
	private void updateCalloutPlacement(int dx, int dy) {
		// Does nothing before bounds exists, such as during construction before init sizes the
		// content.
		if (bounds != null) {
			bounds.translate(dx, dy);
			Rectangle outerBounds = new Rectangle(bounds);
			int padding = getCalloutBorder().getMinInset();
			// this rectangle has to take into account the border
			outerBounds.grow(padding, padding);

			int edges = 0;
			int newX = 0, newY = 0, newWidth = 0, newHeight = 0;
			PopupController clout = getCalloutLayout();
			PopupBorder cborder = getCalloutBorder();
			Point anchor = clout.getScreenLocation();

			// Without an anchor, edges stays zero and all four sides use the plain inset.
			if (anchor != null) {
				edges = outerBounds.outcode(anchor);
			}
			if ((edges & Rectangle.OUT_LEFT) == Rectangle.OUT_LEFT) {
				cborder.setLeft(bounds.x - anchor.x);
			} else {
				cborder.setLeft(padding);
			}
			if ((edges & Rectangle.OUT_RIGHT) == Rectangle.OUT_RIGHT) {
				cborder.setRight(anchor.x - (bounds.x + bounds.width));
			} else {
				cborder.setRight(padding);
			}
			if ((edges & Rectangle.OUT_TOP) == Rectangle.OUT_TOP) {
				cborder.setTop(bounds.y - anchor.y);
			} else {
				cborder.setTop(padding);
			}
			if ((edges & Rectangle.OUT_BOTTOM) == Rectangle.OUT_BOTTOM) {
				cborder.setBottom(anchor.y - (bounds.y + bounds.height));
			} else {
				cborder.setBottom(padding);
			}

			if ((edges & Rectangle.OUT_LEFT) == Rectangle.OUT_LEFT) {
				newX = anchor.x;
			} else {
				newX = outerBounds.x;
			}

			// newWidth and newHeight hold the right and bottom coordinates until the origin is
			// subtracted below.
			if ((edges & Rectangle.OUT_RIGHT) == Rectangle.OUT_RIGHT) {
				newWidth = anchor.x;
			} else {
				newWidth = bounds.x + bounds.width + padding;
			}

			if ((edges & Rectangle.OUT_TOP) == Rectangle.OUT_TOP) {
				newY = anchor.y;
			} else {
				newY = bounds.y - padding;
			}

			if ((edges & Rectangle.OUT_BOTTOM) == Rectangle.OUT_BOTTOM) {
				newHeight = anchor.y;
			} else {
				newHeight = bounds.y + bounds.height + padding;
			}

			newWidth -= newX;
			newHeight -= newY;

			super.setBounds(newX, newY, newWidth, newHeight);
			JComponent content = clout.getContainer();
			if (content != null) {
				content.revalidate();
				repaint();
			}
		}
	}

	/**
	 * The horizontal glue on both sides centers the label, and the close button sits at the far
	 * right.
	 */
	private JPanel createTitlePanel() {
		_titlePanel = new JPanel();
		_titlePanel.setBackground(SystemColor.activeCaption);
		_titlePanel.setForeground(SystemColor.activeCaptionText);
		_titlePanel.setBorder(BorderFactory.createLineBorder(SystemColor.activeCaptionBorder));
		_titlePanel.setLayout(new BoxLayout(_titlePanel, BoxLayout.X_AXIS));

		_titleLabel = new JLabel(getTitle());
		_titlePanel.add(Box.createHorizontalGlue());
		_titlePanel.add(_titleLabel);
		_titlePanel.add(Box.createHorizontalGlue());

		ImageIcon closeI = null;
		ImageIcon closeI_s = null;
		try {
			closeI = new ImageIcon(ImageIO.read(getClass().getResource(
					"/com/esri/map/resources/close.png")));
			closeI_s = new ImageIcon(ImageIO.read(getClass().getResource(
					"/com/esri/map/resources/close_select.png")));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		JButton closeButton = null;

		// If loading the icon failed, the button falls back to a text label; the rollover icon is
		// only used when its image loaded.
		if (closeI == null)
			closeButton = new JButton("X");
		else {
			closeButton = new JButton(closeI);
			closeButton.setBorder(null);
		}
		closeButton.setBackground(SystemColor.activeCaption);
		if (closeI_s != null) {
			closeButton.setRolloverIcon(closeI_s);
			closeButton.setRolloverEnabled(true);
		}
		closeButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				closeDialog();
			}
		});

		_titlePanel.add(closeButton);
		return _titlePanel;
	}

	/**
	 * Listeners are removed before WINDOW_CLOSING is dispatched, so the window's own close
	 * handling runs after the dialog has been detached from the map and its frame.
	 */
	protected void closeDialog() {
		setVisible(false);
		if (map != null) {
			map.removeMapEventListener(mapListener);
			map.removeMouseMotionListener(dragListener);
			Container top = map.getTopLevelAncestor();
			if (top != null) {
				top.removeComponentListener(screenListener);
			}
		}
		this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	/**
	 * Registers three listeners, for the extent, map drags and the top-level window; closeDialog
	 * removes the same instances.
	 */
	private void attachToMap(JMap _map) {
		if (_map != null) {
			map = _map;

			mapListener = new MapExtentListener();
			map.addMapEventListener(mapListener);

			dragListener = new DragListener();
			map.addMouseMotionListener(dragListener);

			screenListener = new ScreenMoveListener();
			map.getTopLevelAncestor().addComponentListener(screenListener);
		}
	}

	/**
	 * The anchor is cloned before conversion so that the screen point stays intact for the delta
	 * and the new baseline. Map bounds are relative to the parent, so they are reset to the
	 * origin. Example: last anchor (300,200), now (320,190) inside the map, so the content moves
	 * by (20,-10).
	 */
	protected void updateOnAnchorMovedOnMap() {
		int dx = 0, dy = 0;
		boolean visible = visibleRequested;
		if (map != null) {
			Point anchor_ = getAnchorPoint();
			Point anchor = (Point) anchor_.clone();
			SwingUtilities.convertPointFromScreen(anchor, map);
			Rectangle mb = map.getBounds();
			// bounds are relative to the parent, not to the map itself
			mb.setLocation(0, 0);
			// handle visibility on map
			if (!mb.contains(anchor)) {
				visible = false;
			} else {
				if (moveWithAnchor) {
					dx = anchor_.x - lastAnchorPoint.x;
					dy = anchor_.y - lastAnchorPoint.y;
				}
			}
			lastAnchorPoint = anchor_;
		}
		updateCalloutPlacement(dx, dy);
		// Calls the superclass directly so that visibleRequested keeps the caller's wish and the
		// dialog reappears once the anchor is back in view.
		super.setVisible(visible);
	}

	/**
	 * The baseline is refreshed before the shift, so each window move is applied once.
	 */
	protected void updateOnAnchorMovedOnScreen() {
		int dx = 0, dy = 0;
		Point anchor = getAnchorPoint();
		if (moveWithAnchor) {
			dx = anchor.x - lastAnchorPoint.x;
			dy = anchor.y - lastAnchorPoint.y;
		}
		lastAnchorPoint = getAnchorPoint();
		updateCalloutPlacement(dx, dy);
	}

	/**
	 * Points inside the content have outcode zero and keep the default cursor; points in the
	 * surrounding border ring get the cursor for their side or corner, but only when the dialog is
	 * resizable.
	 */
	protected void updateResizeCursor(MouseEvent e) {
		Cursor newCursor = Cursor.getDefaultCursor();
		if (_resizingBounds.contains(e.getLocationOnScreen())) {
			int edges = bounds.outcode(e.getLocationOnScreen());
			boolean resizable = isResizable();
			if (resizable) {
				if ((edges & Rectangle.OUT_LEFT) == Rectangle.OUT_LEFT) {
					if ((edges & Rectangle.OUT_TOP) == Rectangle.OUT_TOP) {
						newCursor = Cursor
								.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
					} else if ((edges & Rectangle.OUT_BOTTOM) == Rectangle.OUT_BOTTOM) {
						newCursor = Cursor
								.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
					} else {
						newCursor = Cursor
								.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
					}
				} else if ((edges & Rectangle.OUT_RIGHT) == Rectangle.OUT_RIGHT) {
					if ((edges & Rectangle.OUT_TOP) == Rectangle.OUT_TOP) {
						newCursor = Cursor
								.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
					} else if ((edges & Rectangle.OUT_BOTTOM) == Rectangle.OUT_BOTTOM) {
						newCursor = Cursor
								.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
					} else {
						newCursor = Cursor
								.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
					}
				} else if ((edges & Rectangle.OUT_TOP) == Rectangle.OUT_TOP) {
					if ((edges & Rectangle.OUT_LEFT) == Rectangle.OUT_LEFT) {
						newCursor = Cursor
								.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
					} else if ((edges & Rectangle.OUT_RIGHT) == Rectangle.OUT_RIGHT) {
						newCursor = Cursor
								.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
					} else {
						newCursor = Cursor
								.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
					}
				} else if ((edges & Rectangle.OUT_BOTTOM) == Rectangle.OUT_BOTTOM) {
					if ((edges & Rectangle.OUT_LEFT) == Rectangle.OUT_LEFT) {
						newCursor = Cursor
								.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
					} else if ((edges & Rectangle.OUT_RIGHT) == Rectangle.OUT_RIGHT) {
						newCursor = Cursor
								.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
					} else {
						newCursor = Cursor
								.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
					}
				}
			}
		}
		setCursor(newCursor);
	}
}
