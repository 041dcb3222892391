package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.runtime.ArcGISRuntime;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.WritablePixelFormat;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public final class FXMap extends Canvas {
  int mapWidth = 500;
  int mapHeight = 300;
  
  private final WritablePixelFormat<IntBuffer> pixelFormat = WritablePixelFormat.getIntArgbInstance();

  /**
   * One ARGB int per pixel, row by row.
   */
  private int[] pixelBuffer = new int[mapWidth*mapHeight];
  
  LayerList layerList = new LayerList();  
  ResolutionList resolutions = new ResolutionList();
  
  AnimationTimer renderTimer;
  MapCore mapCore;
  Point dragAnchor;

  /* Map rendering settings */
  boolean zoomSnapEnabled = true;
  float animationDuration = 0.5f;
  private Envelope previousExtent = null;
  private Image logo;
  boolean showingLogo = true;
  boolean showingCopyright = true;
  boolean hideNoDataTiles = true;
  private Grid grid = null;
  private String copyrightText = "";
  
  private ArrayList<FXMapEventListener> mapEventListeners = new ArrayList<FXMapEventListener>();

  /* Exceptions text */
  private static final String NULL_GEOMETRY_MESSAGE = "Geometry cannot be null.";
  private static final String EMPTY_GEOMETRY_MESSAGE = "Geometry cannot be empty.";
  private static final String LAYER_ERRORED_MESSAGE = "Layer has status: "+Layer.LayerStatus.ERRORED+".";
  private static final String FEATURE_LAYER_UNSUPPORTED_MESSAGE = "ArcGISFeatureLayer is not supported by the JavaFX Map. Use GeodatabaseFeatureServiceTable and FeatureLayer instead.";

  /**
   * Map view used to view {@link Layer}s. FXMap is added to any scene and handles it's own mouse interaction, zooming and panning.
   */
  public FXMap() {
    this(true);
  }
  
  /**
   * Map view used to view {@link Layer}s. FXMap is added to any scene and handles it's own mouse interaction, zooming and panning.
   * This constructor allows setting hideNoDataTiles property on the layers added to the map. The default value of this property is true.
   * 
   * @param hideNoDataTiles Visibility of tiles that contain no data. 
   */
  public FXMap(boolean hideNoDataTiles) {
    // The core starts at the same 500x300 size as the canvas and the pixel buffer; layout resizes
    // all three together later.
    mapCore = new MapCore(this, mapWidth, mapHeight, ArcGISRuntime.getDPI(), ArcGISRuntime.getRenderEngine(), false);
    // The background is opaque white as an ARGB int.
    mapCore.setBackgroundColor(0xFFFFFFFF);
    
    setWidth(mapWidth);
    setHeight(mapHeight);
    
    setFocusTraversable(true);
    
    this.hideNoDataTiles = hideNoDataTiles;

    layerList.addLayerListEventListener(new LayerListChangeListener());

    try {
      // The logo is loaded through the class loader of JMap. If that class cannot be found, logo
      // stays null and the draw loop skips it.
      Class mapClass = getClass().getClassLoader().loadClass("com.esri.map.JMap");
      logo = new Image(mapClass.getResourceAsStream("resources/esri_64x32.png"));
    } catch (ClassNotFoundException ex) {
      /* skip loading logo */
    }

    final Font copyrightFont = new Font(16);
    
    renderTimer = new AnimationTimer() {
      public void handle(long now) {
        if(mapCore.pulse()) {
          
          // A zero-sized map keeps the old pixel buffer and core size, so drawing is skipped until
          // both dimensions are positive.
          if(mapWidth > 0 && mapHeight > 0) {
            GraphicsContext graphicsContext2D = getGraphicsContext2D();
            
            try {
              mapCore.drawMapToBuffer(mapWidth, mapHeight, pixelBuffer);
            } catch (Exception e) {
              e.printStackTrace();
            }
            // The scan stride is mapWidth, so pixelBuffer must hold exactly mapWidth*mapHeight
            // ints; setMapSize keeps the two in step. If drawMapToBuffer throws, the buffer's
            // previous contents are written.
            graphicsContext2D.getPixelWriter().setPixels(0, 0, mapWidth, mapHeight, pixelFormat, pixelBuffer, 0, mapWidth);
            
            if(isShowingEsriLogo() && logo != null)
              graphicsContext2D.drawImage(logo, getWidth()-logo.getWidth(), getHeight()-logo.getHeight());
            
            if(isShowingCopyright() && copyrightText != null) {
              // Draw white text
              graphicsContext2D.setTextAlign(TextAlignment.LEFT);
              // The text is drawn twice: dark at the bottom-left corner, then white one pixel
              // right and up. The dark copy shows as a shadow on light backgrounds.
              graphicsContext2D.setTextBaseline(VPos.BOTTOM);
              graphicsContext2D.setFont(copyrightFont);
              graphicsContext2D.setFill(Color.DARKSLATEGRAY);
              graphicsContext2D.fillText(copyrightText, 0, getHeight());
              graphicsContext2D.setFill(Color.WHITE);
              graphicsContext2D.fillText(copyrightText, 1, getHeight()-1);
            }
            
            // Extent-changed fires only once an animation has settled and only when a view change
            // has recorded previousExtent. Storing the new extent first makes each settled change
            // fire once, not on every pulse.
            if(!mapCore.isAnimating() && previousExtent != null && ! previousExtent.equals(getExtent())) {
              previousExtent = getExtent();
              /* forward map extent changed event to listeners */
              fireExtentChanged();
            }
          }
        }
      }
    };
    
    renderTimer.start();
    
    /* Listener for mouse drag */
    this.addEventHandler(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent event) {
        if(event.getButton() == MouseButton.PRIMARY) { 
          // Clearing previousExtent stops the render timer from firing extent-changed while a drag
          // is under way; the release handler fires it once instead.
          previousExtent = null;
  
          // The first drag event records the map point under the cursor. Each later event moves
          // the anchor by the map-space distance the cursor has travelled, which keeps that point
          // under the cursor. If the anchor point is at map x 100 and the cursor now maps to 110,
          // the anchor moves by -10.
          if(dragAnchor == null) {
            double[] mapCoords = mapCore.displayToMap((float)event.getX(), (float)event.getY());
            if(mapCoords != null) 
              dragAnchor = new Point(mapCoords[0], mapCoords[1]);
            
            mapCore.setInteracting(true);
          } else {
            double[] mapCoords = mapCore.displayToMap((float)event.getX(), (float)event.getY());
            if(mapCoords != null) {
              double deltaX = mapCoords[0] - dragAnchor.getX();
              double deltaY = mapCoords[1] - dragAnchor.getY();
              double[] anchor = mapCore.getAnchor();
              mapCore.setAnchor(anchor[0] - deltaX, anchor[1] - deltaY);
            }
          }
          event.consume();
        }
      }
    });
    
    /* Listener for mouse release */
    this.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent event) {
        mapCore.setInteracting(false);
        
        if(event.getButton() == MouseButton.PRIMARY) {
          /* Reset the reference point for navigation */
          dragAnchor = null;
          mapCore.setInteracting(false);
          // Because the drag cleared previousExtent, the timer will not report this pan, so it is
          // fired here.
          fireExtentChanged();
          event.consume();
        }
      }
    });

    /* Listener for mouse press */
    this.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent event) {
        // Mouse pressed - transaction beginning
        mapCore.setInteracting(true);
        // Reset current resolution, refresh map
        resetSnapAndRefresh();
        event.consume();
      }
    });
    
    /* Listener for double click */
    this.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent event) {
        // Only double clicks zoom: the primary button zooms in and the secondary button zooms out
        // at the click point.
        if(event.getClickCount() == 2) { 
          if(event.getButton() == MouseButton.PRIMARY) {
            zoomInAt(event.getX(), event.getY());
            
          } else if(event.getButton() == MouseButton.SECONDARY) {
            zoomOutAt(event.getX(), event.getY());
  
          }
          event.consume();
        }
      }
    });

    /* Listener for mouse scroll wheel */
    this.setOnScroll(new EventHandler<ScrollEvent>() {
      @Override
      public void handle(ScrollEvent event) {
        final double deltaY = event.getDeltaY();
        final double eventX = event.getX();
        final double eventY = event.getY();
                   
        // The delta and position are copied into finals because the zoom runs later on the FX
        // thread, after the event has been consumed. A delta of exactly 0 does nothing.
        Platform.runLater(new Runnable() {
          public void run() {
            if (deltaY > 0) {
              zoomInAt(eventX, eventY);
            } 
            if (deltaY < 0) {
              zoomOutAt(eventX, eventY);
            }
          }
        });
        event.consume();
      }
    });
    
    /* Listener for key press */
    final HashSet<KeyCode> set = new HashSet<>(); 
    this.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
       
        @Override
        public void handle(KeyEvent event) {
          
            if (!set.contains(event.getCode())) {
                set.add(event.getCode());
                switch (event.getCode()) {
                case EQUALS:
                case ADD:
                    // Only animations are stopped here and the snapped level is kept, so repeated
                    // +/- presses each step one level from the last snapped value.
                    refreshMap();
                    zoomInAt(mapWidth/2.0, mapHeight/2.0);
                    break;
                case MINUS:
                case SUBTRACT:
                    refreshMap();
                    zoomOutAt(mapWidth/2.0, mapHeight/2.0);
                    break;
                default:
                    // Any other key clears the snapped level, so the next snapped zoom starts from
                    // the map's actual resolution.
                    resetSnapAndRefresh();
                    
                    switch(event.getCode()) {
                      case LEFT:
                        // With Shift held, left and right rotate by 10 degrees relative to the
                        // current orientation, while up and down set absolute angles of 0 and 180.
                        if(event.isShiftDown())
                          mapCore.rotate(mapCore.getOrientation() + 10.0, true, getAnimationDuration());
                        else
                          panLeft();
                        break;
                      case RIGHT:
                        if(event.isShiftDown())
                          mapCore.rotate(mapCore.getOrientation() - 10.0, true, getAnimationDuration());
                        else
                          panRight();
                        break;
                      case UP:
                        if(event.isShiftDown())
                          mapCore.rotate(0, true, getAnimationDuration());
                        else
                          panUp();
                        break;
                      case DOWN:
                        if(event.isShiftDown())
                          mapCore.rotate(180, true, getAnimationDuration());
                        else
                          panDown();
                        break;
                      default:
                        break;
                    }
                }
            }
            event.consume();
        }
    });
    this.addEventHandler(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() {
        @Override
        public void handle(KeyEvent event) {
          
            set.remove(event.getCode());
        }
    });
    
  }
  
  public void addMapEventListener(FXMapEventListener listener) {
    mapEventListeners.add(listener);
  }
  
  public void removeMapEventListener(FXMapEventListener listener) {
    mapEventListeners.remove(listener);
  }

  /* Event handlers */
  private void fireSpatialReferenceSet() {
    for(FXMapEventListener listener : mapEventListeners)
      listener.spatialReferenceSet(new FXMapEvent(this));
  }

  private void fireExtentChanged() {
    for(FXMapEventListener listener : mapEventListeners)
      listener.extentChanged(new FXMapEvent(this));
  }
  
  /**
   * @return The current extent of the map view
   */
  public Envelope getExtent() {
    // When the core has no extent, an empty envelope is returned rather than null.
    Envelope envelope = new Envelope();
    
    double[] extent = mapCore.getExtent();
    if(extent != null)
      envelope = new Envelope(extent[0], extent[1], extent[2], extent[3]);
    
    return envelope;
  }
  
  /**
   * @return The full extent of the map
   */
  public Envelope getFullExtent() {
    Envelope envelope = new Envelope();
    
    double[] fullExtent = mapCore.getMaxExtent();
    if(fullExtent != null)
      envelope = new Envelope(fullExtent[0], fullExtent[1], fullExtent[2], fullExtent[3]);
    
    return envelope;
  }
  
  /**
   * @return The name of the unit used in the spatial reference, null if spatial reference is not set
   */
  public String getMapUnits() {
    String s = null;
    
    SpatialReference spatialReference = getSpatialReference();
    if(spatialReference != null)
      s = spatialReference.getUnit().getDisplayName();
    
    return s;
  }
  
  /**
   * Converts a screen point to a map point
   * 
   * @param screenX The x coordinate
   * @param screenY The y coordinate
   * @return The corresponding map point (in map units)
   */
  public Point screenPointToMapPoint(int screenX, int screenY) {
    Point point = new Point();
    
    // When the core cannot convert the point, an empty Point is returned.
    double[] mapCoords = mapCore.displayToMap((float)screenX, (float)screenY);
    if(mapCoords != null)
      point.setXY(mapCoords[0], mapCoords[1]);

    return point;
  }
  
  /**
   * Converts a map point to a screen point
   * 
   * @param mapPoint The map point
   * @return The corresponding screen point
   */
  public Point mapPointToScreenPoint(Point mapPoint) {
    Point point = new Point();
    
    float[] screenCoords = mapCore.mapToDisplay(mapPoint.getX(), mapPoint.getY());
    if(screenCoords != null)
      point.setXY(screenCoords[0], screenCoords[1]);
    
    return point;
  }
  
  /**
   * @return A grid object that surrounds a MapView to display a grid  
   */
  public Grid getGrid() {
    // The grid is created on first use and the same instance is returned afterwards.
    if(grid == null)
      grid = new Grid(mapCore);
    return grid;
  }
  
  /**
   * Sets whether zoom transitions should be limited to levels of detail
   * 
   * @param zoomSnapEnabled True enables zoom snapping
   */
  public void setZoomSnapEnabled(boolean zoomSnapEnabled) {
    // Clearing the stored level makes the next snapped zoom start from the live resolution.
    this.zoomSnapEnabled = zoomSnapEnabled;
    snappedResolution = null;
  }
  
  /**
   * @return True if zoom snapping is enabled
   */
  public boolean isZoomSnapEnabled() {
    return zoomSnapEnabled;
  }
  
  /**
   * Snapping needs both the flag and at least one known resolution.
   */
  private boolean canSnapResolution() {
    return isZoomSnapEnabled() && !resolutions.isEmpty();
  }
  
  /**
   * Sets the duration of all subsequent pans, zooms, and rotations 
   * 
   * @param seconds The duration in seconds
   */
  public void setAnimationDuration(float seconds) {
    // A duration of zero is allowed.
    if(seconds < 0)
      throw new RuntimeException("Animation duration cannot be less than zero.");
    this.animationDuration = seconds;
  }
  
  /**
   * @return The current animation duration in seconds
   */
  public float getAnimationDuration() {
    return this.animationDuration;  
  }
  
  /**
   * Sets whether the map wraps around.
   * 
   * @param enable True enables wrap-around
   */
  public void setWrapAroundEnabled(boolean enable) {
    mapCore.enableWrapAround(enable);
    
    /* Enable global clipping on tiled layers when wrap-around enabled */
    for(Layer l : getLayerList())
      if( l instanceof DynamicLayer) {
        DynamicLayer tiledLayer = (DynamicLayer)l;
        tiledLayer.setClipEnabled(enable);
      }
  }
  
  /**
   * @return True if wrap-around is enabled
   */
  public boolean isWrapAroundEnabled() {
    return mapCore.isWrapAroundEnabled();
  }
  
  /**
   * Displays the logo on top of the MapView
   * 
   * @param show A boolean parameter that determines if the logo is shown
   */
  public void setShowingEsriLogo(boolean show) {
    showingLogo = show;
    mapCore.forceRedraw();
  }
  
  /**
   * @return True if MapView is displaying the logo - False if not
   */
  public boolean isShowingEsriLogo() {
    return showingLogo;
  }

  /**
   * Displays copyright text of layers as a label on the MapView
   * 
   * @param show A boolean parameter switch - Setting to true will display copyright text
   */
  public void setShowingCopyright(boolean show) {
    showingCopyright = show;
    mapCore.forceRedraw();
  }

  /**
   * @return True if MapView is displaying layer copyright text - False if not
   */
  public boolean isShowingCopyright() {
    return showingCopyright;
  }
  
  /**
   * @return The current resolution (map units per pixel).
   */
  public double getResolution() {
    return mapCore.getResolution();
  }

  /**
   * Sets the map view to a given resolution
   * 
   * @param resolution A given resolution (map units per pixel).
   */
  public void setResolution(double resolution) {
    mapCore.setResolution(resolution);
  }

  /**
   * @return The current scale
   */
  public double getScale() {
    return mapCore.getScale();
  }

  /**
   * Sets the map view to show the given scale
   * 
   * @param scale The given scale
   */
  public void setScale(double scale) {
    mapCore.setScale(scale);

  }

  /**
   * Sets the rotation angle used by the map view
   * 
   * @param degrees The rotation angle in degrees 
   */
  public void setRotation(double degrees) {
    // Every view change records previousExtent before it starts, so the render timer can fire
    // extent-changed once the change has settled.
    previousExtent = getExtent();
    mapCore.rotate(degrees, false, 0);
  }

  /**
   * Rotates the map view to the given angle
   * 
   * @param degrees The rotation angle in degrees
   */
  public void rotateTo(double degrees) {
    rotateTo(degrees, getAnimationDuration());
  }

  /**
   * Rotates the map view to the given angle with a given duration
   * 
   * @param degrees The rotation angle in degrees
   * @param duration The animation duration in seconds
   */
  public void rotateTo(double degrees, float duration) {
    previousExtent = getExtent();
    mapCore.rotate(degrees, true, duration);
  }

  /**
   * Rotates the map view about a given point to a given angle
   * 
   * @param degrees The rotation angle in degrees
   * @param x The x screen coordinate
   * @param y The y screen coordinate
   */
  public void rotateTo(double degrees, float x, float y) {
    rotateTo(degrees, x, y, getAnimationDuration());
  }
  
  /**
   * Rotates the map view about a given point to a given angle with a given duration
   * 
   * @param degrees The rotation angle in degrees
   * @param x The x screen coordinate
   * @param y The y screen coordinate
   * @param duration The animation duration in seconds
   */
  public void rotateTo(double degrees, float x, float y, float duration) {
    previousExtent = getExtent();
    mapCore.rotateAt(degrees, x, y, true, duration);
  }
  
  /**
   * Sets the rotation angle of the map view about a given point
   * 
   * @param degrees The rotation angle in degrees
   * @param x The x screen coordinate
   * @param y The y screen coordinate
   */
  public void setRotation(double degrees, float x, float y) {
    previousExtent = getExtent();
    mapCore.rotateAt(degrees, x, y, false, 0);
  }
  
  /**
   * Gets the current rotation angle 
   * 
   * @return The current rotation angle in degrees
   */
  public double getRotation() {
    return mapCore.getOrientation();
  }

  /**
   * Pans the map view by the given screen distances
   * 
   * @param deltaX The distance along x in screen units
   * @param deltaY The distance along y in screen units
   */
  public void pan(double deltaX, double deltaY) {
    pan(deltaX, deltaY, getAnimationDuration());
  }

  /**
   * Pans the map view by the given screen distances with a given duration
   * 
   * @param deltaX The distance along x in screen units
   * @param deltaY The distance along y in screen units
   * @param duration The animation duration in seconds
   */
  public void pan(double deltaX, double deltaY, float duration) {
    previousExtent = getExtent();
    mapCore.pan((float) deltaX, (float) deltaY, true, duration);
  }

  /**
   * Pans the map view to the given map coordinates
   * 
   * @param x The x map coordinate
   * @param y The y map coordinate
   */
  public void panTo(double x, double y) {
    previousExtent = getExtent();
    mapCore.panTo(x, y, true, animationDuration);
  }

  /**
   * Pans the map view to the given map coordinates with a given duration
   * 
   * @param x The x map coordinate
   * @param y The y map coordinate
   * @param duration The animation duration in seconds
   */
  public void panTo(double x, double y, float duration) {
    previousExtent = getExtent();
    mapCore.panTo(x, y, true, duration);
  }

  /**
   * Pans the map view to the given geometry with a given duration
   * 
   * @param geometry The geometry object
   * @param duration The animation duration in seconds
   */
  public void panTo(Geometry geometry, float duration) {
    if(geometry == null)
      throw new RuntimeException(FXMap.NULL_GEOMETRY_MESSAGE);
    
    if(geometry.isEmpty())
      throw new RuntimeException(FXMap.EMPTY_GEOMETRY_MESSAGE);
    
    previousExtent = getExtent();
    Point p = getGeometryCenter(geometry);
    mapCore.panTo(p.getX(), p.getY(), true, duration);
  }
  
  /**
   * Pans the map view to the given geometry
   * 
   * @param geometry The geometry object
   */
  public void panTo(Geometry geometry) {
    panTo(geometry, getAnimationDuration());
  }

  /**
   * Zooms the map view to the given geometry.
   * 
   * @param geometry The geometry object
   */
  public void zoomTo(Geometry geometry) {
    zoomTo(geometry, getAnimationDuration());
  }

  /**
   * Zooms the map view to the given geometry with the given duration.
   * 
   * @param geometry The geometry object
   * @param animationDuration The animation duration in seconds
   */
  public void zoomTo(Geometry geometry, float animationDuration) {
    if(geometry == null)
      throw new RuntimeException(FXMap.NULL_GEOMETRY_MESSAGE);
    
    if(geometry.isEmpty())
      throw new RuntimeException(FXMap.EMPTY_GEOMETRY_MESSAGE);
        
    previousExtent = getExtent();
    resetSnapAndRefresh();
    Point p = getGeometryCenter(geometry);
    
    Envelope envelope = new Envelope();
    geometry.queryEnvelope(envelope);
    Point p1 = mapPointToScreenPoint(envelope.getLowerLeft());
    Point p2 = mapPointToScreenPoint(envelope.getLowerRight());
    Point p3 = mapPointToScreenPoint(envelope.getUpperLeft());
    
    // A screen-space box is built from three projected corners: its width runs from lower-left to
    // lower-right and its height from lower-left to upper-left.
    Envelope envelope1 = new Envelope(p1.getX(), p1.getY(), p2.getX(), p3.getY());

    double pixelsWide = envelope1.getWidth();
    double pixelsHigh = envelope1.getHeight();
    double xFactor = getWidth() / pixelsWide;
    double yFactor = getHeight() / pixelsHigh;
    // The smaller factor makes the geometry fit in both directions. On a 500x300 canvas, a
    // geometry 250 px wide and 50 px high gives factors 2 and 6, so the resolution is halved.
    double factor = xFactor < yFactor ? xFactor : yFactor;
    double resolution = getResolution() / factor;

    if(canSnapResolution())
      resolution = snapToNearestResolution(resolution);

    mapCore.zoomToMapPointAtResolution(resolution, (float) p.getX(), (float) p.getY(), true, animationDuration);
  }

  /**
   * Zooms the map view by a given factor with the animation duration set by {@link #setAnimationDuration}.
   * 
   * @param factor The given factor
   */
  public void zoomByFactor(double factor) {
    zoomByFactor(factor, getAnimationDuration());
  }
  
  /**
   * Zooms the map view by a given factor with a given duration
   * 
   * @param factor The given factor
   * @param animationDuration The animation duration in seconds
   */
  public void zoomByFactor(double factor, float animationDuration) {
    previousExtent = getExtent();
    resetSnapAndRefresh();
    mapCore.zoom(factor, (float)getWidth() / 2, (float)getHeight() / 2, true, animationDuration);
  }

  /**
   * Zooms the map view to a given resolution
   * 
   * @param resolution The given resolution (map units per pixel).
   */
  public void zoomToResolution(double resolution) {
    zoomToResolution(resolution, getAnimationDuration());
  }
  
  /**
   * Zooms the map view to a given resolution 
   * 
   * @param resolution The given resolution (map units per pixel).
   * @param duration The animation duration in seconds
   */
  public void zoomToResolution(double resolution, float duration) {
    previousExtent = getExtent();
    resetSnapAndRefresh();
    mapCore.zoomToResolutionCentered(resolution, (float)getWidth() / 2, (float)getHeight() / 2, true, duration);
  }

  /* Center of the geometry's envelope */
  private Point getGeometryCenter(Geometry geometry) {
    if(geometry == null)
      throw new RuntimeException(NULL_GEOMETRY_MESSAGE);
    
    if(geometry.isEmpty())
      throw new RuntimeException(EMPTY_GEOMETRY_MESSAGE);
    
    Point center = null;
    Envelope envelope;
    
    if (geometry instanceof Envelope)
      envelope = (Envelope) geometry;
    else {
      envelope = new Envelope();
      geometry.queryEnvelope(envelope);
    }
    
    center = envelope.getCenter();
    
    return center;
  }
  
  /* Layer operations */
  private void addLayer(Layer layer, int layerIndex) {
    if (layer instanceof ArcGISFeatureLayer)
      throw new RuntimeException(FEATURE_LAYER_UNSUPPORTED_MESSAGE);
    
    layer.setFXMap(this);

    // A layer is registered with the core only when uninitialized or initialized; any other status
    // is left unregistered. Uninitialized layers start initializing first and then fall through to
    // be registered like initialized ones.
    switch(layer.getStatus()) {
      case ERRORED:
        throw new IllegalStateException(LAYER_ERRORED_MESSAGE);
      case UNINITIALIZED:
        layer.initializeAsync();
        // falls through to register the layer
      case INITIALIZED:
        layer.addLayerInitializeCompleteListener(new LayerInitListener());
        mapCore.addLayer(layer.getLayerHandle(), layerIndex);
        break;
      default:
        break;
    }
  }
 
  private void removeLayer(Layer layer, int layerIndex) {
    mapCore.removeLayerAt(layerIndex);
    layer.setFXMap(null);
  }
  
  private void moveLayer(int oldIndex, int newIndex) {
    mapCore.reorderLayer(oldIndex, newIndex);
  }
  
  /**
   * Sets the extent of the map view to a given geometry
   * 
   * @param geometry The given geometry
   */
  public void setExtent(Geometry geometry) {
    if(geometry == null)
      throw new RuntimeException(NULL_GEOMETRY_MESSAGE);
    
    if(geometry.isEmpty())
      throw new RuntimeException(EMPTY_GEOMETRY_MESSAGE);
    
    previousExtent = getExtent();
    Envelope envelope = new Envelope();
    geometry.queryEnvelope(envelope);
    
    if(!envelope.isEmpty())
      mapCore.setExtent(envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax());
  }
  
  /**
   * @return The list of layers added to the map
   */
  public LayerList getLayerList() {
    return layerList;
  }
  
  /**
   * @return The spatial reference used by the map
   */
  public SpatialReference getSpatialReference() {
    return mapCore.getSpatialReference();
  }

  /* Notifies of the fact that the renderer has initialized the spatial reference */
  void spatialReferenceInitialized() {
    // Layer updates and listener calls are deferred to the FX application thread.
    Platform.runLater(new Runnable() {
      public void run() {
        
        /* Set layer spatial reference */
        for(Layer layer : getLayerList())
          layer.setSpatialReference(getSpatialReference());
        
        /* Send spatial reference set event */
        fireSpatialReferenceSet();
      }
    });
  }
  
  void requestResourceDownload(String url) {
    // The fetch runs on the shared executor, so the calling thread does not block on network I/O.
    TaskExecutors.executor.submit(new ResourceDownloader(url));
  }
  
  private void zoomInAt(double x, double y) {
    previousExtent = getExtent();
    
    // Without snapping, each step zooms by a factor of 2 (0.5 when zooming out). With snapping, it
    // moves one level and keeps the given screen point fixed.
    if(!canSnapResolution())
      mapCore.zoom(2, (float)x, (float)y, true, getAnimationDuration());
    else
      mapCore.zoomToResolutionAnchored(snapUpResolution(mapCore.getResolution()), (float)x, (float)y, true, getAnimationDuration());
  }
  
  private void zoomOutAt(double x, double y) {
    previousExtent = getExtent();
    
    if(!canSnapResolution())
      mapCore.zoom(0.5d, (float)x, (float)y, true, getAnimationDuration());
    else
      mapCore.zoomToResolutionAnchored(snapDownResolution(mapCore.getResolution()), (float)x, (float)y, true, getAnimationDuration());
  }
  
  private void panLeft() {
    // Keyboard pans move a quarter of the view, 125 px on a 500 px wide map. The sign follows the
    // convention of mapCore.pan.
    panBy(mapWidth*0.25, 0);
  }
  
  private void panRight() {
    panBy(-mapWidth*0.25, 0);
  }
  
  private void panUp() {
    panBy(0, mapHeight*0.25);
  }
  
  private void panDown() {
    panBy(0, -mapHeight*0.25);
  }
  
  private void panBy(double dX, double dY) {
    previousExtent = getExtent();
    mapCore.pan((float)dX, (float)dY, true, getAnimationDuration());
  }
  
  @Override
  protected void finalize() {
    dispose();
  }
  
  public void dispose() {
    // The timer is stopped before the core is released, so no pulse reaches a released core.
    renderTimer.stop();
    mapCore.release();
  }
  
  public boolean isResizable() {
    return true;
  }

  public double maxWidth(double width) {
    return Double.MAX_VALUE;
  }

  public double maxHeight(double height) {
    return Double.MAX_VALUE;
  }
  
  public double minHeight(double height) {
    return Double.MIN_VALUE;
  }

  public double minWidth(double width) {
    return Double.MIN_VALUE;
  }

  /**
   * The extent is recorded before resizing so the timer reports the change that results. The
   * buffer and core size change only for positive dimensions.
   */
  private void setMapSize(int newWidth, int newHeight) {
    previousExtent = getExtent();

    if(newWidth != mapWidth || newHeight != mapHeight) {
      mapWidth = newWidth;
      mapHeight = newHeight;
      
      setWidth(mapWidth);
      setHeight(mapHeight);
      
      if(mapWidth > 0 && mapHeight > 0) {
        // Refresh pixel buffer
        pixelBuffer = new int[mapWidth*mapHeight];
        
        mapCore.setSize(mapWidth, mapHeight);
      }
    }
  }

  public void resize(double width, double height) {
    // The casts truncate fractional sizes, so a width of 499.7 becomes 499.
    setMapSize((int)width, (int)height);
  }

  public void resizeRelocate(double x, double y, double width, double height) {
    setMapSize((int)width, (int)height);
  }
  
  void refreshMap() {
    mapCore.stopAnimations();
  }
  
  void resetSnapAndRefresh() {
    refreshMap();
    snappedResolution = null;
  }
  
  private Double snappedResolution;
  
  /**
   * On the first step after a reset, the live resolution seeds snappedResolution. Later calls step
   * from the stored value instead, so quick repeated zooms during an animation each advance one
   * level. At the end of the list the value stays put.
   */
  double snapUpResolution(double res) {
    synchronized (resolutions.getSyncObject()) {
      if(snappedResolution == null)
        snappedResolution = res;
      
      Double higherRes = resolutions.higher(snappedResolution);
      
      if(higherRes != null)
        snappedResolution = higherRes;
    
      return snappedResolution;
    }
  }
  
  double snapDownResolution(double res) {
    synchronized (resolutions.getSyncObject()) {
      if(snappedResolution == null)
        snappedResolution = res;
      
      Double lowerRes = resolutions.lower(snappedResolution);
      
      if(lowerRes != null)
        snappedResolution = lowerRes;
    
      return snappedResolution;
    }
  }
  
  /**
   * An exact match is returned unchanged. Past either end of the list, the missing neighbour falls
   * back to lowest() or highest(). Ties go to the higher neighbour: with neighbours 2 and 4, 2.9
   * gives 2 and 3.0 gives 4.
   */
  double snapToNearestResolution(double res) {
    synchronized (resolutions.getSyncObject()) {
      if(resolutions.contains(res))
        return res;
      
      double lower = resolutions.lower(res) != null ? resolutions.lower(res) : resolutions.lowest();
      double higher = resolutions.higher(res) != null ? resolutions.higher(res) : resolutions.highest();
  
      if(Math.abs(res - lower) < Math.abs(res - higher))
        return lower;
      else
        return higher;
    }
  }
  
  public class ResourceDownloader implements Runnable {
    private String url;
    public ResourceDownloader(String url) {
      this.url = url;
    }

    public void run() {
      try {
        byte[] bytes = ResourceFetcher.fetch(url, null);
        mapCore.setResource(url, bytes);
      } catch (Exception e) {
        mapCore.resourceError(url);
      }
    }
  }
  
  class LayerListChangeListener implements LayerListEventListener {

    @Override
    public void layerAdded(LayerEvent event) {
      addLayer(event.getChangedLayer(), event.getLayerIndex());
    }

    @Override
    public void multipleLayersAdded(LayerEvent event) {
      for (Map.Entry<Integer, Layer> entry : event.getChangedLayers().entrySet()) {
        addLayer(entry.getValue(), entry.getKey().intValue());
      }
    }
    
    @Override
    public void layerRemoved(LayerEvent event) {
      removeLayer(event.getChangedLayer(), event.getLayerIndex());
    }

    @Override
    public void multipleLayersRemoved(LayerEvent event) {
      Set<Integer> set = event.getChangedLayers().keySet();
      // The key set has no guaranteed order, so the indices are copied and sorted before the
      // descending walk.
      Integer[] indices = set.toArray(new Integer[set.size()]);
      Arrays.sort(indices);
      
      // Indices are removed from highest to lowest so each removal leaves the lower indices still
      // to be removed unchanged; removing {1, 3} in ascending order would shift the layer at 3
      // down to 2 before it is reached.
      for(int i = indices.length - 1; i != -1; i--) {
        int layerIndex = indices[i];
        Layer layer = event.getChangedLayers().get(layerIndex);
        removeLayer(layer, layerIndex);
      }
    }

    @Override
    public void layerMoved(LayerEvent event) {
      moveLayer(event.getOldIndex(), event.getNewIndex());
    }
  }
  
  class LayerInitListener implements LayerInitializeCompleteListener {
    @Override
    public void layerInitializeComplete(LayerInitializeCompleteEvent e) {
      // The listener removes itself first, so each layer is handled once even though a new
      // listener is added per addLayer call.
      e.getLayer().removeLayerInitializeCompleteListener(this);
      Layer layer = e.getLayer();

      switch(layer.getStatus()) {
        case ERRORED:
          throw new IllegalStateException(FXMap.LAYER_ERRORED_MESSAGE);
        case UNINITIALIZED:
          throw new RuntimeException();
        case INITIALIZED:
          // The layer's resolutions are merged into the shared list, and the map's minimum
          // resolution follows the lowest entry after each layer initializes.
          resolutions.addFromLayer(layer);
          
          if(!resolutions.isEmpty()) {
            Double lowestResolution = resolutions.lowest();
            
            if(lowestResolution != null)
              mapCore.setMinResolution(lowestResolution);
          }
              
          if (layer instanceof DynamicLayer) {
            DynamicLayer tiledLayer = (DynamicLayer)layer;
            // Layers that finish initializing later pick up the current wrap-around clipping
            // setting here, because setWrapAroundEnabled only reaches layers already in the list.
            tiledLayer.setClipEnabled(isWrapAroundEnabled());
          }
          
          layer.setSpatialReference(getSpatialReference());

          layer.setHidingNoDataTiles(hideNoDataTiles);

          String s = "";
          final String cr = "\n ";
          if(layer instanceof OpenStreetMapLayer)
            s = "\u00a9 OpenStreetMap contributors";
          else
            s = layer.getCopyrightText();
            
          if(s != null)
            copyrightText += (copyrightText != "" ? cr+s : s);
          break;
        default:
          break;
      }
    }
  }
}
