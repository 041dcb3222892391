package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.map.MapTipPopup;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.color.ColorUtil;
import com.esri.core.internal.htmlpane.HtmlPaneFactory;
import com.esri.core.map.Feature;
import com.esri.core.map.TimeExtent;
import com.esri.core.portal.WebMap;
import com.esri.core.symbol.Symbol;
import com.esri.map.popup.PopupDialog;
import com.esri.runtime.ArcGISRuntime;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.beans.Beans;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * <p><code>JMap</code> is the main component to represent a map. At design time a <code>JMap</code>
 * displays its class name when dropped onto the BeanBox or within a JavaBeans builder tool.
 * A number of the <code>JMap's</code> properties are inherited from <code>JComponent</code>,
 * such as visibility, background color, etc.
 * </p>
 * <p>To make use of <code>JMap</code> in an application the following simple steps
 * are required:
 * <ol><li>Instantiate <code>JMap</code>.
 * </li>
 * <li>Add layers to the map by instantiating <code>Layer</code> objects and adding
 * them to the <code>LayerList</code> on <code>JMap</code>.
 * </li>
 * <li>A map without layers can be given a spatial reference and full extent when it is created, for example:</li>
  *    <li>
 * <pre>
 * <code>SpatialReference sr = SpatialReference.create(3857);</code>
 * <code>Envelope entireArea =  new Envelope(-2.00375083427892E7, -2.00375083427892E7, 2.00375083427892E7, 2.00375083427892E7);</code>
 *<code>JMap myMap = new JMap(sr, entireArea);</code>
 * </pre>

  * </li>
  * </ol></p>
 * <p>At this point <code>JMap</code> is available to render all added layers , respond to
 * interaction events from the end user and a programming API is provided to access properties
 * and methods of the <code>JMap</code></p> object model.
 *
 */
public class JMap extends JComponent implements Pageable {
	 
	 
	MapCore core;
	private LayerList baseLayers = new LayerList();
	static boolean showFps = false;

	public class ResourceDownloader implements Runnable {

		private String url;

		public ResourceDownloader(String aUrl) {
			url = aUrl;
		}

		@Override
		public void run() {
			try {
				// Runs on a task executor, off the event dispatch thread. Any failure, of any
				// exception type, is reported to the core as a resource error for this URL.
				byte[] data = ResourceFetcher.fetch(url, (Map) null);
				core.setResource(url, data);
			} catch (Exception ex) {
				core.resourceError(url);
			}
		}

	}
   	 class LogoPainter {
		 
		
	    private BufferedImage logoImage;
	    private LogoLocation logoLocation;

	    /** holds the width of the logo **/
	    private int logoWidth;

	    /** holds the height of the logo image **/
	    private int logoHeight;

	    public LogoPainter(BufferedImage image, LogoLocation location) {
	      this.logoImage = image;
	      this.logoLocation = location;
	      // With no image the logo size stays 0 by 0.
	      if (logoImage != null) {
	        this.logoWidth = this.logoImage.getWidth();
	        this.logoHeight = this.logoImage.getHeight();
	      }
	    }

	    public void paintLogo(Graphics g) {

	      int xCord = 0;
	      int yCord = 0;

	      // Positions are measured back from the component's current size on each paint, so logos
	      // follow resizes. TOP_LEFT stays at the origin.
	      switch (logoLocation) {
	        case BOTTOM_LEFT:
	          yCord = (getHeight() - logoHeight);
	          break;
	        case BOTTOM_RIGHT:
	          xCord = (getWidth() - logoWidth);
	          yCord = (getHeight() - logoHeight);
	          break;
	        case TOP_LEFT:
	          break;
	        case TOP_RIGHT:
	          xCord = (getWidth() - logoWidth);
	      }

	      g.drawImage(logoImage, xCord, yCord, null);

	    }
	  }

	  enum LogoLocation {

	    BOTTOM_LEFT, BOTTOM_RIGHT, TOP_LEFT, TOP_RIGHT
	  }
  
  private MapTipPopup mapTips = null;
  private boolean showingCopyright = true;
  private JTextPane copyrightPane = null;
  private LocationOnMap copyrightLocation = LocationOnMap.BOTTOM_LEFT;
  private Dimension copyrightSize = null;
  
  private class CopyrightResizeListener extends ComponentAdapter {

    private JComponent component;

    CopyrightResizeListener(JComponent component) {
      this.component = component;
    }

    public void componentResized(ComponentEvent e) {

      if (copyrightPane != null) {
        if (copyrightSize == null) {
          copyrightPane.setSize(getWidth(), copyrightPane.getHeight());
        }
        HtmlPaneFactory.alignToComponent(copyrightPane, component, copyrightLocation);
      }
    }
  }
  
   
  class LayerListChangeListener implements LayerListEventListener {

    public void layerAdded(LayerEvent layerEvent) {
      internalAddLayer(layerEvent.getChangedLayer(), layerEvent.getLayerIndex());
    }

    @Override
    public void multipleLayersAdded(LayerEvent layerEvent) {
      for (Iterator<Entry<Integer, Layer>> it = layerEvent.getChangedLayers().entrySet().iterator(); it.hasNext();) {

        Entry<Integer, Layer> change = it.next();

        internalAddLayer(change.getValue(), change.getKey());
      }
    }

    public void layerRemoved(LayerEvent layerEvent) {
      handleLayerRemoved(layerEvent.getChangedLayer(), layerEvent.getLayerIndex());
    }

    public void multipleLayersRemoved(LayerEvent layerEvent) {

      // Indices are sorted and then walked from the highest down, so each native removal leaves
      // the lower indices still valid. For example, removing {1, 3} removes 3 and then 1. Removing
      // 1 first would shift the old 3 to 2, and the wrong native layer would go.
      Set<Integer> indexes = layerEvent.getChangedLayers().keySet();
      Integer[] idxArray = indexes.toArray(new Integer[indexes.size()]);
      Arrays.sort(idxArray);

      // iterate in reverse.
      for (int i = idxArray.length - 1; i != -1; i--) {
        Integer idx = idxArray[i];
        Layer layer = layerEvent.getChangedLayers().get(idx);
        handleLayerRemoved(layer, idx.intValue());
      }
    }

    public void layerMoved(LayerEvent layerEvent) {
      moveLayer(layerEvent.getOldIndex(), layerEvent.getNewIndex());
    }
  }

  public class LayerProgressEventListener implements ProgressEventListener {

    public LayerProgressEventListener() {
    }

    @Override
    public void progress(ProgressEvent evt) {
      handleLayerStreamProgressEvent(evt);
    }
  }
  
  /**
   * Returns the current display as a <code>BufferedImage</code>.
   *
   * @return BufferedImage representation of the current display.
   */
  public BufferedImage exportMapImage() {
    BufferedImage image = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(getWidth(), getHeight(),
        Transparency.TRANSLUCENT);
    core.drawMapToBuffer(getWidth(), getHeight(), ((DataBufferInt) image.getRaster().getDataBuffer()).getData());
    return image;
  }

  public void setBackground(Color color) {
    if (Beans.isDesignTime()) {
      return;
    }
    // A null colour still reaches the superclass, but the native background keeps its last value.
    if (color != null) {
      core.setBackgroundColor(ColorUtil.toInt(color));
    }
    super.setBackground(color);
    renderRequested.set(true);
    repaint();
  }

  /**
   * This enum defines whether map actions such as zoom, pan and rotate are animated.
   */
  public enum AnimationMode {

    /**
     * Animate map actions.
     */
    ANIMATE,
    /**
     * Do not animate map actions.
     */
    NONE
  }
  private AnimationMode animationMode = AnimationMode.ANIMATE;
  private float animationDuration = 0.5f;

  /**
   * Set the duration in seconds for map animation. The duration changes the
   * time elapsed for map animations such as zoom, pan, and rotation. For
   * example, a duration of 1 means that the animation will take one second to
   * complete.
   *
   * @param seconds The number of seconds that the animation will take.
   * @see #setAnimationMode(AnimationMode)
   */
  public void setAnimationDuration(float seconds) {
    animationDuration = seconds;
  }

  /**
   * @return The duration in seconds that the map animation takes to complete.
   */
  public float getAnimationDuration() {
    return animationDuration;
  }

  /**
   * @return the animation mode currently in use
   */
  public AnimationMode getAnimationMode() {
    return animationMode;
  }

  /**
   * Set whether to animate actions like zoom, pan, and rotate for the map.
   * Default is <code>AnimationMode.ANIMATE</code>.
   *
   * @param animationMode if ANIMATE, animate actions like zoom, pan, and rotate
   * for the map. If NONE, do not animate the actions.
   */
  public void setAnimationMode(AnimationMode animationMode) {
    this.animationMode = animationMode;
  }
  /**
   * Boolean option to control whether map responds to keyboard input from users as a means of interacting
   * with the map.
   */
  private boolean keyboardEnabled = true;
  private static final long serialVersionUID = 1L;

  public class ZoomOutAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    public ZoomOutAction() {
    }

