package com.esri.android.map;

import android.graphics.Bitmap;
import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonHelper;
import com.esri.core.map.ColorConverter;
import com.esri.core.map.Graphic;
import com.esri.core.map.GraphicFactory;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;

/**
 * A Layer that maintains a collection of graphics, each containing symbols
 * with possible attributes.
 */
public class GraphicsLayer extends Layer {

	// renderer to produce symbols (colors and shapes) for the features in
	// this layer
	private Renderer<Graphic> renderer;

	/**
	 * Key under which the unique id assigned to a Graphic is stored in the
	 * 'attributes' of the Graphic object.
	 */
	private static final String uniqueIdKey = "internalGraphicUniqueID";

	// Used to keep track of z-order of graphics in this layer
	private int minDrawOrder = 0;
	private int maxDrawOrder = 0;

	/**
	 * Creates the native layer with no spatial reference and no extent, so both are sent to the
	 * native side as unset.
	 */
	public GraphicsLayer() {
		initLayer();
	}

	/**
	 * Lets a subclass build the object without starting the native layer, and call initLayer
	 * itself later.
	 */
	protected GraphicsLayer(boolean initLayer) {
		if (initLayer) {
			initLayer();
		}
	}

	/**
	 * Wraps an existing native handle and does not call initLayer, so no initialization is sent
	 * and no status is changed here.
	 */
	protected GraphicsLayer(long nativeHandle) {
		super(nativeHandle);
	}

	public GraphicsLayer(SpatialReference graphicsLayerSpatialReference,
			Envelope fullExtent) {
		// Both values must be set before initLayer, because nativeInitialize reads them from the
		// getters.
		this.setDefaultSpatialReference(graphicsLayerSpatialReference);
		this.setFullExtent(fullExtent);
		initLayer();
	}

	@Override
	protected long create() {
		return nativeCreateLayer();
	}

