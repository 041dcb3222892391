package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.gps.GPSEventListener;
import com.esri.core.gps.GPSException;
import com.esri.core.gps.GPSStatus;
import com.esri.core.gps.GeoPosition;
import com.esri.core.gps.IGPSWatcher;
import com.esri.core.gps.PositionChangeType;
import com.esri.core.gps.Satellite;
import com.esri.core.gps.SerialPortGPSWatcher;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.LineSymbol;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.SymbolAlignment;
import com.esri.core.symbol.TextSymbol;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * The GPSLayer displays the location and status reported by an {@link IGPSWatcher}. The
 * {@link #getMode() mode} specifies how the map follows the current location. If the current
 * {@link GPSStatus} is anything but {@link GPSStatus#RUNNING}, then the current status will be
 * displayed with the status symbol.
 * 
 * <p>
 * The watcher is started once the layer has been added to a {@link JMap}.
 * </p>
 */
public final class GPSLayer extends GraphicsLayer {

  /**
   * Mode are the various ways the map follows the location.
   */
  public enum Mode {
    /** the map does not follow the location */
    OFF,
    /** pans the map when the location leaves the auto focus boundary of the current extent */
    AUTOPAN,
    /** rotates the map to the direction of travel and places the location at the navigation point.
     *  To specify where the current location is in the map, use
     *  {@link GPSLayer#setNavigationPointHeightFactor(double)} with a value between 0 and 1.*/
    NAVIGATION}

  private Mode mode = Mode.AUTOPAN;
  private static MarkerSymbol locationSymbol;
  /**
   * The symbols are static, so every GPSLayer shares them. A setter called on one layer changes
   * the symbol for all layers, and onStatusChanged rewrites the shared status text.
   */
  private static TextSymbol statusSymbol = new TextSymbol(10.0f, "", Color.RED);
  private static MarkerSymbol trackPointSymbol;
  private static LineSymbol trailSymbol;
  private IGPSWatcher gpsWatcher;
  private GpsEventHandler listener;
  private JMap map2;
  private static final SpatialReference geographicReference;
  private boolean needsProjection = false;
  private int autoFocusBoundary = 20;
  /**
   * With the default boundary of 20 this is -0.1. Inflating the extent by a tenth of its width and
   * height with a negative sign shrinks it into the auto-pan box. Keep it in step with
   * setAutoFocusBoundary.
   */
  private double autoPanFactor = -(autoFocusBoundary / 200.0);
  private double navigationPointHeightFactor = 0.5;
  private boolean statusVisible = true;
  private boolean trailVisible = true;
  private boolean trackPointsVisible = true;
  private boolean ownsWatcher = false;

  private volatile boolean disposed = false;

  /**
   * Initialize default symbology of GPS layer when class is accessed.
   */
  static {
    InputStream input = GPSLayer.class.getResourceAsStream("resources/arrow.png");
    try {
      BufferedImage icon = ImageIO.read(input);
      locationSymbol = new PictureMarkerSymbol(icon);
      locationSymbol.setAlignment(SymbolAlignment.MAP);
    } catch (Exception e) {
      // you can log the stack trace but we throw an exception
      try {
        input.close();
      } catch (IOException e1) {
        e1.printStackTrace();
      }
      // A missing or unreadable arrow image makes class initialization fail. The new exception
      // keeps the stack trace but not the message or cause.
      RuntimeException re = new RuntimeException();
      re.setStackTrace(e.getStackTrace());
      throw re;
    }
    statusSymbol.setOffsetX(16f);
    statusSymbol.setOffsetY(16f);
    try {
      // Closes the stream on the success path. The failure path closes it in the catch block.
      input.close();
    } catch (IOException e1) {
      e1.printStackTrace();
    }

    trackPointSymbol = new SimpleMarkerSymbol(Color.GREEN, 10, SimpleMarkerSymbol.Style.CIRCLE);
    trailSymbol = new SimpleLineSymbol(Color.RED, 2f);
    // Incoming GPS positions are taken to be in this geographic reference.
    geographicReference = SpatialReference.create(4326);

  }

  /**
   * Constructs a GPS layer with a new {@link SerialPortGPSWatcher}, which is disposed
   * together with this layer.
   */
  public GPSLayer() {
    this(new SerialPortGPSWatcher());
    // This is set only after construction succeeds, so dispose only disposes watchers this layer
    // created itself.
    ownsWatcher = true;
  }

  /**
   * Constructs a GPS layer with the specified {@link IGPSWatcher}.
   * 
   * @param gpsWatcher the {@link IGPSWatcher} to use
   * @throws NullPointerException if the specified watcher is null.
   */
  public GPSLayer(final IGPSWatcher gpsWatcher) {
    if (gpsWatcher == null) {
      throw new NullPointerException("Watcher should not be null.");
    }
    this.gpsWatcher = gpsWatcher;

    // The listener is attached now, but the watcher is started only once the layer has a map, in
    // updateSpatialReferenceStatus.
    registerListener();
  }

  /**
   * Adds listeners for the respective {@link IGPSWatcher}.
   */
  private void registerListener() {
    listener = new GpsEventHandler();
    try {
      gpsWatcher.addListener(listener);
    } catch (GPSException e) {
      // you can log the stack trace but we throw an exception
      RuntimeException re = new RuntimeException(e.getLocalizedMessage());
      re.setStackTrace(e.getStackTrace());
      throw re;
    }
  }

  /**
   * Returns the current mode.
   * 
   * <p><strong>Defaults:</strong>
   * <ul>{@link Mode#AUTOPAN}</ul>
   * </p>
   * 
   * @return the mode of display
   * @see #setMode(Mode)
   */
  public Mode getMode() {
    return mode;
  }

  /**
   * Sets the mode for display. A <code>null</code> mode is ignored. When leaving
   * {@link Mode#NAVIGATION}, the map rotation is reset.
   * 
   * <p><strong>Defaults:</strong>
   * <ul>{@link Mode#AUTOPAN}</ul>
   * </p>
   * 
   * @param mode a display mode
   */
  public void setMode(final Mode mode) {

    if (mode == null || this.mode == mode) {
      // Do nothing
      return;
    }

    // Without a map there is no rotation to reset, so only the mode is stored.
    if (this.map2 == null) {
      this.mode = mode;
      return;
    }

    // Reset the map rotation
    if (this.mode == Mode.NAVIGATION) {
      // The rotation is reset only when leaving NAVIGATION while a map is present.
      map2.setRotation(0);
    }
    this.mode = mode;
  }

  /**
   * Returns the navigation point height factor used in navigation mode.
   * 
   * <p><strong>Defaults:</strong>
   * <ul>1/2 of the view extent height</ul>
   * </p>
   * 
   * @return the navigation point height factor
   * @see #setNavigationPointHeightFactor(double)
   */
  public double getNavigationPointHeightFactor() {
    return navigationPointHeightFactor;
  }

  /**
   * Sets the navigation point height factor.
   * 
   * <p><strong>Defaults:</strong>
   * <ul>1/2 of the view extent height</ul>
   * </p>
   * 
   * @param navigationPointHeightFactor a value between 0 and 1
   * @throws IllegalArgumentException if the value is less than 0 or greater than 1
   * @see #getNavigationPointHeightFactor()
   */
  public void setNavigationPointHeightFactor(final double navigationPointHeightFactor) {
    // Both 0 and 1 are accepted.
    if (navigationPointHeightFactor < 0 || navigationPointHeightFactor > 1) {
      throw new IllegalArgumentException("Navigation Point Height Factor should not be less than 0 or greater than 1.");
    }

    this.navigationPointHeightFactor = navigationPointHeightFactor;
  }

  /**
   * Returns the auto focus boundary.
   * 
   * <p><strong>Defaults:</strong>
   * <ul>{20} of the view extent</ul>
   * </p>
   * 
   * @return autoFocusBoundary
   * @see #setAutoFocusBoundary(int)
   */
  public int getAutoFocusBoundary() {
    return autoFocusBoundary;
  }

  /**
   * Sets the auto focus boundary (in percentage between 1 and 49) that creates a barrier 
   * that the current location indicator can travel before an automatic pan will occur.
   * 
   * <p><strong>Defaults:</strong>
   * <ul>{20} of the view extent</ul>
   * </p>
   * 
   * @param autoFocusBoundary an integer between 1 and 49
   * @throws IllegalArgumentException if the value is outside that range
   * @see #getAutoFocusBoundary()
   */
  public void setAutoFocusBoundary(final int autoFocusBoundary) {
    // The 1 to 49 range keeps autoPanFactor between -0.005 and -0.245.
    if (autoFocusBoundary < 1 || autoFocusBoundary > 49) {
      throw new IllegalArgumentException("Value for autoFocusBoundary should be positive and less than 50.");
    }

    this.autoFocusBoundary = autoFocusBoundary;

    // Negative factor shrinks the extent to the boundary
    autoPanFactor = -(autoFocusBoundary / 200.0);
  }

  /**
   * Returns whether {@link GPSStatus} for {@link IGPSWatcher} is shown.
   * 
   * <p><strong>Defaults:</strong>
   * <ul>{true}</ul>
   * </p>
   * 
   * @return <code>true</code> if toggle is enabled; <code>false</code> otherwise
   * @see #setShowStatus(boolean)
   */
  public boolean showStatus() {
    return statusVisible;
  }

  /**
   * Sets whether {@link GPSStatus} for {@link IGPSWatcher} is shown.
   * 
   * <p><strong>Defaults:</strong>
   * <ul>{true}</ul>
   * </p>
   * 
   * @param showStatus <code>true</code> to enable the status display; 
   *            <code>false</code> to disable
   * @see #showStatus()
   */
  public void setShowStatus(final boolean showStatus) {
    statusVisible = showStatus;
  }

  /**
   * Returns whether trail symbol for {@link IGPSWatcher} is shown.
   * 
   * <p><strong>Defaults:</strong>
   * <ul>{true}</ul>
   * </p>
   * 
   * @return <code>true</code> if toggle is enabled; <code>false</code> otherwise
   * @see #setShowTrail(boolean)
   */
  public boolean showTrail() {
    return trailVisible;
  }

  /**
   * Sets whether trail symbol for {@link IGPSWatcher} is shown.
   * 
   * <p><strong>Defaults:</strong>
   * <ul>{true}</ul>
   * </p>
   * 
   * @param showTrail <code>true</code> to enable the trail display; 
   *            <code>false</code> to disable
   * @see #showTrail()
   */
  public void setShowTrail(final boolean showTrail) {
    trailVisible = showTrail;
  }

  /**
   * Returns whether track point symbol for {@link IGPSWatcher} is shown.
   * 
   * <p><strong>Defaults:</strong>
   * <ul>{true}</ul>
   * </p>
   * 
   * @return <code>true</code> if toggle is enabled; <code>false</code> otherwise
   * @see #setShowTrackPoints(boolean)
   */
  public boolean showTrackPoints() {
    return trackPointsVisible;
  }

  /**
   * Sets whether track point symbol for {@link IGPSWatcher} is shown.
   * 
   * <p><strong>Defaults:</strong>
   * <ul>{true}</ul>
   * </p>
   * 
   * @param showTrackPoints <code>true</code> to enable the track point display; 
   *            <code>false</code> to disable
   * @see #showTrackPoints()
   */
  public void setShowTrackPoints(final boolean showTrackPoints) {
    trackPointsVisible = showTrackPoints;
  }

  /**
   * Allows a custom {@link MarkerSymbol} to be set for the current location indicator. 
   * 
   * <p><strong>Defaults:</strong>
   * <ul>Uses an arrow symbol that comes with this distribution located as a resource</ul>
   * </p>
   * 
   * @param symbol {@link MarkerSymbol} for displaying location marker
   * @throws NullPointerException if symbol is <code>null</code>
   */
  public void setLocationSymbol(final MarkerSymbol symbol) {
    if (symbol == null) {
      throw new NullPointerException("Symbol should not be null.");
    }
    locationSymbol = symbol;
  }

  /**
   * Allows a custom {@link TextSymbol} to be set for displaying the current status of 
   * the GPS. The setup of TextSymbol will determine how the status will be displayed. 
   * If status symbol text is <code>null</code>, the status text will be set to "Status: ".
   * 
   * <p><strong>Defaults:</strong>
   * <ul>A red {@link TextSymbol} of size 10 with an offset of 16 in x and y</ul>
   * </p>
   * 
   * @param symbol {@link TextSymbol} for displaying status marker
   * @throws NullPointerException if TextSymbol is <code>null</code>.
   */
  public void setStatusSymbol(final TextSymbol symbol) {
    if (symbol == null) {
      throw new NullPointerException("Symbol should not be null.");
    }

    if (symbol.getText() == null) {
      // The text is only a placeholder, because onStatusChanged replaces it with the status name.
      symbol.setText("Status: ");
    }

    statusSymbol = symbol;
  }

  /**
   * Allows a custom {@link MarkerSymbol} to be set for displaying where the GPS has been.
   * 
   * <p><strong>Defaults:</strong>
   * <ul>{@link SimpleMarkerSymbol} with a style {@link SimpleMarkerSymbol.Style#CIRCLE}, size {10}
   * and color {Color#GREEN}.</ul>
   * </p>
   * 
   * @param symbol the {@link MarkerSymbol} for location trail
   * @throws NullPointerException if symbol is <code>null</code>.
   */
  public void setTrackPointSymbol(final MarkerSymbol symbol) {
    if (symbol == null) {
      throw new NullPointerException("Symbol should not be null.");
    }
    trackPointSymbol = symbol;
  }

  /**
   * Allows a custom {@link LineSymbol} to be set for displaying the trail of a location.
   * 
   * <p><strong>Defaults:</strong>
   * <ul>{@link SimpleLineSymbol} with color {Color#RED} and width {2}.</ul>
   * </p>
   * 
   * @param symbol the {@link LineSymbol} for location trail
   * @throws NullPointerException if symbol is <code>null</code>.
   */
  public void setTrailSymbol(final LineSymbol symbol) {
    if (symbol == null) {
      throw new NullPointerException("Symbol should not be null.");
    }
    trailSymbol = symbol;
  }

  /**
   * A private class that handles for position and status change. Its responsibility is two
   * fold. First, it will update the status in the map. Next, it will position the
   * location with the the current selected {@link GPSLayer.Mode}.
   */
  private class GpsEventHandler implements GPSEventListener {
    /**
     * -1 means no graphic has been added yet.
     */
    private int locationGraphicId = -1;
    private Point currentPoint, previousPoint;
    private int statusGraphicId = -1;
    private long autoPanCount = 0;

    public GpsEventHandler() {
      super();
    }

    @Override
    public void onStatusChanged(final GPSStatus newStatus) {
      // When status display is off, an earlier status graphic is left on the map.
      if (!statusVisible || disposed) {
        return;
      }

      // At most one status graphic is kept. A change back to RUNNING only removes the old graphic.
      if (statusGraphicId != -1) {
        removeGraphic(statusGraphicId);
      }

      if (newStatus != GPSStatus.RUNNING) {
        statusSymbol.setText(newStatus.toString());

        if (currentPoint == null && map2 == null) {
          // We don't have a point to position our text
          return;
        }

        // Before the first fix, the text is placed at the map center. This needs map2.
        Point point = currentPoint == null ? map2.getExtent().getCenter()
            : currentPoint;
        final Graphic gra = new Graphic(point, statusSymbol);
        statusGraphicId = addGraphic(gra);

      }
    }

    @Override
    public void onNMEASentenceReceived(final String newSentence) {
      // Do nothing.

    }

    @Override
    public void onSatellitesInViewChanged(final Map<Integer, Satellite> sattellitesInView) {
      // Do nothing.

    }

    @Override
    public void onPositionChanged(final GeoPosition newPosition) {

      // Updates whose change type reports no position change are dropped before anything is drawn
      // or moved.
      if (disposed || !PositionChangeType.hasPositionChanged(
          newPosition.getLocation().getPositionChangeType())) {
        // Position has not actually changed.
        return;
      }

      Point p = new Point();
      // x is longitude and y is latitude, matching the geographic reference used for projection.
      p.setX(newPosition.getLocation().getLongitude());
      p.setY(newPosition.getLocation().getLatitude());

      // project to spatial reference of map
      // we assume incoming coordinates are geographic 4326
      currentPoint = needsProjection
          ? (Point) GeometryEngine.project(p, geographicReference,
              map2.getSpatialReference())
          : p;
      // Projection can give null or an empty point. In that case nothing is drawn and
      // previousPoint is kept.
      if (currentPoint == null || currentPoint.isEmpty()) {
        // Nothing to do yet.
        return;
      }

      double angle = newPosition.getLocation().getCourseMagnetic();
      // A magnetic course of exactly 0 is treated as missing. A true heading of 0 therefore also
      // falls back to getCourse.
      if (angle == 0 || Double.isNaN(angle)) {
        // No magnetic course, fall back to the course
        angle = newPosition.getLocation().getCourse();
      }

      // Remove the previous location graphic
      if (locationGraphicId > 0) {
        removeGraphic(locationGraphicId);
      }

      if (mode != Mode.OFF) {
        // previousPoint is null only for the first position that gets this far. That fix always
        // zooms to the location in both AUTOPAN and NAVIGATION.
        if (previousPoint == null) {

          // Map calls are posted to the Swing event thread. The runnables read the currentPoint
          // field when they run, so they see the newest fix at that time, not the one that queued
          // them.
          SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
              // Always move to the first location.
              // Disable animation while zooming, restore it once the extent has changed

              final JMap.AnimationMode animationMode = map2.getAnimationMode();
              map2.setAnimationMode(JMap.AnimationMode.NONE);
              map2.zoomTo(currentPoint);
              // This is a one-shot listener. It puts back the saved animation mode on the first
              // extent change and then removes itself.
              map2.addMapEventListener(new MapEventListener() {

                @Override
                public void mapReady(MapEvent event) {
                  // do nothing

                }

                @Override
                public void mapExtentChanged(MapEvent event) {
                  // When done, reset the animation mode and remove me
                  map2.setAnimationMode(animationMode);

                  map2.removeMapEventListener(this);

                }

                @Override
                public void mapDispose(MapEvent event) {
                  // do nothing

                }
              });

            }
          });

        } else if (mode == Mode.AUTOPAN) {
          double dx = (map2.getExtent().getWidth() * autoPanFactor);
          double dy = (map2.getExtent().getHeight() * autoPanFactor);
          Envelope autoPanEnvelope = map2.getExtent();
          autoPanEnvelope.inflate(dx, dy);

          // Counts the AUTOPAN updates since the last pan. The first update after a pan brings it
          // to 1.
          autoPanCount++;

          if (!autoPanEnvelope.contains(currentPoint)) {

            SwingUtilities.invokeLater(new Runnable() {

              @Override
              public void run() {
                map2.panTo(currentPoint);

              }
            });

            // Also zoom if the location left the boundary within 5 updates of the last pan
            if (autoPanCount < 5) {

              SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                  map2.zoom(2, currentPoint);
                }
              });
            }

            // Reset counter
            autoPanCount = 0;

          }
        } else if (mode == Mode.NAVIGATION) {

          panToCourse(currentPoint, angle);
        }
      }

      // Draw trail between current location and last location, if trail is enabled
      if (trailVisible && previousPoint != null) {
        // Each update adds a separate one-segment graphic, and these graphics are never removed by
        // this handler.
        Polyline trail = new Polyline();
        trail.startPath(previousPoint);
        trail.lineTo(currentPoint);
        final Graphic gra = new Graphic(trail, trailSymbol);
        addGraphic(gra);
      }

      // Draw trail point at previous location
      if (trackPointsVisible && previousPoint != null) {

        // Use a copy of the previous point for the track point graphic
        Point ptTrail = new Point(
            previousPoint.getX(), previousPoint.getY());
        final Graphic gra = new Graphic(ptTrail, trackPointSymbol);
        addGraphic(gra);

      }

      // Set the angle of our symbol if the angle is not NaN
      if (!Double.isNaN(angle)) {
        // The angle is set on the shared symbol before the graphic is created. If the angle is
        // NaN, the last angle set stays.
        locationSymbol.setAngle((float) angle);
      }

      final Graphic gra = new Graphic(currentPoint, locationSymbol);
      locationGraphicId = addGraphic(gra);

      // This point is used for the next trail segment and track point, and to tell later fixes
      // from the first one.
      previousPoint = currentPoint;
    }
  }

  /**
   * Disposes the layer and, if this layer created the {@link IGPSWatcher}, disposes the watcher.
   */
  @Override
  public void dispose() {
    // The layer is disposed first. Errors from disposing the watcher are printed and not rethrown.
    super.dispose();
    // The watcher may be the caller's and keep running: its events no longer reach this layer.
    disposed = true;

    try {
      if (gpsWatcher != null && ownsWatcher) {
        gpsWatcher.dispose();
      }
    } catch (Throwable e) {
      // we don't care
      e.printStackTrace();

    }
  }

  @Override
  protected void updateSpatialReferenceStatus(final int SRStatus) {

    super.updateSpatialReferenceStatus(SRStatus);
    try {
      // map2 is refreshed on each status update, and start is called every time a map is present.
      // Any exception is printed, not rethrown.
      map2 = getMap();
      if (map2 != null) {
        // we assume incoming coordinates are geographic 4326
        needsProjection = geographicReference.getID() != map2
            .getSpatialReference().getID();
        // start Watcher now
        gpsWatcher.start();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Sets the rotation of the map to the given angle and pans the map so that the
   * position is shown at the navigation point.
   * 
   * @param p The <code>Point</code> to show at the navigation point.
   * @param angle The angle to set the map.
   */
  private void panToCourse(final Point p, final double angle) {
    // A NaN course or an empty point leaves the rotation and extent unchanged.
    if (Double.isNaN(angle) || p.isEmpty()) {
      return;
    }
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        Point pointAsScreen = map2.toScreenPoint(p);

        // If the location cannot be mapped to the screen, neither rotation nor pan changes.
        if (pointAsScreen.isEmpty()) {
          return;
        }

        // Get the map height
        double mapHeight = map2.getSize().getHeight();

        // For the default factor 0.5 this is 0, which keeps the location at the center. For a map
        // 600 px high and a factor of 0.75 it is -150.
        double yDiff = mapHeight * (0.5 - navigationPointHeightFactor);

        // The offset is worked out from the rotation before setRotation below is applied.
        double currentAngle = map2.getRotation();

        double angleDiff;

        // Screen direction from the location to the new map center
        if (currentAngle < angle) {
          angleDiff = angle - currentAngle;
        } else {
          angleDiff = 360 - (currentAngle - angle);
        }

        // Example: if the rotation already equals the course, the else branch gives 360, and
        // adding 270 gives 630 (the same as 270). Then cos is 0 and sin is -1, so y becomes the
        // point's y minus yDiff. With yDiff -150 the new center lies 150 px below the location,
        // which shows the location above the center.
        angleDiff = angleDiff + 270;

        double x = pointAsScreen.getX() + ((yDiff) * Math.cos(Math.toRadians(angleDiff)));
        double y = pointAsScreen.getY() + ((yDiff) * Math.sin(Math.toRadians(angleDiff)));

        // Screen coordinates are truncated to whole pixels.
        Point newCenterPoint = map2.toMapPoint((int) x, (int) y);

        map2.setRotation(angle);
        map2.panTo(newCenterPoint);

      }
    });
  }
}