    public void actionPerformed(ActionEvent actionEvent) {

      if (keyboardEnabled) {
        com.esri.core.geometry.Point midPoint = new com.esri.core.geometry.Point(getWidth() / 2, getHeight() / 2);
        if (midPoint != null) {
          zoomAtPoint(midPoint, false, animationMode);
        }
      }
    }
  }

  public class ZoomInAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    public ZoomInAction() {
    }

    public void actionPerformed(ActionEvent actionEvent) {

      if (keyboardEnabled) {
        com.esri.core.geometry.Point midPoint = new com.esri.core.geometry.Point(getWidth() / 2, getHeight() / 2);
        if (midPoint != null) {
          zoomAtPoint(midPoint, true, animationMode);
        }
      }
    }
  }

  public class PanRightAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    public PanRightAction() {
    }

    public void actionPerformed(ActionEvent arg0) {
      if (keyboardEnabled) {
        // One key press pans a quarter of the component, for example 200 px on an 800 px wide map.
        // The sign sets the direction in which the map content moves.
        panBy((int) -(getWidth() * .25), 0);
      }
    }
  }

  public class PanLeftAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    public PanLeftAction() {
    }

    public void actionPerformed(ActionEvent arg0) {
      if (keyboardEnabled) {
        panBy((int) (getWidth() * .25), 0);
      }
    }
  }

  public class PanDownAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    public PanDownAction() {
    }

    public void actionPerformed(ActionEvent arg0) {
      if (keyboardEnabled) {
        panBy(0, (int) -(getHeight() * .25));
      }
    }
  }

  public class PanUpAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    public PanUpAction() {
    }

    public void actionPerformed(ActionEvent arg0) {
      if (keyboardEnabled) {
        panBy(0, (int) (getHeight() * .25));
      }
    }
  }
  /**
   * An action to zoom into the map.
   */
  public static final String zoomInAction = "zoomInAction";
  /**
   * An action to zoom out of the map.
   */
  public static final String zoomOutAction = "zoomOutAction";
  /**
   * An action to pan towards left side of the map.
   */
  public static final String panLeftAction = "panLeftAction";
  /**
   * An action to pan towards right side of the map.
   */
  public static final String panRightAction = "panRightAction";
  /**
   * An action to pan up (relatively north) of the map.
   */
  public static final String panUpAction = "panUpAction";
  /**
   * An action to pan down (relatively south) of the map.
   */
  public static final String panDownAction = "panDownAction";

  private void initKeyBindings() {

    InputMap im = this.getInputMap(JComponent.WHEN_FOCUSED);
    // The true argument binds to key release, so holding a key gives one step rather than repeats.
    // Both the keypad keys and the main-keyboard keys are bound.
    KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0, true);
    im.put(key, zoomInAction);
    key = KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 0, true);
    im.put(key, zoomInAction);
    key = KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0, true);
    im.put(key, zoomOutAction);
    key = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0, true);
    im.put(key, zoomOutAction);
    key = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0, true);
    im.put(key, panLeftAction);
    key = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0, true);
    im.put(key, panRightAction);
    key = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, true);
    im.put(key, panUpAction);
    key = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, true);
    im.put(key, panDownAction);
    ActionMap am = this.getActionMap();
    am.put(zoomInAction, new ZoomInAction());
    am.put(zoomOutAction, new ZoomOutAction());
    am.put(panLeftAction, new PanLeftAction());
    am.put(panRightAction, new PanRightAction());
    am.put(panUpAction, new PanUpAction());
    am.put(panDownAction, new PanDownAction());


  }

  /**
   * Returns the current scale of the <code>JMap</code> object.
   *
   * @return the current scale of the map
   */
  public double getScale() {
    return core.getScale();
  }

  /**
   * Set the scale for the <code>JMap</code>.
   *
   * @param scale The new scale of the <code>JMap</code>.
   */
  public void setScale(double scale) {
    // Zero and negative scales are refused before previousExtent is touched. zoomToScaleAt applies
    // the same rule.
    if (scale <= 0) {
      throw new RuntimeException("Scale value should be greater than zero");
    }
    previousExtent = getExtent();
    core.setScale(scale);
  }
  /**
   * holds the spatial reference defined for the map; null while it is not known
   */
  SpatialReference spatialReference = null;
  private TimeExtent timeInterval;
  /**
   * Property indicates whether layer rendering transitions (between tiles etc) are faded or not (default is faded)
   */
  private AnimationMode layerAnimationMode = System.getProperty("com.esri.map.layer.animate.fade", "true").toLowerCase().equals("true") ? AnimationMode.ANIMATE : AnimationMode.NONE;
  /**
	 *  read from the system property com.esri.map.drawBufferDirect (default true); it can be turned off by
	 *  running the JVM with the parameter: -Dcom.esri.map.drawBufferDirect=false
	 */
	private boolean drawBufferDirect = System.getProperty("com.esri.map.drawBufferDirect", "true").toLowerCase().equals("true");
	
/**
 * Indicates if the map needs to be redrawn. Redrawing the map is done in paintComponent().
 */
AtomicBoolean renderRequested = new AtomicBoolean(false);
/**
 * keeps the previous extent so an event can be fired when the extent changes
 */
Envelope previousExtent = null;
/**
 * Schedules a redraw of the map, flagging the map core to generate a new buffer and it paints it to the component.
 */
protected void requestRender() {
  renderRequested.set(true);
  
  repaint();
   
  
  // fire an extent change once the map is no longer animating and the extent differs from the stored one
  SwingUtilities.invokeLater(new Runnable() {

    @Override
    public void run() {
      if (previousExtent != null && !core.isAnimating()) {
        Envelope currentExtent = getExtent();
        if (!previousExtent.equals(currentExtent)) {
          previousExtent = currentExtent;
          fireExtentChanged();
        }
      }
    }
  });
}
void spatialReferenceInitialized() {
  // ready is set before the layers receive the spatial reference. mapReady is deferred to the
  // event dispatch thread.
  ready = true;
  for (Layer layer : getLayers()) {
    layer.setSpatialReference(getSpatialReference());
  }
  SwingUtilities.invokeLater(new Runnable() {

    @Override
    public void run() {
      fireMapReady();
    }
  });
}
LayerList layers = null;
  
  protected void internalAddLayer(Layer layer) {
    internalAddLayer(layer, -1);
  }
  class LayerInitializeListener implements LayerInitializeCompleteListener {

    @Override
    public void layerInitializeComplete(LayerInitializeCompleteEvent evt) {

      final Layer layer = evt.getLayer();

      // An errored layer returns before the listener is removed and gets no map setup.
      if (layer.getStatus() == Layer.LayerStatus.ERRORED) {
        return; // ignore this layer
      }

      // only want this once
      layer.removeLayerInitializeCompleteListener(this);

      if (layer instanceof ArcGISTiledMapServiceLayer) {

        SpatialReference otherSR = layer.getDefaultSpatialReference();

        // A tiled layer is only accepted if its spatial reference matches the map's, including the
        // three interchangeable IDs. This check runs only once the map has a spatial reference.
        if (getSpatialReference() != null && !isSpatialReferenceCompatible(otherSR)) {
          // spatial refs are different and the layers can't be converted on the fly
          throw new RuntimeException("Tiled layer has different spatial reference from the map.");
        }
      }
      // Every initialized layer adds its levels to the list. The list's lowest entry becomes the
      // core's minimum resolution.
      resolutionList.addFromLayer(layer);
       
      if (!resolutionList.isEmpty()) {
        Double lowestResolution = resolutionList.lowest();
        if (lowestResolution != null) {
          core.setMinResolution(lowestResolution.doubleValue());
        }
      }
      // pass the map's spatial reference to the layer
      layer.setSpatialReference(getSpatialReference());

      if (layer instanceof ArcGISFeatureLayer) {
        ((ArcGISFeatureLayer) layer).startlisteningToMapEvents(JMap.this);
      }

      if (layer instanceof DynamicLayer) {
        ((DynamicLayer) layer).startlisteningToMapEvents(JMap.this);
        ((DynamicLayer) layer).setClipEnabled(isWrapAroundEnabled());// for the dynamic layers clip wraparound property is the same wrap around setting of the map
      }

      if (layer instanceof WmsDynamicMapServiceLayer) {
        ((WmsDynamicMapServiceLayer) layer).startlisteningToMapEvents(JMap.this);
      }
     
      // set no data tile hiding on the layer
      layer.setHidingNoDataTiles(isHidingNoDataTiles());

      // run the following on the event dispatch thread
      SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run() {

          if (layer instanceof BingMapsLayer) {

            BingMapsLayer bingLayer = (BingMapsLayer) layer;
            LogoPainter lp = bingLayer.releaseNativeLayer();
            addLogoPainter(lp);
          }
 
          if (layer instanceof OpenStreetMapLayer) {
            LogoPainter logoPainter = ((OpenStreetMapLayer) layer).getLogoInfo();
            addLogoPainter(logoPainter);
          }         
          // refresh the copyright on the map
          refreshCopyright();
        }
      });
    }
  }
  
   
  /**
   * Rebuilds the copyright pane of the map from the copyright texts of the layers that show one.
   */
  public synchronized void refreshCopyright() {
    StringBuilder text = new StringBuilder();
    int lineCount = 0;

    // A separator is only written between texts, never before the first one. Each text adds 30 px
    // of pane height, so two layers give a pane 60 px high and as wide as the map.
    if (showingCopyright) {

      boolean firstLayerText = false;
      for (Layer layer : getLayers()) {
        if (layer.isShowingCopyright()) {
          if (layer.getCopyrightText() != null && !layer.getCopyrightText().isEmpty()) {
            if (firstLayerText) {
              text.append("<br>");
            }
            text.append(layer.getCopyrightText());
            firstLayerText = true;
            lineCount += 30;
          }
        }
      }
    }

    if (copyrightPane != null) {
      remove(copyrightPane);
    }

    String copyright = text.toString();

    if (copyright.isEmpty()) {
      copyrightPane = null;
    } else {

      copyrightPane = HtmlPaneFactory.createHtmlPaneSized(copyright, this, copyrightLocation, new Dimension(this.getWidth(), lineCount));

      add(copyrightPane);

    }

  }
  
  /**
   * Rebuilds the map tip handling for the layers of this map.
   */
  public synchronized void refreshMapTips() {

    // The old map tip handler is detached from both listener kinds and disabled before a new one
    // is built. A new one is built only when some layer has map tips.
    if (mapTips != null) {
      removeMouseMotionListener(mapTips);
      removeMouseListener(mapTips);
      mapTips.disable();
      mapTips = null;
    }

    List<Layer> layers = MapTipPopup.filterLayersWithMapTips(getLayers());

    if (!layers.isEmpty()) {
      mapTips = new MapTipPopup(this);
      addMouseListener(mapTips);
      addMouseMotionListener(mapTips);
      mapTips.addLayers(layers);
    }
  }
  
/**
 * Attaches the layer to this map, starts its initialization unless it is ready or errored, and
 * adds its native layer to the core at index. The single-argument overload passes -1.
 */
