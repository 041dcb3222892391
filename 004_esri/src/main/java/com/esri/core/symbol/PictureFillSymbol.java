package com.esri.core.symbol;

import com.esri.core.internal.util.JsonHelper;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.james.mime4j.codec.Base64InputStream;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * 
 * Picture fill symbols are fill symbols for polygons where an image will 
 * fill the area of the polygons. {@link FillSymbol} class for more info on Fill Symbols.
 * 
 */
public final class PictureFillSymbol extends FillSymbol
{

	private static final long serialVersionUID = 1L;
	public static final String TYPE = "esriPFS";
	private static final String URL = "url";
	private static final String HEIGHT = "height";
	private static final String WIDTH = "width";
	private static final String XOFFSET = "xoffset" ;
	private static final String YOFFSET = "yoffset" ;
	private static final String CONTENT_TYPE ="contentType";
	private static final String IMAGE_DATA = "imageData";

	private String contentType = "";
	private BufferedImage picture;
	private float width;
	private float height;
	private float offsetX;
	private float offsetY;
    private String url = "";
	/**
	 * The unscaled image, kept the first time setSize runs. Later resizes scale from it rather
	 * than from an already scaled copy, and toJson embeds it.
	 */
	private BufferedImage originalPicture = null;

	/**
	 * Creates a PictureFillSymbol given another PictureFillSymbol.
	 *
	 * @param s the symbol to copy
	 * @throws Exception the exception
	 */
	public PictureFillSymbol (PictureFillSymbol s) throws Exception
	{
        // The clone wraps the same raster, so pixel data is shared with the source symbol.
        // originalPicture is not carried over, so the copy treats its current picture as the
        // unscaled source.
        BufferedImage  img = (BufferedImage)s.getPicture();
        if(img != null)
        {
            BufferedImage clone = new BufferedImage(
                                img.getColorModel(),
                                img.getRaster(),
                                img.isAlphaPremultiplied(),
                                null);
            this.picture = clone;
        }

        url = s.url;
        contentType = s.contentType;
        setWidth(s.getWidth());
        setHeight(s.getHeight());
        setOffsetX(s.getOffsetX());
        setOffsetY(s.getOffsetY());
        
        // The outline is shared by reference here, whereas the constructors taking a
        // SimpleLineSymbol store a copy.
        outline = s.outline;
	}

	/**
	 * Creates a PictureFillSymbol with the Image set to the specified image.
	 *
	 * @param picture the Image to set the symbol hole to
	 * @throws Exception the exception
	 */
	public PictureFillSymbol(BufferedImage picture) throws Exception
	{
		// A null picture throws NullPointerException here. Width and height come from the image in
		// pixels.
		initPicture(picture, picture.getWidth(), picture.getHeight(), null);
	}

	/**
	 * Creates a PictureFillSymbol with the image at the specified URL.
	 *
	 * @param url the URL to the image location
	 */
	public PictureFillSymbol(String url)
	{
		this.url = url;
	}

	/**
	 * Creates a PictureFillSymbol.
	 *
	 * @param url the URL to the image location
	 * @param outline the outline of this PictureFillSymbol
	 * @throws Exception the exception
	 */
	public PictureFillSymbol(String url, SimpleLineSymbol outline) throws Exception
	{
		this(url);

		if (outline != null)
			this.outline = (LineSymbol)outline.copy();
		else 
			this.outline = null;
	}

	/**
	 * Creates a PictureFillSymbol with the Image set to the specified image
	 * and also with the specified width and height.
	 *
	 * @param picture the Image to set the symbol hole to
	 * @param width the width of the symbol
	 * @param height the height of the symbol
	 */
	public PictureFillSymbol(BufferedImage picture, int width, int height) throws Exception
	{
		initPicture(picture, width, height, null);
	}

	/**
	 * Creates a PictureFillSymbol with the Image set to the specified image
	 * and also with the specified width and height.
	 *
	 * @param picture the Image to set the symbol hole to
	 * @param width the width of the symbol
	 * @param height the height of the symbol
	 * @param outline the outline of this PictureFillSymbol
	 */
	public PictureFillSymbol(BufferedImage picture, int width, int height, SimpleLineSymbol outline) throws Exception
	{
		initPicture(picture, width, height, outline);
	}

	/**
	 * Creates a PictureFillSymbol with the Image set to the specified image.
	 *
	 * @param picture the Image to set the symbol hole to
	 * @param outline the outline of this PictureFillSymbol
	 */
	public PictureFillSymbol(BufferedImage picture, SimpleLineSymbol outline) throws Exception
	{
		initPicture(picture, picture.getWidth(), picture.getHeight(), outline);
	}
	
