/*
 * Builds a legend for a feature layer by turning each entry of its renderer into a labelled legend
 * item with a symbol swatch, writing the items as JSON and parsing that JSON back into a
 * LayerLegendInfoCollection. getLegend picks a builder by renderer type; each builder creates
 * items whose swatch geometry comes from the layer's geometry type, and buildLegend serializes
 * them. Swatch images are drawn only when buildLegend asks an item for its image, using the map
 * passed in. Errors while building are printed, not thrown.
 */
package com.esri.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.LayerLegendInfoCollection;
import com.esri.core.renderer.ClassBreakInfo;
import com.esri.core.renderer.ClassBreaksRenderer;
import com.esri.core.renderer.Renderer;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.renderer.UniqueValueInfo;
import com.esri.core.renderer.UniqueValueRenderer;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.Symbol;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.codehaus.jackson.JsonGenerator;

public class FeatureLegendGenerator
{
	/**
	 * Side length in pixels of each drawn swatch; createSwatchGeometry lays its shapes out inside
	 * a 32-unit square centred at 16, so the two must be changed together.
	 */
	private static final int ICON_SIZE = 32;

	private Renderer renderer;
	private JMap map;
	private Geometry.Type geometryType;
	private String layerName;
	private double minScale;
	private double maxScale;
	private String layerType;

	/**
	 * One legend row; its image is built on first request and then reused.
	 */
	private class LegendItem
	{
		String label;
		BufferedImage image;
		Object[] values;
		private Symbol symbol;
		private Geometry geometry;

		public LegendItem(String label, Symbol symbol, Geometry geometry, Object[] values)
		{
			this.label = label;
			this.symbol = symbol;
			this.geometry = geometry;

			this.values = values;
		}

		public String getLabel()
		{
			return this.label;
		}

		/**
		 * Picture marker symbols copy their own picture at its native size into a translucent
		 * image; every other symbol is drawn by the map as an ICON_SIZE square on a background
		 * with alpha 0. If the picture is null, the image stays null, buildLegend writes no
		 * imageData, and the next call tries again.
		 */
		public BufferedImage getImage()
		{
			if (this.image == null)
			{
				if ((this.symbol instanceof PictureMarkerSymbol))
				{
					PictureMarkerSymbol pms = (PictureMarkerSymbol)this.symbol;
					Image img = pms.getPicture();

					if (img != null)
					{
						int width = img.getWidth(null);
						int height = img.getHeight(null);
						this.image = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(width, height, Transparency.TRANSLUCENT);

						this.image.getGraphics().drawImage(img, 0, 0, width, height, null);
					}
				}
				else
				{
					this.image = FeatureLegendGenerator.this.map.createSymbolSwatch(this.symbol, this.geometry, ICON_SIZE, ICON_SIZE, new Color(0, true));
				}
			}

			return this.image;
		}

		public Object[] getValues()
		{
			return this.values;
		}
	}

	public FeatureLegendGenerator(JMap map, Renderer renderer, Geometry.Type geometryType, String layerType, String layerName, double minScale, double maxScale)
	{
		this.map = map;
		this.renderer = renderer;
		this.geometryType = geometryType;
		this.layerType = layerType;
		this.layerName = layerName;
		this.minScale = minScale;
		this.maxScale = maxScale;
	}

