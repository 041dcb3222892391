package com.esri.core.symbol;

import com.esri.core.internal.util.JsonHelper;
import com.esri.core.io.EsriServiceException;
import com.esri.runtime.ArcGISRuntime;

import java.net.HttpURLConnection;
import java.net.URL;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * Providing helper functionality for parsing symbols and units
 */
public class SymbolHelper implements SymbolFactory {

	/**
	 * Read once when the class loads and used for every points/pixels conversion after that.
	 */
	static final double dpi = ArcGISRuntime.getDPI();
	static final double pointsPerInch = 72d;

	static {
		ArcGISRuntime.initialize();
	}
	
	static double pixelsToPoints(float pixels) {
		// At 96 dpi, 16 px times 72/96 gives 12 pt.
		return pixels * (pointsPerInch / dpi);
	}

	static float pointsToPixels(float points) {
		return (float) (points * (dpi / pointsPerInch));
	}
	
	@Override
	public Symbol getSymbol(JsonParser json) {
		return createSymbol(json);
	}
	
	
	
	/**
	 * Return a <code>{@link Symbol}</code> based on a given <code>{@link JsonParser}</code> instance.
	 * @param parser the parser positioned at the symbol's JSON
	 * @return the parsed symbol, or null if it cannot be created
	 */
	public static Symbol createSymbol(JsonParser parser) {
				
		Symbol rv = null;
		JsonNode t = null;
		String type;
		
		try {
			
			// The exception raised here is caught below, so unparseable input yields null.
			if (!JsonHelper.canParse(parser))
				throw new EsriServiceException("This symbol cannot be parsed.");
			JsonNode root = JsonHelper.readNode(parser);
			t = root.get("type");
			
			// A symbol with no type field yields null.
			if( t != null)
				type = t.getTextValue();
			else
				return rv;

			if( type != null){				
				// Exact type names are tested before the prefix check at the end. Reordering would
				// send those names to a different class.
				if("esriPMS".equals(type)){
					rv = new PictureMarkerSymbol(root);
				}
				else if(SimpleFillSymbol.TYPE.equals(type)){
					rv = new SimpleFillSymbol(root);
				}
				else if(SimpleLineSymbol.TYPE.equals(type)){
					rv = new SimpleLineSymbol(root);
				}
				else if(SimpleMarkerSymbol.TYPE.equals(type)){
					rv = new SimpleMarkerSymbol(root);
				}
				else if(TextSymbol.TYPE.equals(type)){
					rv = new TextSymbol(root);
				}
				else if("esriPFS".equals(type)){
					rv = new PictureFillSymbol(root);
				}
				else if("esriMLS".equals(type)){
					rv = new MultiLayerSymbol(root);
				}
				else if("esriCS".equals(type)){
					rv = new CompositeSymbol(root);
				}				
				else if(type.startsWith(MultiLayerSymbol.TYPE_PREFIX)){
					rv = new MultiLayerSymbol(root);
				}
			}
		}
		catch (Exception e) {
			// Any construction failure is printed and swallowed, so callers see null, never an
			// exception.
			e.printStackTrace();
		}
		
		return rv;
	}
	
	/**
	 * Get HTTP content type of the image URL
	 * @param imageURL the image URL
	 * @return HTTP content type of the image
	 * @throws Exception
	 */
	public static String getContentType(String imageURL) throws Exception{
		
		String rv=null;
		String[] parts = null;
		URL url = new URL(imageURL);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();		
		// HEAD fetches only the headers, not the image body.
		conn.setRequestMethod("HEAD");
		conn.connect();
		rv=conn.getContentType();
		if (rv != null) {
			// Drops parameters after ';'. For example, "image/png; charset=x" becomes "image/png".
			parts = rv.split(";");
			rv = parts[0];
		}
			
		// Any type other than PNG or JPEG, or no header at all, falls back to image/png.
		// Connection errors still propagate.
		if(rv == null || (!rv.equalsIgnoreCase("image/png") && !rv.equalsIgnoreCase("image/jpeg")))
			rv="image/png";

		return rv;
	}	
}