	/**
	 * Creates a PictureFillSymbol from a JsonNode object.
	 * @param jsonNode
	 * @throws Exception
	 */
	public PictureFillSymbol(JsonNode jsonNode) throws Exception
	{	
		// With a null node every field keeps its default: empty url and contentType, no picture,
		// zero size and offsets, no outline.
		if (jsonNode == null)
			return;

		// Width and height default to 0 when missing. The offsets fall back to the fields, which
		// are still 0 at this point.
		setWidth(SymbolHelper.pointsToPixels(JsonHelper.getFloat(jsonNode, WIDTH, 0.0f)));
		setHeight(SymbolHelper.pointsToPixels(JsonHelper.getFloat(jsonNode, HEIGHT, 0.0f)));
		setOffsetX(SymbolHelper.pointsToPixels(JsonHelper.getFloat(jsonNode, XOFFSET, offsetX)));
		setOffsetY(SymbolHelper.pointsToPixels(JsonHelper.getFloat(jsonNode, YOFFSET, offsetY)));

		picture = null;
		Base64InputStream base64InputStream = null;
		try 
		{
			// Embedded imageData takes precedence. The url is read only when no image bytes are
			// found.
			byte[] picBytes = JsonHelper.getBytes(jsonNode, IMAGE_DATA);
			if(picBytes != null)
			{
				ByteArrayInputStream byteStream = new ByteArrayInputStream(picBytes);
				base64InputStream = new Base64InputStream(byteStream);
				// ImageIO.read returns null when no registered reader recognises the data, so
				// picture can remain null.
				picture = ImageIO.read(base64InputStream);
			}
			else
			{
				url = JsonHelper.getString(jsonNode, URL);
			}
			contentType = JsonHelper.getString(jsonNode, CONTENT_TYPE);
		} 
		catch (Exception e) 
		{
			// Any failure while reading is printed and swallowed. The symbol keeps whatever was
			// set before the failure; contentType, for example, stays empty.
			e.printStackTrace();
		}
		finally
		{
			if(base64InputStream != null)
			{
				// This close is outside the catch, so an IOException from it leaves the
				// constructor.
				base64InputStream.close();
			}
		}

		// The implicit super() is FillSymbol's no-argument constructor, so the outline has to be
		// parsed here.
		JsonNode outlineNode = jsonNode.get("outline");
		if (outlineNode != null)
			outline = new SimpleLineSymbol(outlineNode);
	}

	/**
	 * Get the width of the symbol
	 * @return the symbol width
	 */
	public float getWidth () 
	{
		return width;
	}

	/*
	 * Set the width of the symbol
	 * @param width  the symbol width
	 */
	void setWidth (float width)
	{
		this.width = width;
	}

	/**
	 * Get the symbol height
	 * @return the symbol height
	 */
	public float getHeight ()
	{
		return height;
	}

	/*
	 * Set the symbol height
	 * @param height  the symbol height
	 */
	void setHeight (float height)
	{
		this.height = height;
	}

	/**
	 * Sets the size of the symbol.
	 *
	 * @param width the width
	 * @param height the height
	 */
	public void setSize(int width, int height)
	{
		setWidth(width);
		setHeight(height);
		// Only the first resize records the source image.
		if (originalPicture == null)
			originalPicture = picture;
		if (originalPicture != null)
			picture = scaleImage(originalPicture);
	}


	/**
	 * Get the pixel x-offset that the symbol is displaced from the anchor position
	 * @return x-offset
	 */
	public float getOffsetX ()
	{
		return offsetX;
	}

	/**
	 * Set the pixel x-offset that the symbol is displaced from the anchor position
	 * @param offset x-offset
	 */
	public void setOffsetX (float offset)
	{
		offsetX = offset;
	}

	/**
	 * Get the pixel y-offset that the symbol is displaced from the anchor position
	 * @return y-offset
	 */
	public float getOffsetY ()
	{
		return offsetY;
	}

	/**
	 * Set the pixel y-offset that the symbol is displaced from the anchor position
	 * @param offset y-offset
	 */
	public void setOffsetY (float offset)
	{
		offsetY = offset;
	}

	/**
	 * returns the image
	 * @return image
	 */
	public Image getPicture ()
	{
		return (Image)picture;
	}