	/**
	 * Returns null when the renderer is of any other type or a builder throws. With no renderer,
	 * an empty collection is parsed from a null parser; if that throws, null is returned.
	 */
	public LayerLegendInfoCollection getLegend()
	{
		LayerLegendInfoCollection legend = null;

		if (this.renderer != null) {
			try
			{
				if ((this.renderer instanceof SimpleRenderer)) {
					legend = buildSimpleLegend(
							(SimpleRenderer)this.renderer);
				} else if ((this.renderer instanceof UniqueValueRenderer)) {
					legend = buildUniqueValueLegend(
							(UniqueValueRenderer)this.renderer);
				} else if ((this.renderer instanceof ClassBreaksRenderer)) {
					legend = buildClassBreaksLegend(
							(ClassBreaksRenderer)this.renderer);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			try {
				legend = LayerLegendInfoCollection.fromJson(null, "");
			} catch (Exception e) {
			}
		}
		return legend;
	}

	private LayerLegendInfoCollection buildSimpleLegend(SimpleRenderer renderer)
	  throws IOException, Exception
	{
		ArrayList legendItems = new ArrayList();

		// A simple renderer yields one item labelled "Default", whose symbol is looked up with a
		// null feature and whose single value is 0.
		legendItems.add(new LegendItem("Default", renderer.getSymbol(null), getDefaultGeometry(), new Object[] { new Integer(0) }));

		return buildLegend(legendItems);
	}

	private LayerLegendInfoCollection buildUniqueValueLegend(UniqueValueRenderer renderer)
	  throws IOException, Exception
	{
		ArrayList legendItems = new ArrayList();

		for (UniqueValueInfo uvi : renderer.getUniqueValues()) {
			legendItems.add(new LegendItem(uvi.getLabel(), uvi.getSymbol(), getDefaultGeometry(), uvi.getValue()));
		}

		return buildLegend(legendItems);
	}

	private LayerLegendInfoCollection buildClassBreaksLegend(ClassBreaksRenderer renderer)
	  throws IOException, Exception
	{
		ArrayList legendItems = new ArrayList();

		for (ClassBreakInfo info : renderer.getClassBreaks()) {
			// Each break records only its upper bound as its value, so a break from 0 to 100
			// stores 100.0.
			legendItems.add(new LegendItem(info.getLabel(), info.getSymbol(), getDefaultGeometry(), new Object[] { new Double(info.getMaximum()) }));
		}
		return buildLegend(legendItems);
	}

	private Geometry getDefaultGeometry()
	{
		return createSwatchGeometry();
	}

	/**
	 * POINT and MULTIPOINT give a point at the centre; LINE and POLYLINE give a horizontal line
	 * across the full width at mid-height; POLYGON gives the square 8..24, which is 16 units wide
	 * and centred. Any other type, such as ENVELOPE, leaves the geometry null for the swatch call.
	 */
	private Geometry createSwatchGeometry() {
		Geometry g = null;
		switch (this.geometryType) {
		case POINT: 
		case MULTIPOINT:
			g = new Point(16.0D, 16.0D);
			break;
		case LINE: 
		case POLYLINE:
			Polyline line = new Polyline();
			line.startPath(0.0D, 16.0D);
			line.lineTo(32.0D, 16.0D);
			g = line;
			break;
		case POLYGON: 
			Polygon poly = new Polygon();
			poly.startPath(8.0D, 8.0D);
			poly.lineTo(24.0D, 8.0D);
			poly.lineTo(24.0D, 24.0D);
			poly.lineTo(8.0D, 24.0D);
			poly.closeAllPaths();
			g = poly;
		}

		return g;
	}

	/**
	 * Writes one object holding a "layers" array with a single layer entry (layerId -1) whose
	 * "legend" array has one object per item: label, empty url, PNG bytes as imageData when an
	 * image exists, contentType and the item's values.
	 */
	private LayerLegendInfoCollection buildLegend(ArrayList<FeatureLegendGenerator.LegendItem> legendItems)
	  throws Exception, IOException
	{
		StringWriter buffer = new StringWriter();
		JsonGenerator writer = null;
		try {
			writer = com.esri.core.internal.util.JsonHelper.createGenerator(buffer);
			writer.writeStartObject();
			writer.writeArrayFieldStart("layers");

			writer.writeStartObject();
			writer.writeNumberField("layerId", -1);
			writer.writeStringField("layerName", this.layerName);
			writer.writeStringField("layerType", this.layerType);
			writer.writeNumberField("minScale", this.minScale);
			writer.writeNumberField("maxScale", this.maxScale);

			writer.writeArrayFieldStart("legend");
			for (FeatureLegendGenerator.LegendItem item : legendItems) {
				writer.writeStartObject();
				writer.writeStringField("label", item.getLabel());
				writer.writeStringField("url", "");
				BufferedImage img = item.getImage();
				if (img != null) {
					ByteArrayOutputStream bas = new ByteArrayOutputStream();
					ImageOutputStream imgOutStream = ImageIO.createImageOutputStream(bas);

					// Uses the first PNG writer that ImageIO offers; if none is registered, next()
					// throws and the outer catch stops the writing there.
					ImageWriter imageWriter = ImageIO.getImageWritersByFormatName("png").next();
					imageWriter.setOutput(imgOutStream);
					imageWriter.write(img);
					bas.flush();

					com.esri.core.internal.util.JsonHelper.writeBinaryField(writer, "imageData", bas.toByteArray());
					imgOutStream.close();
					bas.close();
					imageWriter.dispose();
				}
				writer.writeStringField("contentType", "image/png");

				writer.writeArrayFieldStart("values");
				Object[] values = item.getValues();
				for (Object v : values) {
					writer.writeObject(v);
				}
				writer.writeEndArray();

				writer.writeEndObject();
			}
			writer.writeEndArray();

			writer.writeEndObject();

			writer.writeEndArray();
			writer.writeEndObject();
			// Closing the generator flushes what it has written into buffer before buffer is read
			// below.
			writer.close(); writer = null;
		} catch (IOException e1) { e1.printStackTrace();
		} catch (Exception e2) { e2.printStackTrace();
		}

		// If writing failed partway, buffer holds only the JSON written up to that point, and it
		// is still handed to fromJson.
		String jsonStr = buffer.toString();
		return LayerLegendInfoCollection.fromJson(com.esri.core.internal.util.JsonHelper.parserFromString(jsonStr), "");
	}
}
