package com.esri.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupImageMediaValue;
import com.esri.core.map.popup.PopupMediaInfo;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.map.popup.PopupView;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * MarkerLayer represents a GraphicsLayer that displays markers to indicate the
 * location of images on a map.
 */
class MarkerLayer extends GraphicsLayer
{
	/** Graphic attribute key for the image URL. */
	final static String imageUrlKey = "image_url";
	
	/** Graphic attribute key for the image link. */
	final static String imageLinkKey = "image_link";
	
	/** Graphic attribute key for the description. */
	final static String descriptionKey = "description";
	
	/** Graphic attribute key for the title. */
	final static String titleKey = "title";
	
	/** Default marker symbol that is shared by all instances of MarkerLayer. */
	private static final PictureMarkerSymbol defaultMarkerSymbol;
	/**
	 * Runs once when the class loads. Every layer shares this symbol for markers added without
	 * their own image, so a missing or unreadable resource makes the class itself unusable instead
	 * of producing markers with no symbol.
	 */
	static
	{		
		// Read in the marker image.
		InputStream in = MarkerLayer.class.getResourceAsStream("resources/GreenShinyPin.png");
		try
		{
			BufferedImage defaultMarkerImage = ImageIO.read(in);
			defaultMarkerSymbol = new PictureMarkerSymbol(defaultMarkerImage);
			// The 32 by 32 size applies only to the shared default; symbols built from a caller's
			// image at addMarker keep their own size.
			defaultMarkerSymbol.setSize(32, 32);
		} 
		catch (Exception e)
		{
			// Fail class initialization if the marker symbol is not available.
			RuntimeException re = new RuntimeException();
			// The new exception carries the stack trace of the read failure but not its type or
			// message.
			re.setStackTrace(e.getStackTrace());
			throw re;
		}
		finally 
		{ 
			// The stream is closed whether or not the read succeeded; a close failure is only
			// printed, so it never replaces the read result.
			try 
			{
				in.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			} 
		}
	}

	/** The event listener that projects pending graphics once the map is ready. */
	private MapEventListener mapEventListener = null;
	
	/** Contains IDs of graphics that need to be projected after the map object is ready. */
	private Set<Integer> pendingGraphicIds = new HashSet<Integer>();
	
	/** Lock for repeated access to the pending graphic IDs collection. */
	private Object pendingLock = new Object();
	
	/** Represents marker coordinates in the WGS84 spatial reference. */
	private static final SpatialReference wgs84Reference = 
			SpatialReference.create(SpatialReference.WKID_WGS84);

	/** The map overlay to handle mouse click events.  */
	private final MapOverlay overlay	= new PopupClickOverlay(this);
	
	/** Constructor */
	MarkerLayer() 
	{ }
	
	/**
	 * Adds the MarkerLayer's MapOverlay to the map.
	 */
	public void releaseNativeLayer()
	{	
		// The click overlay is attached to the map here, so getMap() must already return the
		// hosting map.
		getMap().addMapOverlay(overlay);
	}
	
	/**
	 * Enables or disables the MapOverlay.
	 */
	public void setOverlayActive(boolean visible)
	{
		overlay.setActive(visible);
	}
	
	/**
	 * Adds a new image marker in the correct spatial reference.
	 * 
	 * @param y Vertical coordinate
	 * @param x Horizontal coordinate
	 * @param title Title for marker
	 * @param description Marker description
	 * @param imageUrl URL of image
	 * @param imageLink URL for image source
	 * @param markerImage Image for custom marker symbol, defaults to standard marker if null
	 * @return The graphic ID of the marker
	 */
	public int addMarker(double y, double x, String title, String description, 
			String imageUrl, String imageLink, BufferedImage markerImage) 
	{
		HashMap<String, Object> attributes = buildAttributes(title, description, imageUrl, imageLink);
		int graphicId = -1;
		
		// The ready check and the pending add happen under the same lock that mapReady holds while
		// draining. Otherwise a point could be added unprojected just after the drain and never be
		// projected.
		synchronized (pendingLock)
		{
			if (getMap().isReady()) 
			{
				// Project the geometry immediately if the map is ready.
				Geometry geometry = GeometryEngine.project(x, y, getSpatialReference());
				HashMap<String, Object> attr = attributes;
				Graphic graphic = new Graphic(geometry, 
											  markerImage != null ? 
													  new PictureMarkerSymbol(markerImage) : 
													  defaultMarkerSymbol, 
											  attr);
				graphicId = addGraphic(graphic);
				// From here on no new graphic waits for projection, so any ready listener is
				// dropped.
				unregisterMapListener();
			} 
			else 
			{
				// Do not project the geometry yet if the map is not ready. 
				Geometry geometry = new Point(x, y);
				HashMap<String, Object> attr = attributes;
				Graphic graphic = new Graphic(geometry,
											  markerImage != null ? new PictureMarkerSymbol(markerImage) : defaultMarkerSymbol, 
											  attr);
				
				// Save the ID of the graphic for projection after the map is ready.
				graphicId = addGraphic(graphic);
				// The ID lets mapReady replace this graphic's geometry in place.
				// registerMapListener adds at most one listener however many markers are pending.
				pendingGraphicIds.add(graphicId);
				registerMapListener();
			}
		}
		return graphicId;
	}
	