	@Override
	public String toJson() throws Exception 
	{
		StringWriter strWriter = new StringWriter();
		JsonGenerator writer = JsonHelper.createGenerator(strWriter);
		writer.writeStartObject();
		writer.writeStringField("type", PictureFillSymbol.TYPE);
		// When a url is set it wins and no image is embedded. With neither a url nor a picture,
		// only sizes, offsets and outline are written.
		if(url == null || url.length() == 0)
		{
			if(picture != null)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream( );
				ImageOutputStream ios = ImageIO.createImageOutputStream(baos); 
				try
				{
				Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("png"); 
				// next() throws NoSuchElementException if no PNG writer is registered.
				ImageWriter imageWriter = writers.next(); 
				imageWriter.setOutput(ios); 
				// The unscaled source is embedded, while the width and height written below
				// describe the scaled size.
				imageWriter.write((originalPicture != null) ? originalPicture : picture); 
				ios.flush();
				baos.flush();
				JsonHelper.writeBytes(writer,IMAGE_DATA, baos.toByteArray()); 
				baos.close();
				imageWriter.dispose();
				}
				finally
				{
					ios.close();
				}
				// Embedded data is always re-encoded as PNG, whatever contentType was read.
				writer.writeStringField(CONTENT_TYPE, "image/png");
			}
		}
		else
		{
			// contentType is overwritten here with the value derived from url, and contentType
			// takes part in equals and hashCode.
			contentType = SymbolHelper.getContentType(url);
			writer.writeStringField(CONTENT_TYPE,contentType);
			writer.writeStringField(URL, url);
		}
		// These convert pixels back to points, the inverse of the JSON constructor.
		JsonHelper.writeFloat(writer, WIDTH, (float) SymbolHelper.pixelsToPoints(width));
		JsonHelper.writeFloat(writer, HEIGHT, (float) SymbolHelper.pixelsToPoints(height));
		JsonHelper.writeFloat(writer, XOFFSET, (float) SymbolHelper.pixelsToPoints(offsetX));
		JsonHelper.writeFloat(writer, YOFFSET, (float) SymbolHelper.pixelsToPoints(offsetY));
		super.writeProperties(writer);
		writer.writeEndObject();
		writer.close();
		return strWriter.toString();
	}

	void initPicture(BufferedImage picture, float width, float height, SimpleLineSymbol outline) throws Exception
	{
		this.picture = picture;
		setWidth(width);
		setHeight(height);

		if (outline != null)
			this.outline = (LineSymbol)outline.copy();
		else 
			this.outline = null;
	}

	private BufferedImage scaleImage(BufferedImage image)
	{
		// The casts truncate, so 12.7 becomes 12. Width or height below 1 makes the BufferedImage
		// constructor throw IllegalArgumentException.
		int w = (int)width;
		int h = (int)height;
		int type = image.getType();
		if (type == BufferedImage.TYPE_CUSTOM)
			type = BufferedImage.TYPE_INT_ARGB;
		BufferedImage scale = new BufferedImage(w, h, type);
		Graphics2D g2d = scale.createGraphics();

		// Bilinear interpolation smooths the result when the image is stretched or shrunk.
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		g2d.drawImage(image, 0, 0, w, h, null);
		g2d.dispose();
		return scale;
	}

	@Override
	public Symbol copy() throws Exception 
	{
		return new PictureFillSymbol(this);
	}

	/**
	 * The image pixels are not hashed or compared. Symbols whose embedded images differ but whose
	 * other fields match are equal.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((contentType == null) ? 0 : contentType.hashCode());
		result = prime * result + Float.floatToIntBits(height);
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		result = prime * result + Float.floatToIntBits(offsetX);
		result = prime * result + Float.floatToIntBits(offsetY);
		result = prime * result + Float.floatToIntBits(width);
		result = prime * result	+ ((outline == null) ? 0 : outline.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
		{
			return true;
		}
		// super.equals already rejects null, other classes and differing outlines.
		if (!super.equals(obj))
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		PictureFillSymbol other = (PictureFillSymbol) obj;
		if (contentType == null) 
		{
			if (other.contentType != null)
			{
				return false;
			}
		} 
		else if (!contentType.equals(other.contentType))
		{
			return false;
		}
		if (Float.floatToIntBits(height) != Float.floatToIntBits(other.height))
		{
			return false;
		}
		if (url == null) 
		{
			if (other.url != null)
			{
				return false;
			}
		} 
		else if (!url.equals(other.url))
		{
			return false;
		}
		if (Float.floatToIntBits(offsetX) != Float.floatToIntBits(other.offsetX))
		{
			return false;
		}
		if (Float.floatToIntBits(offsetY) != Float.floatToIntBits(other.offsetY))
		{
			return false;
		}
		if (Float.floatToIntBits(width) != Float.floatToIntBits(other.width))
		{
			return false;
		}
		if (outline != null && !outline.equals(other.outline))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString() 
	{
		return "PictureFillSymbol [Image URL=" + this.url + ", Outline=" + this.outline + "]";
	}
}