protected void internalAddLayer(Layer layer, int index) {

    layer.setMap(this);
    layer.addLayerInitializeCompleteListener(new LayerInitializeListener());
    layer.addProgressListener(layerProgressListener);

    if (!layer.isReady() && layer.getStatus() != Layer.LayerStatus.ERRORED) {
      layer.initializeAsync();
    }

    // if a TimeAwareLayer, set the current time extent to what the map has
    if (layer instanceof TimeAwareLayer) {
      ((TimeAwareLayer) layer).setCurrentTimeExtent(timeInterval);
    }

    if (layer instanceof MarkerLayer) {
      getMarkerLayer().releaseNativeLayer();
    }

    // A handle of 0 means the layer has no native layer yet, so nothing is passed to the core.
    if (layer.getLayerHandle() != 0) {
      core.addLayer(layer.getLayerHandle(), index);
    }
  } 
  /**
   * Creates an empty <code>JMap</code> instance.
   */
  public JMap() {
	  // At design time nothing native is created and core stays null. Methods that use core are
	  // therefore only valid at run time.
	  if (!Beans.isDesignTime()) {    
			    
			  ArcGISRuntime.RenderEngine engine =  ArcGISRuntime.getRenderEngine();
			     
			    // core must exist before setLayers and setBackground, both of which call into it.
			    core = new MapCore(this, 0, 0, ArcGISRuntime.getDPI(), engine, true); 
			    addComponentListener(new CopyrightResizeListener(this));
			        
			    addMouseListener(new MapMouseListener());
			    addMouseMotionListener(new MouseDragListener());
			    addMouseWheelListener(new MouseWheelZoomListener());
			    
			 setFocusable(true);         
			    initKeyBindings();
			    setLayers(new LayerList());
			    setBackground(new Color(238, 238, 238));
					// A missing or unreadable logo image is only printed. The map still works,
					// just without the logo painter.
					try {
						final Class<?> JMapClass = getClass().getClassLoader().loadClass("com.esri.map.JMap");
						
						esriLogo = new LogoPainter(ImageIO.read(JMapClass.getResource("resources/esri_64x32.png")),
								LogoLocation.BOTTOM_RIGHT);
						logoPainters.add(esriLogo);
					} catch (Exception ex) {

						ex.printStackTrace();
					}
				}	  
  }
  
  /**
   * Creates a new JMap instance, given a <code>SpatialReference</code>, and the full extent of the map
   * 
   * @param sr the <code>SpatialReference</code> for the map
   * @param fullExtent the full extent for the map
   */
  public JMap(SpatialReference sr, Envelope fullExtent) {
    this();
    setSpatialReferenceAndExtent(sr, fullExtent);
  }
  /**
	 * Creates a new JMap instance, adding a base layer specified in {@code MapOptions} and setting the view to specified location and zoom level.
	 * 
	 * @param mapOptions  non-<code>null</code> map options object will create the map. Null will use the default of <code>MapType.TOPO</code>
	 */
	public JMap(MapOptions mapOptions) {
		this();
		// A null options object falls back to the TOPO map type.
		if(mapOptions==null)
			mapOptions = new MapOptions(MapOptions.MapType.TOPO);
		setMapOptions(mapOptions);
}

	  /**
	   * Configures the map using a set of {@code MapOptions}.
	   * @param mapOptions  non-null map options. If null then no action takes place and false is returned.
	   *
	   * @return <code>true</code> if the map options have been applied.
	   */
	  public boolean setMapOptions(MapOptions mapOptions) {
	    if (mapOptions == null) {
	      return false;
	    }
	    
	    // Options for a map type in a different spatial reference are refused once the map already
	    // has one, and the layers are left untouched.
	    if (getSpatialReference() != null && mapOptions.getMapType().getSpatialReference().getID() != getSpatialReference().getID()) {
	      return false;
	    }

	    LayerList newBaseLayers = new LayerList();

	    switch (mapOptions.getMapType()) {

	      case OSM:
	        OpenStreetMapLayer osmLayer = new OpenStreetMapLayer();
	        newBaseLayers.add(osmLayer);
	        break;
	      default:
	        for (String url : mapOptions.getMapType().getUrls()) {
	          ArcGISTiledMapServiceLayer tiledMapServiceLayer = new ArcGISTiledMapServiceLayer(url); 
	          newBaseLayers.add(tiledMapServiceLayer);
	        }

	    }

	    // remove the old base layers first
	    getLayers().removeAll(baseLayers);
	    
	    baseLayers.clear();
	    baseLayers.addAll(newBaseLayers);

	    // add the base layer to the map at index zero
	    getLayers().addAll(0, baseLayers);
	        
	    if (!Double.isNaN(mapOptions.getLat()) && !Double.isNaN(mapOptions.getLon())) {
	      
	    	SpatialReference sr = mapOptions.getMapType().getSpatialReference();
	      com.esri.core.geometry.Point center = GeometryEngine.project(mapOptions.getLon(),mapOptions. getLat(), sr);

	      // The envelope's width and height both halve with each zoom level. Zoom 3 gives 4.0E7 /
	      // 8 = 5.0E6 map units each way around the projected centre.
	      Envelope initialEnvelope = new Envelope(center,4.0E7/ Math.pow(2, mapOptions.getZoomLevel()),4.0E7/ Math.pow(2, mapOptions.getZoomLevel()));
	      
	      setExtent(initialEnvelope);
	    }
	    return true;
	  }

	  /**
	   * Will load the map according to the WebMap definition.
	   * 
	   * @param webMap the {@link WebMap} definition on which the map would be loaded.
	   * 
	   * @see #loadWebMap(WebMap, String)
	   * @see #loadWebMap(WebMap, OnWebMapLoadListener)
	   * @see #loadWebMap(WebMap, String, OnWebMapLoadListener)
	   */
	  public void loadWebMap(WebMap webMap) {
		  getLayers().clear();
	    // Each load starts from an empty layer list, because the layers are cleared first.
	    WebMapLoader2 loader = new WebMapLoader2();
	    loader.load(this, webMap);
	  }

	  /**
	   * Will load the map according to the WebMap definition.
	   * 
	   * @param webMap the WebMap definition from which the map would be loaded.
	   * @param bingKey is optional, if a Basemap in the WebMap would require a Bing Key for access, the key should be provided here.
	   * 
	   * @see #loadWebMap(WebMap)
	   * @see #loadWebMap(WebMap, OnWebMapLoadListener)
	   * @see #loadWebMap(WebMap, String, OnWebMapLoadListener)
	   */
	  public void loadWebMap(WebMap webMap, String bingKey) {
		  getLayers().clear();
	    WebMapLoader2 loader = new WebMapLoader2();
	    loader.setBingKey(bingKey);
	    loader.load(this, webMap);
	  }
	  
	  /**
	   *  Will load the map according to the WebMap definition.
	   * 
	   * @param webMap is the WebMap definition from which the map would be loaded.
	   * @param loadListener is the {@link OnWebMapLoadListener loadListener} which gets called once the map has been loaded.
	   * 
	   * @see #loadWebMap(WebMap)
	   * @see #loadWebMap(WebMap, String)
	   * @see #loadWebMap(WebMap, String, OnWebMapLoadListener)
	   */
	  public void loadWebMap(WebMap webMap, OnWebMapLoadListener loadListener) {
		  getLayers().clear();
	    WebMapLoader2 loader = new WebMapLoader2();
	    loader.setLoadListener(loadListener);
	    loader.load(this, webMap);
	  }

	  /**
	   * Will load the map according to the WebMap definition.
	   * 
	   * @param webMap the WebMap definition from which the map would be loaded.
	   * @param bingKey is optional, if a Basemap in the WebMap would require a Bing Key for access, the key should be provided here.
	   * @param loadListener is the {@link OnWebMapLoadListener loadListener} which gets called once the map has been loaded.
	   * 
	   * @see #loadWebMap(WebMap)
	   * @see #loadWebMap(WebMap, OnWebMapLoadListener)
	   * @see #loadWebMap(WebMap, String)
	   */
	  public void loadWebMap(WebMap webMap, String bingKey, OnWebMapLoadListener loadListener) {
		  getLayers().clear();
	    WebMapLoader2 loader = new WebMapLoader2();
	    loader.setBingKey(bingKey);
	    loader.setLoadListener(loadListener);
	    loader.load(this, webMap);
	  }
     
  @Override
  protected void finalize() { 
    releaseResources();  
  }
  /**
   * Releases all resources allocated by this map. The map should not be used after dispose() is called.
   */
  public void dispose() {
    releaseResources();
  }
  /**
   * Implements the internal dispose() functionality.
   */
  private void releaseResources() {
	  
    if (this.popup != null) {
      popup.close();
      popup = null;
    }      
  
    
    // The dispose event is deferred to the event dispatch thread and built with 2005.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        fireMapDispose();
      }
    });
     
    // Layers are taken out one at a time and each is disposed before the core is released. The
    // back buffer is then cleared to the background colour so nothing stale is shown.
    while (!layers.isEmpty()) {
      Layer popped = layers.remove(0);
      popped.dispose();
    }
    
    core.release();
    
    // clean up the copyright pane if in use
    if (copyrightPane != null) {
      remove(copyrightPane);
    }
    // refresh the graphics
    if (imageBuffer != null) {
      Graphics2D g2 = (Graphics2D) imageBuffer.getGraphics();
      g2.setBackground(getBackground());
      g2.clearRect(0, 0, getWidth(), getHeight());
      g2.dispose();
      repaint();
    }
  }  
        
    boolean userInteracting = false, dragged;
    int dragStartX, dragStartY;
    
  
    private void recreateImageBuffer() {
      int newWidth = getWidth();
      int newHeight = getHeight();

      // createCompatibleImage rejects a zero or negative size, so the buffer and core size are
      // only updated for a visible area. previousExtent is taken before the core resizes so the
      // resulting change can be detected.
      if (newWidth > 0 && newHeight > 0) {
        imageBuffer = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(newWidth, newHeight, Transparency.TRANSLUCENT);         

        // keep the current extent so a change after the resize can be detected
        previousExtent = getExtent();

        // inform the map core of the size change
        core.setSize(newWidth, newHeight);
      }
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {

      Rectangle oldBounds = getBounds();
      super.setBounds(x, y, width, height);
      final Rectangle newBounds = getBounds();
      if (Beans.isDesignTime()) {
        return;
      }

      // Page layout, back buffer and overlay bounds all depend on the size, so they are rebuilt
      // only when the bounds actually change. Nothing is rebuilt at design time.
      if (!newBounds.equals(oldBounds)) {

        updatePageLayout();
        
        recreateImageBuffer();    

        getOverlayManager().setBounds(0, 0, getWidth(), getHeight());

        if (layers.size() == 0) {
          return;
        }
      }
    }       
  
  @Override
  public void paintComponent(Graphics g) {
		 
    // An invisible or zero-sized component has nothing to draw, and imageBuffer may not exist yet.
    if (!isVisible() || getWidth() == 0 || getHeight() == 0) {
      return;
    }
    long frameStart = System.nanoTime();
    final int fpsFontSize = 50;
    int w = getWidth(), h = getHeight();
    Graphics2D g2 = (Graphics2D) g.create();
    // clears this map in the correct background color                
    g2.setBackground(getBackground());
    g2.clearRect(0, 0, w, h);
         
    // redraw the map if required 
    boolean renderRequested = this.renderRequested.getAndSet(false);    
      
    if (renderRequested) {
      // The native core writes pixels straight into the int array behind imageBuffer. The cast
      // only holds because the buffer comes from createCompatibleImage with TRANSLUCENT, and a
      // buffer of another type would throw ClassCastException here.
      core.drawMapToBuffer(getWidth(), getHeight(), ((DataBufferInt) imageBuffer.getRaster().getDataBuffer()).getData());
    }

    // draw the back buffer to the map
    g2.drawImage(imageBuffer, 0, 0, null);
    
    //draw FPS if enabled 
    if (showFps) {
      
      float frameDelta = (float) ((System.nanoTime() - frameStart) / 1E06);
      
      g2.setColor(Color.red);
      g2.setFont(g.getFont().deriveFont((float) fpsFontSize));
      g2.drawString("" + frameDelta, 0,  fpsFontSize);
    }
    
    // draw the logos if enabled
    for (LogoPainter logoPainter : logoPainters) {

      if (logoPainter != null) {
        logoPainter.paintLogo(g2);
      }
    }

    // draw the copyright pane if in use
    if (copyrightPane != null) {
      // The pane is painted by hand at its own location inside the translated graphics copy. g2 is
      // disposed afterwards, so the translation does not leak.
      g2.translate(copyrightPane.getLocation().x, copyrightPane.getLocation().y);
      copyrightPane.paintComponents(g2);
    }    
    
    g2.dispose();
    
  }

    private void zoomAtPoint(com.esri.core.geometry.Point mapPoint, boolean zoomIn, AnimationMode animate) {

      if (zoomIn) {
        Double zoomLevel = null;
        if (zoomSnapEnabled && !resolutionList.isEmpty()) {

          // already zoomed in to max resolution
          if (getResolution() == resolutionList.highest()) {
            return;
          }

          synchronized (resolutionList.getSyncObject()) {
            zoomLevel = resolutionList.higher(getResolution());
          }

          if (zoomLevel == null) {
            zoomLevel = resolutionList.highest();
          }

          if (zoomLevel != null) {
            setScaleAt(zoomLevel.doubleValue(), (float) mapPoint.getX(), (float) mapPoint.getY());
          }
        } else {
          // Without snapping, one zoom step halves the resolution when zooming in. Dividing by .5
          // doubles it when zooming out, so 10 becomes 5 in and 20 out.
          setScaleAt(getResolution() / 2, (float) mapPoint.getX(), (float) mapPoint.getY());
        }
      } else // zoom out
      {
        Double zoomLevel = null;

        if (zoomSnapEnabled && !resolutionList.isEmpty()) {

          // already zoomed out to min resolution
          if (getResolution() == resolutionList.lowest()) {
            return;
          }

          synchronized (resolutionList.getSyncObject()) {
            zoomLevel = resolutionList.lower(getResolution());
          }

          if (zoomLevel == null) {
            zoomLevel = resolutionList.lowest();
          }
          if (zoomLevel != null) {
            setScaleAt(zoomLevel.doubleValue(), (float) mapPoint.getX(), (float) mapPoint.getY());
          }
        } else { // no resolution list
          setScaleAt(getResolution() / .5, (float) mapPoint.getX(), (float) mapPoint.getY());
        }
      }
    }

     
    private void setScaleAt(double scale, float mapX, float mapY) {
      applyScale(scale, mapX, mapY, false);
    }

    /**
     * getMinResolution serves as the upper bound and getMaxResolution as the lower bound of the
     * clamp. For example, with min 1000 and max 0.5, a request of 2000 becomes 1000 and a request
     * of 0.1 becomes 0.5. previousExtent is stored before the core moves so the change can be
     * detected.
     */
    private void applyScale(double scale, float mapX, float mapY, boolean centerAtPoint) {

      double newScale = scale;
      double min = core.getMinResolution();
      double max = core.getMaxResolution();
      if (newScale > min) {
        newScale = min;
      }
      if (newScale < max) {
        newScale = max;
      }

      previousExtent = getExtent();
      if (centerAtPoint) {
        core.zoomToResolutionCentered(newScale, mapX, mapY, animationMode == AnimationMode.ANIMATE, animationDuration);
      } else {
        core.zoomToResolutionAnchored(newScale, mapX, mapY, animationMode == AnimationMode.ANIMATE, animationDuration);
      }
    }

    private void zoomToResolutionAt(com.esri.core.geometry.Point mapPoint, double newResolution, AnimationMode animate) {
      applyResolution(mapPoint, newResolution, animate, false);
    }

    private void applyResolution(com.esri.core.geometry.Point mapPoint, double newResolution, AnimationMode animate, boolean centerAtPoint) {
      Double zoomLevel = null;
      double newZoom = newResolution;

      if (zoomSnapEnabled && !resolutionList.isEmpty()) {

        // contains the resolution
        if (resolutionList.contains(newZoom)) {
          zoomLevel = newZoom;
        } else { // resolution is somewhere between the levels of resolution

          Double higher, lower;
          synchronized (resolutionList.getSyncObject()) {
            higher = resolutionList.higher(newZoom);
            lower = resolutionList.lower(newZoom);
          }

          if (higher == null) {
            higher = resolutionList.highest();
          }

          if (lower == null) {
            lower = resolutionList.lowest();
          }

          // Picks the neighbouring level nearer to the request. A tie goes to the higher level. A
          // missing neighbour falls back to the end of the list.
          double currentDelta = lower - newZoom;
          double previousDelta = newZoom - higher;

          // nearest value either higher or lower.
          if (currentDelta < previousDelta) {
            zoomLevel = lower;
          } else {
            zoomLevel = higher;
          }

        }
        if (zoomLevel != null) {
          applyScale(zoomLevel.doubleValue(), (float) mapPoint.getX(), (float) mapPoint.getY(), centerAtPoint);
        }
      } else {
        this.applyScale(newResolution, (float) mapPoint.getX(), (float) mapPoint.getY(), centerAtPoint);
      }
    }

    private void panBy(final float pixelsX, final float pixelsY) { 
      // Deferred to the event dispatch thread. previousExtent is read right before the pan so the
      // change is measured from where the pan starts.
      SwingUtilities.invokeLater(new Runnable() {

        public void run() {         
          previousExtent = getExtent();
          core.pan(pixelsX, pixelsY, animationMode == AnimationMode.ANIMATE, animationDuration);
        }
      });
    }

    /**
     * Pans the map so the center of the map is at the center of the given geometry.
     *
     * @param geometry if type Point, then the map will pan so that the point will be at the center of the map.
     */
    public void panTo(Geometry geometry) {
      Envelope envelope = null;
      // A geometry other than an envelope is reduced to its bounding envelope, and the map centres
      // on that centre.
      if (geometry instanceof Envelope) {
        envelope = (Envelope) geometry;
      } else {
        envelope = new Envelope();
        geometry.queryEnvelope(envelope);
      }
      com.esri.core.geometry.Point center = envelope.getCenter();
      previousExtent = getExtent();
      core.panTo(center.getX(), center.getY(), animationMode == AnimationMode.ANIMATE, animationDuration);
    }
    /**
     * flag used to check if panning tolerance is enabled on the control or not
     */
    private boolean panToleranceEnabled = false;
    /**
     * the panning tolerance value (threshold) used whenever the mouse is dragged over the control.
     * This defines the number of pixels from the last mouse position the map should be dragged.
     * The value is only functional when the property panToleranceEnabled has been set to TRUE
     */
    private int panTolerance = 5;
    long lastFrameTime;
    double panOffsetX, panOffsetY;
    Point dragPoint;

    /**
     * defines whether tolerance is enabled on the panning of the map or not see <code>setPanTolerance()</code>
     *
     * @param enablePanTolerance Boolean value
     */
    public void setPanToleranceEnabled(boolean enablePanTolerance) {
      panToleranceEnabled = enablePanTolerance;
    }

    /**
     * define the size of the tolerance to be applied while panning. The tolerance will be applied only when panningTolerance
     * is set to TRUE. This defines the number of pixels from the last mouse position the map should be dragged.
     *
     * @param toleranceInPixels Size of the tolerance
     */
    public void setPanTolerance(int toleranceInPixels) {
      panTolerance = toleranceInPixels;
    }

    /**
     * gets whether tolerance is enabled or not
     *
     * @return True if tolerance is enabled
     */
    public boolean isPanToleranceEnabled() {
      return panToleranceEnabled;
    }

    /**
     * gets the panning tolerance value in pixels
     *
     * @return The value or panning tolerance.
     */
    public int getPanTolerance() {
      return panTolerance;
    }

    void handleMouseDrag(MouseEvent evt) {

      // clear the previous center so we can check for extent changes
      previousExtent = null;

      final Point mapDragPoint = evt.getPoint();

      SwingUtilities.invokeLater(new Runnable() {

        public void run() {

          if (dragPoint != null) {

            double dx = mapDragPoint.getX() - dragPoint.getX();
            double dy = mapDragPoint.getY() - dragPoint.getY();
            /* if panning tolerance is enabled, the map
             * should pan only if the difference of mouse position
             * is greater than the tolerance
             */
            if (!(panToleranceEnabled && Math.abs(dx) < panTolerance && Math.abs(dy) < panTolerance)) {
              dragPoint = mapDragPoint;
              dragged = true;
              core.pan((float) dx, (float) dy, false, 0);
            }
          }

        }
      });
    }

    /**
     * handles mouse releases
     *
     * @param evt
     */
    void handleMouseReleased(MouseEvent evt) {

    	// Interaction ends for any button. Drag state is reset only for the left button, which is
    	// the only one that starts a drag.
    	core.setInteracting(false);

      if (evt.getButton() == MouseEvent.BUTTON1) {

        // Fires the single extent change for a drag. previousExtent was cleared during the drag.
        if (dragged) {
          dragged = false;
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              // fire the extent changed event       
              fireExtentChanged();
            }
          });
        }

        dragStartX = 0;
        dragStartY = 0;
        dragPoint = null;
      }
    }

    /**
     * handles mouse clicks
     *
     * @param evt
     */
    void handleMouseClicked(MouseEvent evt) {
      // Only a left double-click zooms in, one step, at the clicked pixel.
      if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() == 2) {
        final Point position = evt.getPoint();
        SwingUtilities.invokeLater(new Runnable() { 
          public void run() { 
        	  zoomAtPoint(new com.esri.core.geometry.Point(position.getX(), position.getY()), true, animationMode);
          }
        });
      }
    }

    void handleMousePressed(MouseEvent evt) {

    	core.setInteracting(true);
      if (evt.getButton() == MouseEvent.BUTTON1) {
        // Only the left button records a drag start. handleMouseDrag pans only while dragPoint is
        // set, so other buttons never pan.
        dragPoint = evt.getPoint();
      } 
    }
    long lastWheelTime = 0;

    void handleMouseWheel(MouseWheelEvent evt) {

      // ignore wheel events that arrive within 25 ms of the previous handled one
      if ((evt.getWhen() - lastWheelTime) <= 25) {
        return;
      }

      final int rotation = evt.getWheelRotation();
      final Point position = evt.getPoint();

      if (rotation == 0) {
        return;
      }

      SwingUtilities.invokeLater(new Runnable() {

        public void run() {
          // negative is up, positive is down
          if (rotation < 0) {
            // Negative rotation is the wheel rolled forward. The direction setting decides whether
            // that zooms in, and backward always does the opposite.
            zoomAtPoint(new com.esri.core.geometry.Point(position.getX(), position.getY()), mouseWheelZoomDirection == MouseWheelZoomDirection.FORWARD_ZOOM_IN, animationMode);
          } else if (rotation > 0) {
            zoomAtPoint(new com.esri.core.geometry.Point(position.getX(), position.getY()), mouseWheelZoomDirection != MouseWheelZoomDirection.FORWARD_ZOOM_IN, animationMode);
          }
        }
      });

      lastWheelTime = evt.getWhen();

    }

    private boolean ready = false;
    /**
     * The direction of the mouse wheel zoom
     */
    private MouseWheelZoomDirection mouseWheelZoomDirection = MouseWheelZoomDirection.FORWARD_ZOOM_IN;
    private LayerProgressEventListener layerProgressListener = new LayerProgressEventListener();
     

  /**
   * This enum defines the possible directions for mouse wheel zooming on the map
   */
  public enum MouseWheelZoomDirection {

    /**
     * rolling the wheel forward zooms in on the map
     */
    FORWARD_ZOOM_IN,
    /**
     * rolling the wheel forward zooms out on the map
     */
    FORWARD_ZOOM_OUT
  }

  class MouseWheelZoomListener implements MouseWheelListener {

    public void mouseWheelMoved(MouseWheelEvent ev) {
      handleMouseWheel(ev);
    }
  }

  class MouseDragListener extends MouseMotionAdapter {

    public void mouseDragged(MouseEvent ev) {
      handleMouseDrag(ev);
    }
  }

  class MapMouseListener extends MouseAdapter {

    public void mouseEntered(MouseEvent xevent) {
      super.mouseEntered(xevent);
    }

    public void mouseClicked(MouseEvent ev) {
      handleMouseClicked(ev);
    }

    public void mousePressed(MouseEvent ev) {
      handleMousePressed(ev);
    }

    public void mouseReleased(MouseEvent ev) {
      // always refocus on mouse up.. basically this assumes a component using the map will not be
      // disabled during a user interaction
      requestFocusInWindow();
      handleMouseReleased(ev);
    }
  };
    
    boolean isSpatialReferenceCompatible(SpatialReference sr) {
      return spatialReferencesMatch(sr, spatialReference, false);

    }

    /**
     * Decides whether two spatial references describe the same system. Two nulls match. When
     * exactly one is null, the caller's nullReturn is the answer. Equal IDs match. If either ID is
     * positive, the three listed IDs are treated as interchangeable with each other, and two
     * different positive IDs never match. Only when an ID is not positive does the comparison fall
     * back to the well-known text.
     */
    private boolean spatialReferencesMatch(SpatialReference sr1, SpatialReference sr2, boolean nullReturn) {
      if (sr1 == null && sr2 == null) {
        return true;
      }

      if ((sr1 == null && sr2 != null) || (sr1 != null && sr2 == null)) {
        return nullReturn;
      }

      if (sr1.getID() == sr2.getID()) {
        return true;
      }

      if (sr1.getID() > 0 || sr2.getID() > 0) {
        if (sr1.getID() == sr2.getID()) {
          return true;
        }

        // Any pairing of these three IDs counts as a match, in either order. Adding or removing
        // one here changes which tiled layers initializeLayer accepts.
        if ((sr1.getID() == 102113 || sr1.getID() == 102100 || sr1.getID() == 3857) && (sr2.getID() == 102113 || sr2.getID() == 102100 || sr2.getID() == 3857)) {
          return true;
        }

        if (sr1.getID() > 0 && sr2.getID() > 0) {
          return false;
        }
      }

      if (sr2.getText() != null && sr1.getText() != null) {
        return sr1.getText().toLowerCase().equals(sr2.getText().toLowerCase());
      } else if (sr1.getText() == sr2.getText() && sr1.getID() == sr2.getID()) {
        return true;
      }

      return false;
    }

    protected boolean spatialRefsAreEqual(Layer lyr) {

      // True only for a tiled layer whose default spatial reference ID differs from the map's.
      return lyr instanceof ArcGISTiledMapServiceLayer && lyr.getDefaultSpatialReference().getID() != spatialReference.getID();
    }

    private boolean isLayerValid(Layer newLayer) {

      boolean isValid = true;
      if (newLayer instanceof GraphicsLayer) {
        isValid = false;
      } else if (newLayer.getDefaultSpatialReference() == null) {
        isValid = false;
      }

      // A graphics layer, or one without a default spatial reference, only throws when it is the
      // first layer. Elsewhere it is just reported as not valid.
      if (!isValid && layers.size() > 0 && newLayer == layers.get(0)) {
        // cannot add a graphics layer first since it has no spatial reference!
        throw new RuntimeException("First layer in map cannot be a graphics layer and must have a valid spatial reference");
      }
      return isValid;
    }

    private boolean isInitialized() {
      return ready;
    }

    public boolean isReady() {
      return isInitialized();
    }

    private void handleLayerRemoved(Layer layerDel, int index) {

      if (layerDel instanceof ArcGISFeatureLayer) {
        ((ArcGISFeatureLayer) layerDel).stopListeningToMapEvents(JMap.this);
      }

      if (layerDel instanceof DynamicLayer) {
        ((DynamicLayer) layerDel).stopListeningToMapEvents(JMap.this);
      }

      if (layerDel instanceof WmsDynamicMapServiceLayer) {
        ((WmsDynamicMapServiceLayer) layerDel).stopListeningToMapEvents(JMap.this);
      }

      // run the following on the event dispatch thread

      SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run() {

          if (layerDel instanceof BingMapsLayer) {

            BingMapsLayer bingLayer = (BingMapsLayer) layerDel;
            LogoPainter lp = bingLayer.releaseNativeLayer();
            removeLogoPainter(lp);
          }

        }
      });

      // Remove the layer from the listeners.
      layerDel.removeProgressListener(layerProgressListener);

      // Remove the layer from the map.
      if (layerDel != null) {
        layerDel.setMap(null);
      }

      // An index of -1 means there is no native slot to remove.
      if (index > -1) {
        core.removeLayerAt(index);
      }

      refreshMapTips();

      // Refresh the copyright values.
      refreshCopyright();

      // The resolution levels only come from layers, so they are dropped together with the last
      // layer.
      if (layers.isEmpty()) {
        resolutionList.clear();
      }
    }

    private void moveLayer(int oldIndex, int newIndex) {
      core.reorderLayer(oldIndex, newIndex);
    }
  
  /**
   * Zooms the map to the extent of the geometry object, centered on the geometry.
   *
   * @param geometry Geometry to zoom to
   */
  public void zoomTo(final Geometry geometry) {
    zoomToGeometry(geometry, animationMode);

  }

  /**
   * Zooms the map to the given latitude and longitude at the given zoom level. Nothing happens if the map has no spatial
   * reference or the zoom level is negative.
   *
   * @param lat Latitude of the point
   * @param lon Longitude of the point
   * @param zoomLevel The level to set the map.
   */
  public void zoomTo(double lat, double lon, int zoomLevel) {   
	  SpatialReference mapRef =  getSpatialReference();
    // A map with no spatial reference cannot project lat/lon, and a negative level has no meaning,
    // so both cases return without change.
    if (mapRef == null || zoomLevel < 0) {
      return; // nothing to do!
    } else {
      com.esri.core.geometry.Point center = GeometryEngine.project(lon,lat, mapRef);     
      // Each zoom level halves the full extent. Level 0 shows the full extent and level 2 shows a
      // quarter of its width and height around the point.
      setExtent(new Envelope(center, getFullExtent().getWidth() / Math.pow(2, zoomLevel), getFullExtent().getHeight() / Math.pow(2, zoomLevel)));
    }
  }

  void zoomToGeometry(Geometry geometry, AnimationMode animate) {
    // store previous extent
    previousExtent = getExtent();

    com.esri.core.geometry.Point center = getGeometryCenter(geometry);   
    double newResolution;

    Envelope rect = new Envelope();
    geometry.queryEnvelope(rect);

    // The envelope corners are projected to screen pixels so the geometry's size can be compared
    // with the component's size in the same units.
    com.esri.core.geometry.Point p0 = toScreenPoint(rect.getLowerLeft());
    com.esri.core.geometry.Point p1 = toScreenPoint(rect.getLowerRight());
    com.esri.core.geometry.Point p2 = toScreenPoint(rect.getUpperLeft());

    Envelope geometryEnvelope = new Envelope(p0.getX(), p0.getY(), p1.getX(), p2.getY());

    double width = geometryEnvelope.getWidth();
    double height = geometryEnvelope.getHeight();

    // The smaller of the two ratios makes the whole geometry fit on screen. For example, an
    // 800x600 map with a geometry spanning 400x100 screen pixels gives ratios 2 and 6. The ratio 2
    // is used, so the resolution halves.
    double widthRatio = getWidth() / width;
    double heightRatio = getHeight() / height;

    double ratio = widthRatio < heightRatio ? widthRatio : heightRatio;

    newResolution = getResolution() / ratio;

    if (isZoomSnapEnabled() && !resolutionList.isEmpty()) {
      newResolution = nearestResolution(newResolution);
    }

    // zoom to the center point at the appropriate resolution
    core.zoomToMapPointAtResolution(newResolution, (float) center.getX(), (float) center.getY(), animate == AnimationMode.ANIMATE, getAnimationDuration());
  }

  private com.esri.core.geometry.Point getGeometryCenter(Geometry geometry) {

    // A null or empty geometry has no centre and is refused.
    if (geometry == null || geometry.isEmpty()) {
      throw new RuntimeException("Geometry cannot be empty or null.");
    }

    Envelope env = null;

    if (geometry instanceof Envelope) {
      env = (Envelope) geometry;
    } else {
      env = new Envelope();
      geometry.queryEnvelope(env);
    }

    return env.getCenter();
  }

  double nearestResolution(double zoom) {
    double result;
    synchronized (resolutionList.getSyncObject()) {
      if (resolutionList.contains(zoom)) {
        result = zoom;
      } else {

        // find the nearest lower possible value for resolution
        double lower = resolutionList.lower(zoom) != null ? resolutionList.lower(zoom) : resolutionList.lowest();

        // find the nearest higher possible value for resolution
        Double higher = resolutionList.higher(Double.valueOf(zoom)) != null ? resolutionList.higher(Double.valueOf(zoom)) : resolutionList.highest();

        if (Math.abs(zoom - lower) < Math.abs(zoom - higher)) {
          result = lower;
        } else {
          result = higher;
        }
      }
    }

    return result;
  }

  /**
   * Zooms to the scale value specified. The anchor of the zoom operation is the center of the current extent.
   *
   * @param scale - the new scale for the view.
   */
  public void zoomToScale(double scale) {
    zoomToScaleMode(scale, animationMode);
  }

  void zoomToScaleMode(double scale, AnimationMode animate) {
    // for the zoom to scale we zoom from the center point of our current extent. 
    com.esri.core.geometry.Point centerPoint = getExtent().getCenter();
    
    zoomToScaleAt(scale, centerPoint, animate);
  }

  /**
   * Zooms to the scale value specified, anchored at the mapPoint location. 
   * 
   * @param scale - the new scale of the view.
   *
   * @param mapPoint - the location to anchor the zoom operation.
   */
  public void zoomToScale(double scale, com.esri.core.geometry.Point mapPoint) {
    zoomToScaleAt(scale, mapPoint, animationMode);
  }

  void zoomToScaleAt(final double scale, final com.esri.core.geometry.Point mapPoint, AnimationMode animate) {
    
    if (scale <= 0) {
      throw new RuntimeException("Scale value should be greater than zero");
    }    
    previousExtent = getExtent();
    core.zoomToScale(scale, mapPoint.getX(), mapPoint.getY(), animate == AnimationMode.ANIMATE, getAnimationDuration());
    
  }

  /**
   * Zooms to the spatial resolution value specified. The anchor of the zoom operation is the center of the current extent.
   *
   * @param resolution - the new spatial resolution of the view.
   */
  public void zoomToResolution(double resolution) {
    zoomToResolutionMode(resolution, animationMode);
  }

  void zoomToResolutionMode(double resolution, AnimationMode animate) {
    // for the zoom to resolution we zoom to the resolution from the center point of our current extent.
    com.esri.core.geometry.Point centerPoint = getExtent().getCenter();

    zoomToResolutionAtPoint(resolution, centerPoint, animate);
  }

  /**
   * Zooms to the spatial resolution value specified, centering the map at the point specified.
   *
   * @param resolution - the new spatial resolution of the view.
   *
   * @param mapPoint - the new center of the view.
   */
  public void zoomToResolution(double resolution, com.esri.core.geometry.Point mapPoint) {
    zoomToResolutionAtPoint(resolution, mapPoint, animationMode);
  }

  void zoomToResolutionAtPoint(double resolution, com.esri.core.geometry.Point mapPoint, AnimationMode animate) {    
    // Centres the map point first, then zooms about its new screen position with centring on.
    panToGeometry(mapPoint);
    applyResolution(toScreenPoint(mapPoint), resolution, animate, true);
  }

  /**
   * Applies a factor to the current resolution.
   *
   * @param zoomFactor factor to multiply the current resolution by.
   */
  public void zoom(double zoomFactor) {

    zoomByFactorMode(zoomFactor, animationMode);

  }

  void zoomByFactorMode(double zoomFactor, AnimationMode animate) {
    // for the zoom by factor we zoom from the center point of our current extent
    com.esri.core.geometry.Point centerPoint = getExtent().getCenter();
    zoomByFactorAt(zoomFactor, centerPoint, animate);
  }

  /**
   * Applies a factor to the current resolution, anchored at the point specified.
   *
   * @param zoomFactor factor to multiply the current resolution by.
   *
   * @param mapPoint - the anchor of the zoom operation.
   */
  public void zoom(double zoomFactor, com.esri.core.geometry.Point mapPoint) {

    zoomByFactorAt(zoomFactor, mapPoint, animationMode);
  }

  void zoomByFactorAt(double zoomFactor, com.esri.core.geometry.Point mapPoint, AnimationMode animate) {
    com.esri.core.geometry.Point centeredPoint = toScreenPoint(mapPoint);
    // The factor multiplies units per pixel, so 2 zooms out to twice the ground per pixel and 0.5
    // zooms in.
    double newResolution = getResolution() * zoomFactor;

    zoomToResolutionAt(centeredPoint, newResolution, animate);
  }

  /**
   * returns the direction used for calculating the zoom using the mouse wheel see <code>MouseWheelZoomDirection</code>
   *
   * @return the direction for calculating the zoom level from mouse wheel rotations
   */
  public MouseWheelZoomDirection getMouseWheelZoomDirection() {
    return mouseWheelZoomDirection;
  }

  /**
   * sets the direction used for mouse wheel zooming to a specific value see <code>MouseWheelZoomDirection</code>
   *
   * @param mouseWheelZoomDir
   */
  public void setMouseWheelZoomDirection(MouseWheelZoomDirection mouseWheelZoomDir) {
    mouseWheelZoomDirection = mouseWheelZoomDir;
  }

  /**
   * Gets the spatial reference of the map. Returns null if the spatial reference is not known.
   *
   * @return The SpatialReference of the map.
   */
 public SpatialReference getSpatialReference() {
    // get the spatial reference from the map core if this is not set, and store it afterwards
    if (spatialReference == null) {
      spatialReference = core.getSpatialReference();
    }
    return spatialReference;
  }
  
  /**
   * sets the spatialReference and extent of the map.
   *
   * @param spatialReference SpatialReference of the map. Use null to reset initialization
   * @param fullExtent The full extent of the map with the spatialReference specified
   */
  private void setSpatialReferenceAndExtent(SpatialReference spatialReference, Envelope fullExtent) {
      
    // The spatial reference can only be set on a map without layers. Null clears ready. The core
    // is only told when both reference and extent are given.
    if (!layers.isEmpty()) {
      throw new IllegalArgumentException("Cannot change spatial reference of map containing layers");
    }

    if (spatialReference == null) {
      ready = false;
    }
    this.spatialReference = spatialReference;

    if (spatialReference != null && fullExtent != null) {

    	core.setSpatialReference(spatialReference.getID(),spatialReference.getText(), fullExtent.getXMin(), fullExtent.getYMin(), fullExtent.getXMax(), fullExtent.getYMax());
    }

  }
  
  
  /**
   * Returns the spatial resolution of the map measured in map units per pixel.
   *
   * @return the spatial resolution of the map.
   */
 
  public double getResolution() { 
    return core.getResolution();    
  }

  /**
   * Returns the current units of measurement for geometries within the map.
   *
   * @return the unit of measurement of the map
   */
  public String getMapUnits() {

    String unit = null;
    // Null when the map has no spatial reference yet.
    SpatialReference spatialRef = getSpatialReference();
    if (spatialRef != null) {
      unit = spatialRef.getUnit().getDisplayName();
    }
    return unit;
    
  }

  /**
   * Returns the extent of the map.
   *
   * @return The extent of the map in its current SpatialReference.
   */
  public Envelope getExtent() {

    // Before the map is ready, or when the core has no extent, an empty envelope is returned
    // rather than null.
    if (isInitialized()) {
      double[] coordinates = core.getExtent();
      if (coordinates != null) {
        return new Envelope(coordinates[0], coordinates[1], coordinates[2], coordinates[3]);
      } else {
        return new Envelope();
      }
    } 
    return new Envelope();
  }

  /**
   * Sets the given geometry extent as the current map extent
   *
   * @param geometry
   */
  public void setExtent(Geometry geometry) {
    
    // A null or empty geometry leaves the extent unchanged. previousExtent is only updated past
    // this point.
    if (geometry == null || geometry.isEmpty()) {
    	return;
    }
    Envelope env;
    env = new Envelope();
    geometry.queryEnvelope(env);
    previousExtent = getExtent();
    if (!env.isEmpty()) {
      core.setExtent(env.getXMin(), env.getYMin(), env.getXMax(), env.getYMax());
    }
      
    
  }
  
  
  /**
   * anchors the map at the given point and sets the resolution without animation. only
   * internal for now
   *
   * @param mapPoint point where the map should be anchored
   * @param scale resolution to set
   */
  void setScaleAtPoint(com.esri.core.geometry.Point mapPoint, double scale) {
    
    if (isInitialized()) {
      previousExtent = getExtent();
      core.setAnchor(mapPoint.getX(), mapPoint.getY());
      core.setResolution(scale);
    }
  }

  /**
   * set once a full extent has been applied to the map, together with the resolution at that time
   */
  boolean fullExtentSet = false;
  double fullExtentResolution = 0;

  /**
   * Sets the full extent of the map with the given extent object.
   *
   * @param fullExtent
   */
  public void setFullExtent(Envelope fullExtent) {

    previousExtent = getExtent();
    // The max extent is set to the same envelope, and the resolution after the jump becomes the
    // minimum resolution, which bounds zooming out in applyScale.
    core.setExtent(fullExtent.getXMin(), fullExtent.getYMin(), fullExtent.getXMax(), fullExtent.getYMax());
    core.setMaxExtent(fullExtent.getXMin(), fullExtent.getYMin(), fullExtent.getXMax(), fullExtent.getYMax());    
    core.setMinResolution(getResolution());
    fullExtentSet = true;
    fullExtentResolution = getResolution();
  }
 
  /**
   * Returns full extent of the map.
   *
   * @return The full extent of the map.
   */
  public Envelope getFullExtent() {

    if (isInitialized()) {
      double[] coordinates = core.getMaxExtent();
      return new Envelope(coordinates[0], coordinates[1], coordinates[2], coordinates[3]);
    } else {
      return new Envelope();
    }
  }

  
  /**
   * Gets the currently defined time interval for the map.
   *
   * @return the currently defined time interval for the map.
   */
  public TimeExtent getTimeInterval() {
    return timeInterval;
  }

  /**
   * sets the time interval for the map and passes it to all time aware layers
   *
   * @param timeInterval the time extent
   */
  public void setTimeInterval(TimeExtent timeInterval) {
    
    this.timeInterval = timeInterval;
    for (Layer layer : layers) {
      if (layer instanceof TimeAwareLayer) {
      ((TimeAwareLayer) layer).setCurrentTimeExtent(timeInterval);
      }
    }
  }

  /**
   * Returns a point in the map coordinates corresponding to the given point in screen coordinates (e.g. pixels) with origin at top left.
   *
   * @param screenX - x of the screen point to convert to map
   * @param screenY - y of the screen point to convert to map
   * @return - the corresponding point in map coordinates.
   */
  public com.esri.core.geometry.Point toMapPoint(int screenX, int screenY) {
     com.esri.core.geometry.Point mapPoint = new com.esri.core.geometry.Point();
     double[] coords = core.displayToMap((float) screenX, (float) screenY);
     // If the core cannot convert the point, it is returned without coordinates set.
     if (coords != null) {   
       mapPoint.setXY(coords[0], coords[1]);
    }
     return mapPoint;
     
  }
 
  /**
   * Returns a screen point in screen coordinates (e.g. pixels) with origin at top left corresponding to the given point in map coordinates.
   *
   * @param src - a point to convert to screen.
   * @return - the corresponding point in screen coordinates.
   */
  public com.esri.core.geometry.Point toScreenPoint(com.esri.core.geometry.Point src) {  
    com.esri.core.geometry.Point screenPoint = new com.esri.core.geometry.Point();    
    float[] screenPoints = core.mapToDisplay(src.getX(), src.getY());
    if (screenPoints != null) {   
      screenPoint.setXY(screenPoints[0], screenPoints[1]);
    }
    return screenPoint;
  }

  /**
   * Pans the map so the center of the map is at the given latlon point.
   *
   * @param latitude
   * @param longitude
   */
  public void centerAt(double latitude, double longitude) {
   
	  SpatialReference sr = getSpatialReference();
	  if(sr==null)
		  return;
	  panTo(GeometryEngine.project(longitude, latitude, getSpatialReference()));   

  }

  /**
   * centers the map at a final position immediately
   *
   * @param mapPoint point to move the map at
   */
  private void centerOnPoint(com.esri.core.geometry.Point mapPoint) {
    // Before the map is ready there is no valid extent, so these calls do nothing.
    if (isInitialized()) {
      previousExtent = getExtent();
      core.setAnchor(mapPoint.getX(), mapPoint.getY());
    }
  }

  
  /**
   * Returns whether the given layer is in the layer list of this map.
   */
  public boolean containsLayer(Layer layer) {
    return layers.contains(layer);
  }
  
  /**
   * Adds a map overlay (see MapOverlay) to the overlays collection.
   *
   * @param overlay
   */
  public void addMapOverlay(MapOverlay overlay) {
    getOverlayManager().addOverlay(overlay);
  }

  public List<MapOverlay> getMapOverlays() {
    return getOverlayManager().getOverlays();
  }

  /**
   * Inserts a map overlay (see MapOverlay) to the overlays collection into given 0-based position index.
   *
   * @param index 0-based insert position in the overlay collection
   * @param overlay
   */
  public void insertMapOverlay(int index, MapOverlay overlay) {
    getOverlayManager().insertOverlay(index, overlay);
  }

  /**
   * Removes a MapOverlay (see MapOverlay) from the overlays collection
   *
   * @param overlay
   */
  public void removeMapOverlay(MapOverlay overlay) {
    getOverlayManager().removeOverlay(overlay);
  }
  /**
   * Removes a MapOverlay (see MapOverlay) from the overlays collection at specified position index
   *
   * @param index
   */
  public void removeMapOverlay(int index) {
    getOverlayManager().removeOverlayAt(index);
  }

  private OverlayManager overlayManagerInstance;

  private OverlayManager getOverlayManager() {
    if (overlayManagerInstance == null) {
      overlayManagerInstance = new OverlayManager(this);
    }
    return overlayManagerInstance;
  }

  /**
   * Allows the map to respond to Keyboard inputs from the user. 
   *
   * @param enableKeyboardInput true to turn on Key interaction , false to deactivate it
   */
  public void setKeyboardEnabled(boolean enableKeyboardInput) {
    keyboardEnabled = enableKeyboardInput;
  }

  /**
   * determines if the map should respond to inputs from the keyboard or not
   *
   * @return boolean - true if keyboard interactions are allowed, false if not
   */
  public boolean isKeyboardEnabled() {
    return keyboardEnabled;
  }
  private MapEventListener mapEventListener;

  /**
   * add a listener for events that are related to the map as a whole, such extent change etc.
   *
   * @param listener
   */
  public synchronized void addMapEventListener(MapEventListener listener) {

    // NOTE: Not checking for duplicate listeners.
    if (this.isInitialized()) { // will only change once so ok to leave here
      // fire on call
      listener.mapReady(new MapEvent(JMap.this, MapEvent.MAPEVENT_READY));
    }

    // Listeners are chained through the multicaster. A listener added twice is chained twice.
    mapEventListener = MapEventMulticaster.add(mapEventListener, listener);

  }

  /**
   * removes the map listener from events for the object this is linked to
   *
   * @param listener
   */
  public synchronized void removeMapEventListener(MapEventListener listener) {
    mapEventListener = MapEventMulticaster.remove(mapEventListener, listener);
  }

  private void fireMapReady() {
    if (mapEventListener != null) {
      MapEvent evt = new MapEvent(this, MapEvent.MAPEVENT_READY);
      mapEventListener.mapReady(evt);
    }
  }

  /**
   * Fires map dispose event.
   */
  private void fireMapDispose() {
    if (mapEventListener != null) {
      MapEvent evt = new MapEvent(this, MapEvent.MAPEVENT_DISPOSE);
      mapEventListener.mapDispose(evt);
    }
  }

  private void fireExtentChanged() {
    if (mapEventListener != null) {
      MapEvent evt = new MapEvent(this, MapEvent.MAPEVENT_EXTENT_CHANGED);
      mapEventListener.mapExtentChanged(evt);
    }
  }

  // progress listener can handle all layers progressing
  private ProgressEventListener progressListener;

  public synchronized void addProgressEventListener(ProgressEventListener listener) {
    progressListener = ProgressEventMulticaster.add(progressListener, listener);
  }

  public synchronized void removeProgressEventListener(ProgressEventListener listener) {
    progressListener = ProgressEventMulticaster.remove(progressListener, listener);
  }

  private void fireProgress(int percent) {
    if (progressListener != null) {
      progressListener.progress(new ProgressEvent(this, ProgressEvent.PROGRESSEVENT_PROGRESS, percent));
    }
  }

  protected void handleLayerStreamProgressEvent(ProgressEvent evt) {
    // calculate the average progress of all the layers
    int progress = 0;
    for (Layer layer : layers) {
      progress += layer.getProgress();
    }

    fireProgress(progress / layers.size());
  }

  /**
   * Convert resolution to scale at the given latitude. For an angular unit, the ground resolution varies with latitude.
   *
   * @param resolution
   * @param latitude
   * @return the scale
   */
  private double computeScale(double resolution, double latitude) {
    double ppi = 0;
    double groundResolutionMeters = 0;
    double scale = 0;

    Unit mapUnits = getSpatialReference().getUnit();
    Unit.UnitType unitType = mapUnits.getUnitType();
    if (unitType == Unit.UnitType.LINEAR) {
      groundResolutionMeters = resolution * mapUnits.getConversionFactor(Unit.create(9001));
    } else if (unitType == Unit.UnitType.ANGULAR) {
      // Angular units go through the conversion shown and are scaled by the cosine of the
      // latitude. Math.cos takes radians, so latitude must be given in radians.
      groundResolutionMeters = Unit.convertUnits(resolution, mapUnits, Unit.create(9102)) * 111200.0 * Math.cos(latitude);
    }

    // abs keeps the scale positive whatever the sign of the ground resolution.
    scale = Math.abs(ArcGISRuntime.getDPI() * 39.37 * groundResolutionMeters);

    return scale;
  }

  private void panToGeometry(Geometry geometry) {
    panTo(geometry);
  }

  /**
   * Sets the rotation angle for the map.
   *
   * @param degrees rotation angle in degrees.
   */
  public void setRotation(double degrees) {
    previousExtent = getExtent();
    core.rotate(degrees, animationMode == AnimationMode.ANIMATE, animationDuration);
  }

  /**
   * Sets the rotation angle for the map about the specified point.
   *
   * @param degrees rotation angle in degrees.
   * @param mapX The x coordinate of the point to rotate about.
   * @param mapY The y coordinate of the point to rotate about.
   */
  public void setRotation(double degrees, float mapX, float mapY) {
    previousExtent = getExtent();
    core.rotateAt(degrees, mapX, mapY, animationMode == AnimationMode.ANIMATE, animationDuration);
  }

  /**
   * Gets the rotation angle for the map.
   *
   * @return the rotation angle of the map in degrees.
   */
  public double getRotation() {
    return core.getOrientation();
  }
   
  AnimationMode getLayerAnimationMode() {
    return layerAnimationMode;
  }

  /**
   * changes the animation mode used for tile transitions in the layers.
   *
   * @param layerMode the animation mode for changing tiles in the layers.
   * @see AnimationMode
   */
  void setLayerAnimationMode(AnimationMode layerMode) {
    layerAnimationMode = layerMode;
  }

  /**
   * controls whether the map will snap to levels of ResolutionList when zooming or not. If enabled, zooming will "snap" to these levels. Default setting is FALSE.
   */
  private boolean zoomSnapEnabled = false;
  ResolutionList resolutionList = new ResolutionList();

  /**
   * Listens for changes to the LayerList of the map.
   */
  private LayerListChangeListener layerListListener = new LayerListChangeListener();

  /**
   * access the underlying collection of Resolution levels defined for the map
   *
   * @return ResolutionList
   */
  public ResolutionList getResolutionList() {
    return resolutionList;
  }

  /**
   * Treating zoom levels as pre-defined 'levels' zooming "snaps" to those levels. In other words you will never zoom to a resolution that is between the levels specified.
   *
   * @param zoomSnapEnabled
   */
  public void setZoomSnapEnabled(boolean zoomSnapEnabled) {
    this.zoomSnapEnabled = zoomSnapEnabled;
  }

  /**
   * determines whether zoom snapping is enabled on the JMap see <code>setZoomSnapEnabled()</code>
   *
   * @return boolean - true if zoomSnapping is enabled, false if not
   */
  public boolean isZoomSnapEnabled() {
    return zoomSnapEnabled;
  }
   
  /**
   * back buffer the map is drawn into
   */
  private BufferedImage imageBuffer;  
  private DataBuffer dataBuffer;
  private boolean hidingNoDataTiles = true;
  /**
   * returns whether tiles that indicate no data are being hidden for the layers
   *
   * @return hidingNoDataTiles boolean
   */
  public boolean isHidingNoDataTiles() {
    return hidingNoDataTiles;
  }

  /**
   * sets whether the 'no data' tiles are hidden. Needs to be set before the map has a SpatialReference
   *
   * @param hidingTiles boolean - should tiles indicating no data be hidden
   * @throws RuntimeException - if the map is already initialized (has a spatial reference)
   */
  public void setHidingNoDataTiles(boolean hidingTiles) {
    // The flag is pushed to each layer when it initializes, so it is refused once the map is
    // ready.
    if (isInitialized()) {
      throw new RuntimeException("Showing or hiding of 'no data' tiles should be configured before the map has a valid spatial reference");
    } else {
      hidingNoDataTiles = hidingTiles;
    }
  }
  
  /**
	 * Returns the list of layers to this map.
	 */
  public  LayerList getLayers() {
	    return layers;
	  }

	  /**
	   * Sets the list of layers to be displayed in this map.
	   * @param layers {@code LayerList}  
	   */
	  public void setLayers(LayerList layers) {
	   
	    // The old list is cleared while the listener is still attached, so every old layer goes
	    // through handleLayerRemoved and leaves the core. Only then is the listener detached.
	    if (this.layers != null) {
	      this.layers.clear();
	      this.layers.removeLayerListEventListener(layerListListener);
	    }
	  
	    this.layers = layers;
	    
	    if (this.layers != null) {
	     
	      this.layers.addLayerListEventListener(layerListListener);
	      // The listener only reports later changes, so layers already in the new list are added
	      // by hand.
	      for (Layer layer : this.layers) {
	       
	        internalAddLayer(layer);
	      }
	    }
	     
	  }
	   
	  private Grid grid = null;
	  /**
	   * manages the grid for the current map object
	   *
	   * @return the Grid object of the map
	   */
	  public Grid getGrid() {
	    if (grid == null) {
	      grid = new Grid(core);
	    }
	    return grid;
	  }

  BufferedImage createSymbolSwatch(Symbol sym, Geometry geom, int width, int height, Color color) {
    return core.createSymbolSwatch(sym, geom, width, height, color);
  }

  private void swapRedBlue(BufferedImage img) {
    for (int x = 0; x != img.getWidth(); x++) {
      for (int y = 0; y != img.getHeight(); y++) {
        int rgb = img.getRGB(x, y);
        // Swaps the red and blue bytes and keeps alpha and green. For example, 0xFF112233 becomes
        // 0xFF332211.
        img.setRGB(x, y, (rgb & 0xFF00FF00) | ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb & 0xFF0000) >> 16));
      }
    }
  }

  /**
   * Used to create multiple images(swatches) from symbols and geometries simultaneously. <code>symbols[i]</code> and <code>geometries[i]</code> pair correspond the <code>i-th</code>
   * image.
   *
   * @param symbols           symbols.
   * @param geometries        geometries.
   * @param widths            widths for images.
   * @param heights           heights for image.
   * @param backgroundColor   background color for generated images
   * @return <code>BufferedImages</code>.
   * @deprecated use the list based variant instead.
   */
  @Deprecated
  BufferedImage[] createSymbolSwatches(Symbol[] symbols, Geometry[] geometries, int widths, int heights, Color backgroundColor) {
	  return createSymbolSwatchList(symbols != null ? Arrays.asList(symbols) : null, geometries != null ? Arrays.asList(geometries) : null, widths, heights, backgroundColor).toArray(new BufferedImage[1]);
  }

  List<BufferedImage> createSymbolSwatchList(List<Symbol> symbols, List<Geometry> geometries, int widths, int heights, Color backgroundColor) {
    return core.createSymbolSwatchList(symbols, geometries, widths, heights, backgroundColor);
  }
 boolean wrapAroundEnabled = false; 