	/**
	 * Creates a popup view for the given graphic attribute map.
	 * 
	 * @param attributes Map of graphic attributes.
	 * @return PopupView Popup view for the supplied map.
	 */
	public PopupView createPopupView(Map<String, Object> attributes) 
	{
		PopupView popupView = new PopupView(false);
		// With an empty field list and fields hidden, the popup shows only the description and the
		// image media. Missing attribute keys give null values.
		popupView.setHideFields(true);
		
		// Create a new popup info to display the marker's image as a media info.
		ArcGISPopupInfo popupInfo = new ArcGISPopupInfo(new Field[0], true);
		popupInfo.setDescription((String) attributes.get(MarkerLayer.descriptionKey));
		PopupImageMediaValue imageMediaResource = new PopupImageMediaValue();
		imageMediaResource.setSourceURL((String) attributes.get(MarkerLayer.imageUrlKey));
		imageMediaResource.setLinkURL((String)attributes.get(MarkerLayer.imageLinkKey));
		imageMediaResource.setResize(true);
		PopupMediaInfo mediaInfo = new PopupMediaInfo();
		mediaInfo.setValue(imageMediaResource);
		popupInfo.setMediaInfos(new PopupMediaInfo[]{mediaInfo});
		popupView.setPopupInfo(popupInfo);
		return popupView;
	}

	/**
	 * Extracts the title from the given graphic attributes.
	 * 
	 * @param attributes Graphic attributes
	 * @return The title
	 */
	public String getTitle(Map<String, Object> attributes) 
	{
		return (String) attributes.get(MarkerLayer.titleKey);
	}
	
	/**
	 * Builds the attributes map for the graphic with the given parameters.
	 * 
	 * @param title Marker title
	 * @param description Marker description
	 * @param imageUrl URL of the image
	 * @param imageLink Link for image source
	 * @return The completed attribute map
	 */
	private HashMap<String, Object> buildAttributes(String title, String description, 
			String imageUrl, String imageLink) 
	{
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(titleKey, title);
		attributes.put(descriptionKey, description);
		attributes.put(imageUrlKey, imageUrl);
		attributes.put(imageLinkKey, imageLink);
		return attributes;
	}
	
	/**
	 * Called while pendingLock is held, so the lock order is pendingLock, then this layer.
	 */
	private synchronized void registerMapListener() 
	{
		if (mapEventListener != null)
			return;
	
		// Ensure projection after the map is ready.
		mapEventListener = new MapEventListener() {
			@Override
			public void mapReady(MapEvent event) 
			{
				synchronized (pendingLock)
				{
					try 
					{
						for (Integer graphicId : pendingGraphicIds) 
						{
							Graphic graphic = getGraphic(graphicId);
							Geometry geometry = GeometryEngine.project(graphic.getGeometry(), 
									MarkerLayer.wgs84Reference, getSpatialReference());
							updateGraphic(graphicId, geometry);
						}
						// Cleared only after every pending graphic was projected. If any
						// projection throws, the set is kept and a RuntimeException without the
						// cause is raised.
						pendingGraphicIds.clear();
					}
					catch (Exception e)
					{
						throw new RuntimeException("Failed to project geometry.");
					}
				}
			}

			@Override
			public void mapExtentChanged(MapEvent event) 
			{ }

			@Override
			public void mapDispose(MapEvent event) 
			{ }
		};
		getMap().addMapEventListener(mapEventListener);
	}

	private synchronized void unregisterMapListener() 
	{
		if (mapEventListener != null)
		{
			// Reset to null so a later add made before the map is ready registers a fresh
			// listener.
			getMap().removeMapEventListener(mapEventListener);
			mapEventListener = null;
		}
	}
}