	@Override
	protected void initLayer() {
		// A handle is created only when none exists, so repeated calls reuse the same native
		// layer.
		if (nativeHandle == 0) {
			nativeHandle = create();
		}

		// The handle is checked again after create; if it is still zero, the layer is given the
		// failure status instead of INITIALIZED.
		if (nativeHandle != 0) {
			Log.d("ArcGIS.LifeCycle", "GraphicsLayer initLayer");
			boolean spaRefNull = (getDefaultSpatialReference() == null);
			Envelope fullExtent = getFullExtent();
			// A null or empty extent is sent as all zeros, and a missing spatial reference is sent
			// as null text with id -1.
			boolean extentNull = (fullExtent == null) || fullExtent.isEmpty();
			double minX = extentNull ? 0.0 : fullExtent.getXMin();
			double maxX = extentNull ? 0.0 : fullExtent.getXMax();
			double minY = extentNull ? 0.0 : fullExtent.getYMin();
			double maxY = extentNull ? 0.0 : fullExtent.getYMax();
			nativeInitialize(nativeHandle,
					spaRefNull ? null : getDefaultSpatialReference().getText(),
					spaRefNull ? -1 : getDefaultSpatialReference().getID(),
					minX, minY, maxX, maxY);
			changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
		} else {
			Log.d("ArcGIS.LifeCycle",
					"XXX GraphicsLayer initLayer->failed");
			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1006));
		}
	}

	/**
	 * Changes the position of a graphic using an updated Point object
	 * 
	 * @param uid
	 *            The unique identifier of the Graphic in the layer. This is an
	 *            internal id used to move the Graphic.
	 * @param pt
	 *            The new Point object of the Graphic.
	 */
	void moveGraphic(int uid, Point pt) {
		// A null or empty point is ignored, and only X and Y reach the native side.
		if (nativeHandle != 0 && pt != null && !pt.isEmpty()) {
			nativeMoveGraphic(nativeHandle, uid, pt.getX(), pt.getY());
		}
	}

	/**
	 * Removes all graphics from the GraphicsLayer.
	 */
	public void removeAll() {
		if (nativeHandle != 0) {
			nativeRemoveAll(nativeHandle);
		}
	}

	/**
	 * Creates a new Graphic in the GraphicsLayer.
	 * 
	 * @param g
	 *            the new Graphic created by the user
	 * @return Returns the internal id of the new graphic
	 * @see com.esri.core.map.Graphic
	 */
	public int addGraphic(Graphic g) {
		// Returns -1 when there is no native layer or the graphic is null.
		if (nativeHandle != 0 && g != null) {
			int id = -1;
			Symbol sym = g.getSymbol();
			Geometry geom = g.getGeometry();
			try {
				String symbolJSON = sym == null ? null : sym.toJson();
				byte[] shape = geom == null ? null : GeometryEngine
						.geometryToEsriShape(geom);
				String infoTemplateString = infoTemplateToJson(g
						.getInfoTemplate());
				String attributeJSON = JsonHelper.mapToJson(g
						.getAttributes());
				// The tracked range is widened before the native add, so it covers this order even
				// if that call fails.
				extendDrawOrderRange(g.getDrawOrder());
				id = nativeAddGraphic(nativeHandle, symbolJSON, shape, infoTemplateString, attributeJSON, g.getDrawOrder());
			} catch (Exception e) {
				// Any conversion or native error is rethrown unchecked with the original as its
				// cause.
				throw new RuntimeException(e);
			}
			return id;
		}
		return -1;
	}

	/**
	 * Create multiple graphics of the GraphicsLayer.
	 * 
	 * @param g
	 *            the array of Graphic's to add.
	 * @return Returns the internal unique id's for the new graphics
	 */
	public int[] addGraphics(Graphic[] g) {
		// A null array or a missing native layer gives an empty array, never null.
		if (nativeHandle == 0 || g == null)
			return new int[0];
		int ids[] = {};
		// These arrays are parallel and indexed by the position of each input graphic. The slots of
		// null graphics stay null with draw order 0.
		ByteBuffer[] sym = new ByteBuffer[g.length];
		byte[][] shape = new byte[g.length][];
		ByteBuffer[] infoTemplateString = new ByteBuffer[g.length];
		ByteBuffer[] attributeJSON = new ByteBuffer[g.length];
		int[] drawOrder = new int[g.length];
		// The range is collected in locals and written back once, just before the native call.
		int minOrder = minDrawOrder;
		int maxOrder = maxDrawOrder;
		try {
			int i = -1;
			for (Graphic b : g) {
				i++;
				if (b == null)
					continue;
				Symbol symbol = b.getSymbol();
				if (symbol != null) {
					String s = symbol.toJson();
					if(s != null){
						byte[] bytes = s.getBytes();
						// null-terminated copy for the native side
						ByteBuffer bb = ByteBuffer.allocateDirect(bytes.length + 1);
						bb.order(ByteOrder.nativeOrder());
						bb.put(bytes);
						bb.put((byte) 0);
						sym[i] = bb;
					}
				}
				Geometry geom = b.getGeometry();
				shape[i] = geom == null ? null : GeometryEngine
						.geometryToEsriShape(geom);
				// Attributes are only sent when the map is non-empty. A graphic without them
				// leaves a null slot, whereas addGraphic always serializes the map.
				if (b.getAttributes() != null && !b.getAttributes().isEmpty()) {
					String s = JsonHelper.mapToJson(b.getAttributes());
					if(s!=null){
						byte[] bytes = s.getBytes();
						// Each string becomes a direct buffer ending in a zero byte, like the
						// symbol buffer above.
						ByteBuffer bb = ByteBuffer.allocateDirect(bytes.length + 1);
						bb.order(ByteOrder.nativeOrder());
						bb.put(bytes);
						bb.put((byte) 0);
						attributeJSON[i] = bb;
					}
				}
				InfoTemplate infoTemplate = b.getInfoTemplate();
				if (infoTemplate != null) {
					String s = infoTemplateToJson(infoTemplate);
					if(s!=null){
						byte[] bytes = s.getBytes();
						ByteBuffer bb = ByteBuffer.allocateDirect(bytes.length + 1);
						bb.order(ByteOrder.nativeOrder());
						bb.put(bytes);
						bb.put((byte) 0);
						infoTemplateString[i] = bb;
					}
				}
				drawOrder[i] = b.getDrawOrder();
				minOrder = drawOrder[i] < minOrder ? drawOrder[i] : minOrder;
				maxOrder = drawOrder[i] > maxOrder ? drawOrder[i] : maxOrder;
			}
			maxDrawOrder = maxOrder;
			minDrawOrder = minOrder;
			ids = nativeAddGraphics(nativeHandle, sym, shape, 
					infoTemplateString, attributeJSON, drawOrder);
		} catch (Exception e) {
			Log.e("ArcGIS","Failed to add graphics.", e);
			// The failure is logged first and then rethrown, so callers still see it.
			throw new RuntimeException(e);
		}
		return ids;
	}

	/**
	 * Returns the Graphic object for a particular internal unique id assigned
	 * to this Graphic.
	 * 
	 * @param uid
	 *            the id of the graphic
	 * @return the Graphic object for this id or null if a Geometry is not found
	 */
	public Graphic getGraphic(int uid) {
		Geometry g;
		String symbolStr;
		Symbol symbol = null;
		String infoTemplateString;
		InfoTemplate infoTemplate = null;
		Map<String, Object> map;
		JsonParser jr = null;

		// A null geometry means the uid is unknown; this is the only check that returns null.
		byte[] data = nativeGetGeometry(nativeHandle, uid);
		if (data == null) {
			Log.w("ArcGIS", "The UID provided does not map to an existing Graphic.");
			return null;
		}
		g = GeometryEngine.geometryFromEsriShape(data, Geometry.Type.UNKNOWN);

		symbolStr = nativeGetSymbol(nativeHandle, uid);
		if (symbolStr != null) {
			try {
				jr = JsonHelper.parserFromString(symbolStr);
			} catch (IOException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();				
			}
		}
		// A symbol that cannot be parsed is logged and leaves the symbol null rather than failing
		// the call.
		symbol = jr == null ? null : SymbolHelper.createSymbol(jr);
		map = (HashMap<String, Object>) JsonHelper
				.jsonToMap(nativeGetAttributes(nativeHandle, uid));
		// The uid is added to the attributes under uniqueIdKey, so the returned graphic carries
		// its layer id.
		map.put(uniqueIdKey, uid);
		infoTemplateString = nativeGetInfoTemplate(nativeHandle, uid);
		if (infoTemplateString != null) {
			try {
				jr = JsonHelper.parserFromString(infoTemplateString);
			} catch (IOException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();				
			}
		}		
		infoTemplate = jr == null ? null : parseInfoTemplate(jr);
		return GraphicFactory.createGraphic(uid, g, symbol, map, infoTemplate, getDrawOrder(
				uid));
	}

	/**
	 * Returns an array of unique graphics identifiers in this layer.
	 * 
	 * @return the array of unique identifiers of the graphics
	 */
	public int[] getGraphicIDs() {
		// Returns null without a native layer, while getNumberOfGraphics returns 0 in that case.
		return nativeHandle == 0 ? null : nativeGetGraphics(nativeHandle);
	}

	/**
	 * Returns the number of graphics in this GraphicsLayer.
	 * 
	 * @return the number of graphics in the GraphicsLayer
	 */
	public int getNumberOfGraphics() {
		return nativeHandle == 0 ? 0 : nativeGetNumberOfGraphics(nativeHandle);
	}

	/**
	 * Removes the Graphic that corresponds to the id provided.
	 * 
	 * @param uid
	 *            the unique id of the Graphic to remove.
	 */
	public void removeGraphic(int uid) {
		if (nativeHandle != 0) {
			nativeRemoveGraphicById(nativeHandle, uid);
		}
	}

	/**
	 * Update existing Graphic based on graphic unique id.
	 * 
	 * @param uid
	 *            The unique identifier of the Graphic in the GraphicsLayer.
	 * @param g
	 *            The updated Graphic class object that replaces the existing
	 *            Graphic class object.
	 */
	public void updateGraphic(int uid, Graphic g) {
		if (nativeHandle != 0) {
			// Any failure, including a null graphic, is rethrown as IllegalArgumentException.
			try {
				Symbol sym = g.getSymbol();
				Geometry geom = g.getGeometry();
				String symbolJSON = sym == null ? null : sym.toJson();
				byte[] shape = geom == null ? null : GeometryEngine
						.geometryToEsriShape(geom);
				String infoTemplateString = infoTemplateToJson(g
						.getInfoTemplate());
				String attributeJSON = JsonHelper.mapToJson(g
						.getAttributes());
				// The range is widened before the native update, using the graphic's own draw
				// order.
				extendDrawOrderRange(g.getDrawOrder());
				nativeUpdateGraphic(nativeHandle, uid, symbolJSON, shape, infoTemplateString,
						attributeJSON, g.getDrawOrder());
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	/**
	 * Update existing Graphic based on geometry.
	 * 
	 * @param uid
	 *            The unique identifier of the Graphic in the GraphicsLayer.
	 * @param ng
	 *            The updated geometry.
	 */
	public void updateGraphic(int uid, Geometry ng) {
		nativeUpdateGraphicGeometry(nativeHandle, uid,
				ng == null ? null : GeometryEngine.geometryToEsriShape(ng));
	}

	/**
	 * Update existing Graphic based on symbol.
	 * 
	 * @param uid
	 *            The unique identifier of the Graphic in the GraphicsLayer.
	 * @param ns
	 *            The updated symbol.
	 */
	public void updateGraphic(int uid, Symbol ns) {
		try {
			nativeUpdateGraphicSymbol(nativeHandle, uid,
					ns == null ? null : ns.toJson());
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Update existing Graphic based on InfoTemplate.
	 * 
	 * @param uid
	 *            The unique identifier of the Graphic in the GraphicsLayer.
	 * @param ninfoTemplate
	 *            The updated infoTemplate.
	 * @throws Exception
	 */
	public void updateGraphic(int uid, InfoTemplate ninfoTemplate) throws Exception{
			// A null template is sent as null, because infoTemplateToJson returns null for it.
			if (nativeHandle != 0) {
				String jsonStr = infoTemplateToJson(ninfoTemplate);
				nativeUpdateGraphicInfoTemplate(nativeHandle, uid,
						jsonStr);
			}
	}

	/**
	 * Update existing Graphic based on attributes.
	 * 
	 * @param uid
	 *            The unique identifier of the Graphic in the GraphicsLayer.
	 * @param nattributes
	 *            The updated attributes.
	 */
	public void updateGraphic(int uid, Map<String, Object> nattributes) {
		if (nativeHandle != 0) {
			String attributeStr = JsonHelper.mapToJson(nattributes);
			nativeUpdateGraphicAttributes(nativeHandle, uid, attributeStr);
		}
	}

	/**
	 * Update the draw order of a graphic.
	 * 
	 * @param uid
	 *            The unique identifier of the Graphic in the GraphicsLayer.
	 * @param drawOrder
	 *            draw order of the Graphic.
	 */
	public void updateGraphic(int uid, int drawOrder) {
		if (nativeHandle != 0) {
			// The native side is updated first, then the tracked range is widened to include the
			// new order.
			nativeUpdateGraphicsDrawOrder(nativeHandle, new int[] { uid },
					new int[] { drawOrder });
			extendDrawOrderRange(drawOrder);
		}
	}

	/**
	 * Update the draw order of a group of graphics, giving all of them the
	 * same draw order.
	 * 
	 * @param uid
	 *            The unique identifiers of the Graphics in the GraphicsLayer.
	 * @param order
	 *            draw order applied to all the Graphics.
	 */
	public void updateGraphics(int[] uid, int order) {
		// A null or empty id array changes nothing and leaves the range untouched.
		if (nativeHandle != 0 && uid != null && uid.length > 0) {
			// Every id gets the same order. For example, ids {4, 9} with order 3 become orders {3,
			// 3}.
			int[] order_array = new int[uid.length];
			for (int i = 0; i < uid.length; i++) {
				order_array[i] = order;
			}
			nativeUpdateGraphicsDrawOrder(nativeHandle, uid, order_array);
			extendDrawOrderRange(order);
		}
	}

	/**
	 * Update the draw order of a group of graphics.
	 * 
	 * warning uid and order arrays must match elementwise. They get matched in
	 * the order they occur in the arrays.
	 * 
	 * @param uid
	 *            The unique identifiers of the Graphics in the GraphicsLayer.
	 * @param order
	 *            array of draw orders of the Graphics.
	 */
	public void updateGraphics(int[] uid, int[] order) {
		if (nativeHandle != 0) {
			nativeUpdateGraphicsDrawOrder(nativeHandle, uid, order);
			// Every order is folded into the range, including orders for ids the native side may
			// not know.
			for (int o : order) {
				extendDrawOrderRange(o);
			}
		}
	}

	public void setGraphicVisible(int uid, boolean visible) {
		if (nativeHandle != 0) {
			nativeSetGraphicVisible(nativeHandle, uid, visible);
		}
	}

	/**
	 * Convenience method to convert an InfoTemplate object to a String value.
	 * 
	 * @param g_InfoTemplate
	 * @return String of InfoTemplate, or null if it is null or cannot be
	 *         written
	 */
	private String infoTemplateToJson(InfoTemplate g_InfoTemplate) {
		JsonGenerator jsonGen = null;
		StringWriter sw = null;
		try {
			// Writes {"title": ..., "content": ...}, the same two keys that parseInfoTemplate
			// reads back.
			if (g_InfoTemplate != null) {
				sw = new StringWriter();

				jsonGen = JsonHelper.createGenerator(sw);

				jsonGen.writeStartObject();
				jsonGen.writeFieldName("title");
				jsonGen.writeString(g_InfoTemplate.getTitleTemplate());
				jsonGen.writeFieldName("content");
				jsonGen.writeString(g_InfoTemplate.getContentTemplate());
				jsonGen.writeEndObject();
				jsonGen.close();

				return sw.getBuffer().toString();
			}
		} catch (JsonGenerationException e) {
			// Clearing the writer makes the final return yield null after any write error.
			sw = null;
			e.printStackTrace();
		} catch (JsonProcessingException e) {
			sw = null;
			e.printStackTrace();
		} catch (IOException e) {
			sw = null;
			e.printStackTrace();
		} finally {
			if (jsonGen != null) {
				try {
					jsonGen.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached with a null writer when the template is null or writing failed, so the result is
		// null.
		return sw == null ? null : sw.getBuffer().toString();
	}

	/**
	 * converts a Json reader into an infotemplate object
	 * 
	 * @param jr
	 *            Json parser positioned on the infotemplate object
	 * @return InfoTemplate object that was parsed
	 */
	private InfoTemplate parseInfoTemplate(JsonParser jr) {

		InfoTemplate infoTemplate = null;
		try {
			// Returns null when the parser is not at an object start; otherwise a template is
			// returned even if parsing stops partway.
			if (!JsonHelper.isObjectStart(jr))
				return null;
			infoTemplate = new InfoTemplate();
			while (jr.nextToken() != JsonToken.END_OBJECT) {
				String key = jr.getCurrentName();
				jr.nextToken();
				if ("title".equals(key)) {
					String title = jr.getText();
					infoTemplate.setTitleTemplate(title);
				} else if ("content".equals(key)) {
					String content = jr.getText();
					infoTemplate.setContentTemplate(content);
				} else {
					// Unknown keys are skipped with their nested content, so the parser stays on
					// field boundaries.
					jr.skipChildren();
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}
		return infoTemplate;
	}

	/**
	 * Returns the Renderer. If none has been set, the renderer of the native
	 * layer is returned.
	 * 
	 * @return Renderer to produce symbols (colors and shapes) for the features
	 *         in this layer
	 */
	public Renderer<Graphic> getRenderer() {

		try {
			// A renderer set locally wins. Only when none is set is the native renderer parsed,
			// and a new object is built on each call.
			if (nativeHandle != 0 && renderer == null) {
				JsonParser jp = JsonHelper.parserFromBytes(nativeGetRenderer(nativeHandle));
				return jp == null ? null : (Renderer<Graphic>) JsonHelper.parseRenderer(jp);
			} else {
				return renderer;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets the renderer used to produce symbols for the graphics of this layer.
	 * 
	 * @param renderer
	 */
	public void setRenderer(Renderer<Graphic> renderer) {

		try {
			// The renderer is stored even without a native layer, and null clears the native
			// renderer too.
			this.renderer = renderer;
			if (nativeHandle != 0) {
				String rendererString = renderer == null ? null : renderer
						.toJson();
				nativeSetRenderer(nativeHandle, rendererString);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * returns an array of graphic IDs of graphics near specified input
	 * 
	 * @param x
	 *            The view x coordinate
	 * @param y
	 *            The view y coordinate
	 * @param tolerance
	 *            The tolerance around the given location
	 * @return IDs of graphics
	 */
	public int[] getGraphicIDs(float x, float y, int tolerance) {

		// -1 asks for every graphic within the tolerance.
		return getGraphicIDs(x, y, tolerance, -1);
	}

	/**
	 * returns an array of graphic IDs of graphics near specified input
	 * 
	 * @param x
	 *            The view x coordinate
	 * @param y
	 *            The view y coordinate
	 * @param tolerance
	 *            The tolerance around the given location
	 * @param numberOfResults
	 *            The maximum number of IDs to return; -1 returns all of them.
	 * @return IDs of graphics
	 */
	public int[] getGraphicIDs(float x, float y, int tolerance,
			int numberOfResults) {

		if (nativeHandle == 0)
			return null;
		return nativeGetGraphicsAt(nativeHandle, x, y, tolerance,
				numberOfResults);
	}

	/**
	 * generates and returns a Bitmap based on the input symbol
	 * 
	 * @param symbol
	 *            A symbol that you want to draw
	 * @param geometry
	 *            The geometry to draw the symbol with
	 * @param width
	 *            The width of the generated Bitmap
	 * @param height
	 *            The height of the generated Bitmap
	 * @param color
	 *            The background color of the generated Bitmap
	 * @throws UnsupportedOperationException
	 *             if the Layer is not added to MapView
	 * @return Bitmap of the symbol
	 */
	public Bitmap createSymbolImage(Symbol symbol, Geometry geometry,
			int width, int height, int color) {
		// Drawing uses the map surface, so the layer must already be in a MapView.
		if (mapSurface == null)
			throw new UnsupportedOperationException(
					"The method is only supported on layers added to MapView.");
		return mapSurface.createSwatch(symbol, geometry, width,
				height, color);
	}

	/**
	 * generates and returns array of Bitmaps based on the array of input
	 * symbols
	 * 
	 * @param symbols
	 *            The symbols that you want to draw
	 * @param geometries
	 *            The geometries to draw the symbols with
	 * @param width
	 *            The width of the generated Bitmaps
	 * @param height
	 *            The height of the generated Bitmaps
	 * @param color
	 *            The background color of the generated Bitmaps
	 * @throws UnsupportedOperationException
	 *             if the Layer is not added to MapView
	 * @return Array of Bitmap objects
	 */
	public Bitmap[] createSymbolImages(Symbol[] symbols,
			Geometry[] geometries, int width, int height, int color) {
		if (mapSurface == null)
			throw new UnsupportedOperationException(
					"The method is only supported on layers added to MapView.");
		return mapSurface.createSwatches(symbols, geometries, width,
				height, color);
	}

	native long nativeCreateLayer();

	native void nativeRemoveAll(long nativeHandle);

	native int nativeGetDrawOrder(long nativeHandle, int uid);

	native int nativeAddGraphic(long nativeHandle, String sym,
			byte[] geom, String infoTemplateString, String attr, int drawOrder);
	
	native int[] nativeAddGraphics(long nativeHandle, ByteBuffer[] sym,
			byte[][] geom, ByteBuffer[] infoTemplateString, ByteBuffer[] attr,
			int[] drawOrder);

	native int[] nativeGetGraphicsAt(long nativeHandle, double x,
			double y, int tolerance, int numberOfResults);

	native int[] nativeGetGraphics(long nativeHandle);

	native int nativeGetNumberOfGraphics(long nativeHandle);

	native void nativeMoveGraphic(long nativeHandle, int uid,
			double x, double y);

	native void nativeRemoveGraphicById(long nativeHandle, int uid);

	native void nativeUpdateGraphic(long nativeHandle, int uid,
			String ng, byte[] geom, String infoTemplateString, String attr,
			int drawOrder);

	native void nativeUpdateGraphicsDrawOrder(long nativeHandle,
			int[] uid, int[] order);

	native void nativeUpdateGraphicGeometry(long nativeHandle,
			int uid, byte[] geom);

	native void nativeUpdateGraphicAttributes(long nativeHandle,
			int uid, String attr);

	native void nativeUpdateGraphicInfoTemplate(long nativeHandle,
			int uid, String infoTemplateString);

	native void nativeUpdateGraphicSymbol(long nativeHandle, int uid,
			String sym);

	native void nativeSetGraphicVisible(long nativeHandle, int uid,
			boolean visible);

	native String nativeGetSymbol(long nativeHandle, int uid);

	native String nativeGetAttributes(long nativeHandle, int uid);

	native String nativeGetInfoTemplate(long nativeHandle, int uid);

	native byte[] nativeGetGeometry(long nativeHandle, int uid);

	native boolean nativeSetRenderer(long nativeHandle, String rendererJson);

	native byte[] nativeGetRenderer(long nativeHandle);

	native void nativeInitialize(long nativeHandle,
			String spaRefText, int spaRefId, double lx, double ly, double ux,
			double uy);

	native int[] nativeGetSelectionIDs(long nativeHandle);

	native boolean nativeSetSelectionIDs(long nativeHandle,
			int[] uid, boolean add);

	native boolean nativeRemoveAllSelection(long nativeHandle);

	native boolean nativeUnselectGraphic(long nativeHandle, int i);

	native int nativeGetSelectionColor(long nativeHandle);

	native void nativeSetSelectionColor(long nativeHandle, int f);

	native boolean nativeIsGraphicSelected(long nativeHandle, int f);

	/**
	 * Returns the smallest drawOrder attribute of all the graphics on the
	 * GraphicsLayer
	 * 
	 */
	public int getMinDrawOrder() {
		// The range starts at 0..0 and only ever widens. Removing graphics never shrinks it. For
		// example, adding orders 3 and 7 gives min 0 and max 7.
		return minDrawOrder;
	}

	/**
	 * Returns the largest drawOrder attribute of all the graphics on the
	 * GraphicsLayer
	 * 
	 */
	public int getMaxDrawOrder() {
		return maxDrawOrder;
	}

	/**
	 * Returns the drawOrder attribute of the specified graphic
	 * 
	 * @param uid
	 *            The graphic id
	 * 
	 */
	public int getDrawOrder(int uid) {
		if (nativeHandle != 0)
			return nativeGetDrawOrder(nativeHandle, uid);
		// Without a native layer, the tracked minimum stands in for any uid.
		return minDrawOrder;
	}

	/**
	 * Changes drawOrder of the specified graphic so that it is rendered on top
	 * of all other graphics
	 * 
	 * @param uid
	 *            the graphic id.
	 */
	public void bringToFront(int uid) {
		// Puts the graphic one above the tracked maximum, for example max 7 gives 8. At
		// Integer.MAX_VALUE it stays there so the value does not wrap to negative.
		updateGraphic(uid, maxDrawOrder == Integer.MAX_VALUE ? maxDrawOrder
				: maxDrawOrder + 1);
	}

	/**
	 * Changes drawOrder of the specified graphic so that it is rendered on
	 * bottom of all other graphics
	 * 
	 * @param uid
	 *            the graphic id.
	 */
	public void sendToBack(int uid) {
		// Puts the graphic one below the tracked minimum, for example min -2 gives -3. At
		// Integer.MIN_VALUE it stays there so the value does not wrap to positive.
		updateGraphic(uid, minDrawOrder == Integer.MIN_VALUE ? minDrawOrder
				: minDrawOrder - 1);
	}

	/**
	 * Unselects all the selected Graphic's in the layer
	 */
	public void clearSelection() {
		if (nativeHandle != 0)
			nativeRemoveAllSelection(nativeHandle);
	}

	/**
	 * Gets an array of the Graphic's that are currently selected.
	 * 
	 * @return sorted int array of selected Graphic's uid's, or null if none
	 *         are available.
	 */
	public int[] getSelectionIDs() {
		int[] sel = null;
		if (nativeHandle != 0) {
			sel = nativeGetSelectionIDs(nativeHandle);
			// The native array is sorted in place, so callers get ids in ascending order.
			if (sel != null)
				Arrays.sort(sel);
		}
		return sel;
	}

	/**
	 * Set the selection state on the graphics indicated by the passed array of
	 * UID's.
	 * 
	 * @param uids
	 *            The array of UID (unique identifier) of the Graphic's in the
	 *            layer.
	 * @param state
	 *            The selection flag passed to the native layer.
	 */
	void setSelectionIds(final int[] uids, boolean state) {
		if (nativeHandle != 0 && uids != null)
			nativeSetSelectionIDs(nativeHandle, uids, state);
	}

	/**
	 * Set the selection state on the graphics. Setting state to false will
	 * unselect the list of graphics. See clearSelection() to remove everything
	 * from the current selection set.
	 * 
	 * @param uids
	 *            The array of graphic identifiers
	 * @param state
	 *            The boolean value of true or false to select or unselect a
	 *            Graphic respectively.
	 */
	public void setSelectedGraphics(int[] uids, boolean state) {
		// Selecting sends all ids in one native call, while unselecting goes one id at a time. A
		// null array does nothing either way.
		if (state)
			setSelectionIds(uids, state);
		else if (nativeHandle != 0) {
			if (uids != null)
				for (int uid : uids)
					nativeUnselectGraphic(nativeHandle, uid);
		}
	}

	/**
	 * Unselect a Graphic in the layer.
	 * 
	 * @param uid
	 *            The uid (unique identifier) of the Graphic in the layer.
	 */
	void unselectGraphic(int uid) {
		if (nativeHandle != 0)
			nativeUnselectGraphic(nativeHandle, uid);
	}

	/**
	 * Gets the Selection color
	 * 
	 * @return int selection color in Android color settings
	 */
	public int getSelectionColor() {
		if (nativeHandle != 0)
			return ColorConverter.toAndroidColor(nativeGetSelectionColor(nativeHandle));
		return 0;
	}

	/**
	 * sets the Selection Color
	 * 
	 * @param argbColor
	 *            color value in the same format as returned by Android Color
	 *            object
	 */
	public void setSelectionColor(int argbColor) {
		if (nativeHandle != 0)
			nativeSetSelectionColor(nativeHandle,
					ColorConverter.toNativeColor(argbColor));
	}

	/**
	 * This method return true if the graphic is selected
	 * 
	 * @param uid
	 *            The uid (unique identifier) of the Graphic in the layer.
	 * 
	 * @return true for selected Graphic, false otherwise
	 */
	public boolean isGraphicSelected(int uid) {
		if (nativeHandle != 0)
			return nativeIsGraphicSelected(nativeHandle, uid);
		return false;
	}

	private void extendDrawOrderRange(int new_order) {
		// Only widens the range and never narrows it.
		if (new_order < minDrawOrder)
			minDrawOrder = new_order;
		if (new_order > maxDrawOrder)
			maxDrawOrder = new_order;
	}

	/**
	 * Create PopupInfo from the given graphic
	 * 
	 * @param g
	 *            The graphic to create popup info from
	 * 
	 * @return The created PopupInfo
	 * 
	 */
	public PopupInfo createPopupInfo(Graphic g){
		PopupInfo popupInfo = new PopupInfo(g);
		// The popup takes the layer's title and scale limits, not values from the graphic.
		popupInfo.setTitle(this.getTitle());
		popupInfo.setMaxScale(getMaxScale());
		popupInfo.setMinScale(getMinScale());
		return popupInfo;
	}
}