/**
 * Enables or disables wrap around for the map.
 * <p>Wraparound is the repetition of the map to the left 
 * and to the right of the main map to create the illusion of an infinite map.</p>
 * @param enable - set TRUE to allow the map to wrap with the original area. <p>default setting is FALSE.</p>
 */
public void setWrapAroundEnabled(boolean enable) {
  
    wrapAroundEnabled = enable;
    core.enableWrapAround(wrapAroundEnabled);
    // handle dynamic layers 
    for (Layer layer: getLayers()) {
      if (layer instanceof DynamicLayer) {
        ((DynamicLayer) layer).setClipEnabled(enable);  
      }
    }
  }

  /**
   * gets whether the map wraps around originalExtent or not
   * @return true if wraparound is enabled
   */
  public boolean isWrapAroundEnabled() {
    // Before the map is ready only the stored flag is known. After that, the core must also report
    // wrap-around on.
    if (!isInitialized()) {
      return wrapAroundEnabled;
    } else {
      return wrapAroundEnabled ? core.isWrapAroundEnabled() : false;
    }
  }
  /**
   * list of logo painters for the map
   */
  private List<LogoPainter> logoPainters = new ArrayList<LogoPainter>();
  /**
   * the ESRI logo painter
   */
  private LogoPainter esriLogo;
  
  /**
   * returns whether the ESRI logo is displayed on the map
   *
   * @return true if the ESRI logo is displayed
   */
  public boolean isShowingEsriLogo() {
    return logoPainters.contains(esriLogo);
  }

  public void setShowingEsriLogo(final boolean show) {

    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {

        // only call if the logo does not match requested status
        if (show && !isShowingEsriLogo()) {
          logoPainters.add(esriLogo);
          repaint();

        } else if (!show) {
          logoPainters.remove(esriLogo);
          repaint();
        }
      }
    });
  }
  
  /**
   * determines the time in ms before mapTips are displayed.
   *
   * @return int value for mapTipDelay, -1 if no map tips are active
   */
  public int getMapTipDelay() {
    return mapTips == null ? -1 : mapTips.getDelay();
  }

  /**
   * sets the delay in time in ms before mapTips are displayed on the map
   *
   * @param delay int - the time in ms the map should have the mouse cursor stationary before returning a maptip.
   */
  public void setMapTipDelay(int delay) {
    
    if (mapTips != null) {
      mapTips.setDelay(delay);
    }
  }

  /**
   * determines if the map should render its copyright
   *
   * @return true if the copyright is being rendered by the map
   */
  public boolean isShowingCopyright() {
    return showingCopyright;
  }

  /**
   * controls whether the map renders its copyright
   *
   * @param showingCopyright boolean - true to show copyright on the map
   */
  public void setShowingCopyright(boolean showingCopyright) {
    this.showingCopyright = showingCopyright;
    refreshCopyright();
    repaint();
  }

  /**
   * LocationOnMap provides a location on the map to render the copyright; the default setting is Bottom Left
   *
   * @return the location on the map where the copyright should be rendered
   */
  public LocationOnMap getCopyrightLocation() {
    return copyrightLocation;
  }

  /**
   * sets the LocationOnMap where the copyright should be rendered on the map
   *
   * @param location LocationOnMap - window or scene location
   */
  public void setCopyrightLocation(LocationOnMap location) {
    
    if (location != null) {
      copyrightLocation = location;
      repaint();
    } else {
      throw new IllegalArgumentException("Location should not be null.");
    }
  }

  /**
   * Sets the size of the copyright.
   *
   * @param width - width of the copyright component in pixels.
   * @param height - height of the copyright component in pixels.
   */
  public synchronized void setCopyrightSize(int width, int height) {
    
    // Zero is refused as well as negative values.
    if (width <1 || height < 1) {
      throw new IllegalArgumentException("Width and height should not be negative.");
    }
    // The size is stored only when a pane exists. Otherwise the call just repaints. The new pane
    // is added before the old one is removed.
    if (copyrightPane != null) {
      this.copyrightSize = new Dimension(width, height);
      // re-build the copyright pane with the new size
      JTextPane newCopyrightPane = HtmlPaneFactory.createHtmlPaneSized(copyrightPane.getText(), this, copyrightLocation, copyrightSize);
      // add the new pane
      this.add(newCopyrightPane);
      // remove the old pane
      this.remove(copyrightPane);
      copyrightPane = newCopyrightPane;
    }
    // trigger re-paint
    this.repaint();
  }

  @Override
  public void paint(Graphics g) {
	  if (Beans.isDesignTime()) {
		  g.drawString(this.getClass().getName(), 0, 10);
		    } else {
		      super.paint(g);
		    }
		  }
  
  /**
   * adds a logo painter to the JMap(useful for when dealing with differently positioned and sized logos)
   *
   * @param logoPainter associated with a given layer
   */
  void addLogoPainter(LogoPainter logoPainter) {
    logoPainters.add(logoPainter);
    repaint();
  }
  /**
   * removes the associated logo on the JMap
   *
   * @param logoPainter associated with a layer
   */
  void removeLogoPainter(LogoPainter logoPainter) {
    logoPainters.remove(logoPainter);
    repaint();    
  }

	int numberOfPages = 0;

	private PageFormat pageFormat;

	private int pagesAcross;

	private int pagesDown;

	private PopupDialog popup;

	@Override
	public int getNumberOfPages() {
		return numberOfPages;
	}

	private void updatePageLayout() {
		if (pageFormat != null) {
			// map width to page size
			int mapWidth;
			int mapHeight;
			// PageFormat measures in 1/72 inch, so component pixels are scaled by 72/DPI. At 96
			// DPI, a 960 px wide map is 720 units wide. With an imageable width of 468 that is
			// ceil(1.54) = 2 pages across.
			double scaleFactor = 72.0 / ArcGISRuntime.getDPI();
			mapWidth = (int) (scaleFactor * getWidth());
			mapHeight = (int) (scaleFactor * getHeight());

			// if map width is 800px and page width is 200px, then you need
			// 4 page widths to cover your map.
			pagesAcross = (int) Math.ceil(mapWidth / pageFormat.getImageableWidth());
			pagesDown = (int) Math.ceil(mapHeight / pageFormat.getImageableHeight());
			numberOfPages = pagesAcross * pagesDown;
		}

		else {
			numberOfPages = 0;
			pagesAcross = 0;
			pagesDown = 0;
		}
	}

	public void setPageFormat(PageFormat format) {
		pageFormat = format;
		updatePageLayout();
	}

	@Override
	public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
		if (pageIndex >= getNumberOfPages()) {
			throw new IndexOutOfBoundsException();
		}
		return pageFormat;
	}

	/**
	 * A Printable which translates a small section of the map such that it
	 * fits within the limits of the PageFormat.
	 * 
	 * This is used to generate individual pages.
	 */
	class PagePrintable implements Printable {

		/**
		 * The x location of the origin.
		 */
		double originX = 0;

		/**
		 * The y location of the origin.
		 */
		double originY = 0;

		PagePrintable(double x, double y) {
			this.originX = x;
			this.originY = y;
		}

		/**
		 * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
		 */
		public int print(final Graphics graphics, PageFormat pageFormat, int pageIndex) throws java.awt.print.PrinterException {
			Graphics2D g2 = (Graphics2D) graphics;
			// Shifts the page's slice of the map to the origin before scaling pixels to printer
			// units. Returning 0 is Printable.PAGE_EXISTS.
			g2.translate(-originX, -originY);
			double scaleFactor = 72.0 / ArcGISRuntime.getDPI();
			g2.scale(scaleFactor, scaleFactor);
			printPage(graphics, pageFormat, pageIndex);
			return 0;
		}
	}

	public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
		if (pageIndex >= numberOfPages) {
			throw new IndexOutOfBoundsException();
		}
		// Pages are numbered row by row. With 2 pages across, index 3 is column 1, row 1, and its
		// origin is one imageable width right and one imageable height down. The numberOfPages
		// guard comes first, so pagesAcross is never 0 here.
		double originX = (pageIndex % pagesAcross) * pageFormat.getImageableWidth();
		double originY = (pageIndex / pagesAcross) * pageFormat.getImageableHeight();
		return new PagePrintable(originX, originY);
	}

	/**
	 * Paints the map into the printable area of the page.
	 */
	private void printPage(Graphics graphics, PageFormat pg, int pageIndex) throws PrinterException {
		Graphics2D g2 = (Graphics2D) graphics;
		/*
		 * The imageableX and imageableY give you the origin of the printable
		 * area of the paper. The imageableWidth and imageableHeight give you
		 * the width/height of the printable area. These are where objects
		 * should be drawn.
		 */
		g2.translate(pg.getImageableX(), pg.getImageableY());
		Rectangle bound = getBounds(null);
		g2.translate(-bound.x, -bound.y);

		boolean disableDoubleBuffering = isDoubleBuffered();
		paintComponent(g2);
		paintChildren(g2);
		setDoubleBuffered(disableDoubleBuffering);
	}
  
  /**
   * 
   * Creates a pop-up dialog container for multiple ui controls.
   * @param content  controls to display in the dialog
   * @param attributes optional attribute feature
   * @return the newly created dialog
   */
  public PopupDialog createPopup(JComponent[] content, Feature attributes) {
	    // Only one popup exists at a time, so the previous one is closed first.
	    if(popup != null){
	    	popup.close();
	    	popup=null;
	    }
	   
	  popup = new PopupDialog(this,content,attributes);
	 
	  // dispose the dialog when it is closed
	  popup.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

	  // set the controls to be no specific size
	  for (JComponent component : content) {

	    component.setMinimumSize(null);
	    component.setMaximumSize(null);
	  }

	  // determine the anticipated preferred size for the component
	  Dimension prefeferedSize = popup.getPreferredSize();
	  // Check if the visible height of the pop-up is greater than the limit
      int limit =400;	
	  // Only the height is capped, at 400 px. The preferred width is kept, and pack then applies
	  // the capped size.
	  if (prefeferedSize.height > limit) // use preferred size width but set the height to the limit
	  popup.setPreferredSize(new Dimension(prefeferedSize.width,limit));
	    
	  // pack based on the preferred width and limited height
	  popup.pack();
	  // move the popup to be located nicely by its anchor point
	  popup.updateLocationRelativeToAnchor();
	  
	   return popup;
  }
  /**
   * Returns a String that represents the state of this <code>JMap</code>.
   * @return a string representation of this <code>JMap</code>
   */
  public java.lang.String toString() {

    return "JMap [" + "Total layers=" + ((layers == null) ? 0 : layers.size()) + ", Ready=" + ready + ", Spatial Reference=" + spatialReference + "]";
  }

  static {
    // The native runtime is initialized once, when the class loads, except in a builder tool. The
    // FPS property is case-insensitive and off when absent.
    if (!Beans.isDesignTime()) {
      ArcGISRuntime.initialize();
    }
    // frames per second display is switched on by the system property com.esri.map.showFPS
    String property = System.getProperty("com.esri.map.showFPS");
    if (property != null) {
      showFps = property.equalsIgnoreCase("true");
    }
  }

  /**
   * The markerLayer isn't in the layer list before a graphic is added; getMarkerLayer() adds it into the layer list and returns it so it can be used
   *
   * @return the map's markerLayer
   */
  MarkerLayer markerLayer = null;

  MarkerLayer getMarkerLayer() {

    // The marker layer is created and added to the layer list on first use. Adding it goes through
    // the list listener like any other layer.
    if (markerLayer == null) {
      markerLayer = new MarkerLayer();
      getLayers().add(markerLayer);
    }

    return markerLayer;
  }

  /**
   * Removes all graphics associated with the marker layer.
   */
  public void removeAllMarkerGraphics() {
    if (markerLayer != null) {
      markerLayer.removeAll();
    }
  }

  /**
   * Removes the graphic associated with the given id.
   *
   * @param graphicId Unique identifier of the graphic
   */
  public void removeMarkerGraphic(int graphicId) {
    if (markerLayer != null) {
      markerLayer.removeGraphic(graphicId);
    }
  }

  /**
   * Adds a marker to the given point.
   *
   * @param lat Latitude of the marker.
   * @param lon Longitude of the marker.
   * @param title Title of the marker.
   * @param description Description of the marker.
   * @return id of the marker.
   */
  public int addMarkerGraphic(double lat, double lon, String title, String description) {
   return getMarkerLayer().addMarker(lat, lon, title, description, null, null, null);
  }

  /**
   * Adds a marker to the given point.
   *
   * @param lat Latitude of the marker.
   * @param lon Longitude of the marker.
   * @param title Title of the marker.
   * @param description Description of the marker.
   * @param imageSourceUrl Url of the image to be used in the marker.
   * @param linkUrl Link of URL for the Marker.
   * @param bufferedimage Image of the marker.
   * @return id of the marker.
   */
  public int addMarkerGraphic(double lat, double lon, String title, String description, String imageSourceUrl, String linkUrl, BufferedImage bufferedimage) {
    return getMarkerLayer().addMarker(lat, lon, title, description, imageSourceUrl, linkUrl, bufferedimage);
  }

  /**
   * Enable or disable popup infoWindows for the marker graphics.
   *
   * @param enable true if clicking on the markers should display infoWindows false otherwise
   */
  public void setMarkerGraphicPopupsEnabled(boolean enable) {
    getMarkerLayer().setOverlayActive(enable);
  }
  
  protected void requestResourceDownload(final String imageSourceUrl) {
    // The download runs on the shared executor so the caller is not blocked.
    TaskExecutors.executor.submit(new ResourceDownloader(imageSourceUrl));
  }	
}
