/*
 * Holds a marker symbol drawn from an image, given either as a URL or as decoded pixels, with
 * size, offsets, angle and alignment kept in MarkerSymbol fields. Constructors fill picture from a
 * BufferedImage, an Android drawable, JSON image data or another symbol. setSize always rescales
 * from the first picture it saw, kept in originalPicture, so repeated resizing does not compound
 * quality loss. toJson writes either the URL with a content type derived from it, or the current
 * picture encoded as PNG, then the MarkerSymbol properties.
 */
package com.esri.core.symbol;

import com.esri.core.internal.util.JsonHelper;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
 * Picture Marker symbols are marker symbols for points where an image 
 * is drawn at the point.
 * {@link MarkerSymbol} class for more info on Marker Symbols.
 * 
 */
public final class PictureMarkerSymbol extends MarkerSymbol
{
	private static final String URL = "url";
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "esriPMS";
    private static final String CONTENT_TYPE ="contentType";
    private static final String IMAGE_DATA = "imageData";
    
    private String url = "";
    private BufferedImage picture = null;
    private BufferedImage originalPicture = null;
	private String contentType = "";

    public PictureMarkerSymbol(PictureMarkerSymbol s) {
        super();

        BufferedImage  img = (BufferedImage)s.getPicture();
        if(img != null)
        {
            // The new BufferedImage wraps the source's own raster, so the copy and the source
            // share pixel data rather than holding separate pixels.
            BufferedImage clone = new BufferedImage(
                                img.getColorModel(),
                                img.getRaster(),
                                img.isAlphaPremultiplied(),
                                null);
            this.picture = clone;
        }

        this.url = s.url;
        this.contentType = s.getContentType();

        // Brings over offsets, width, height, alpha, angle and alignment; originalPicture is not
        // carried over, so the copy's first setSize scales from the shared picture.
        copyFrom(s);
    }

    public PictureMarkerSymbol(BufferedImage picture) {
       init(picture);
    }

    /** The picture of an Android drawable, at its own size (a drawable without one: 20x20 pixels). */
    public PictureMarkerSymbol(android.graphics.drawable.Drawable drawable) {
        // Drawables with no intrinsic size report a non-positive value, hence the 20-pixel
        // fallback; a 48x32 drawable gives a 48x32 bitmap.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 20;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 20;
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height,
            android.graphics.Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new android.graphics.Canvas(bitmap));
        // Pixels are read row by row with a stride of width, as packed ARGB ints, which is the
        // same layout setRGB expects for TYPE_INT_ARGB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        picture.setRGB(0, 0, width, height, pixels, 0, width);
        init(picture);
    }

    /**
     * Creates a PictureMarkerSymbol from a JsonNode object.
     * @param jsonNode
     */
    public PictureMarkerSymbol(JsonNode jsonNode)
	{
    	// MarkerSymbol reads offsets and size in points and stores them as pixels before the image
    	// is decoded.
    	super(jsonNode);
		BufferedImage picForJson = null;
		Base64InputStream base64InputStream = null;
		
		try 
		{
			byte[] picBytes = JsonHelper.getBytes(jsonNode, IMAGE_DATA);
			// Embedded imageData takes priority; url is read only when there is none. If ImageIO
			// cannot recognise the bytes it returns null and picture stays null.
			if(picBytes != null)
			{
				ByteArrayInputStream byteStream = new ByteArrayInputStream(picBytes);
				base64InputStream = new Base64InputStream(byteStream);
				picForJson = ImageIO.read(base64InputStream);
			}
			else
			{
				url = JsonHelper.getString(jsonNode, URL);
			}
			if(picForJson != null)
			{
				picture = picForJson;
			}
			contentType = JsonHelper.getString(jsonNode, CONTENT_TYPE);
		} 
		catch (Exception e) 
		{
			// Decoding failures are printed and swallowed, so the symbol is still built with
			// whatever fields were set before the failure.
			e.printStackTrace();
		}
		finally
		{
			if(base64InputStream != null)
			{
				try {
					base64InputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	
	}
    
    public PictureMarkerSymbol(String url)
    {
    	// No picture is loaded here, so width and height stay 0 until setSize is called.
    	this.url = url;
    }

    private BufferedImage scaleImage(BufferedImage image) {

       // Casts truncate, so a width of 31.9 becomes 31. TYPE_CUSTOM cannot be passed to the
       // BufferedImage constructor, hence the ARGB substitute.
       int w = (int)getWidth();
       int h = (int)getHeight();
       int type = image.getType();
       if (type == BufferedImage.TYPE_CUSTOM)
           type = BufferedImage.TYPE_INT_ARGB;
       BufferedImage scale = new BufferedImage(w, h, type);
       Graphics2D g2d = scale.createGraphics();

       g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);

       g2d.drawImage(image, 0, 0, w, h, null);
       g2d.dispose();
       return scale;
    }

    public Image getPicture() {
        return (Image)picture;
    }

    public String getContentType() {
        return contentType;
    }
    
    public void setSize(int width, int height)
    {
        setWidth(width);
        setHeight(height);

        // The first call snapshots the current picture. With a 64x64 picture, setSize(32,32) then
        // setSize(128,128) scales the 64x64 original both times, not the 32x32 result.
        if (originalPicture == null)
            originalPicture = picture;
        if (originalPicture != null)
            picture = scaleImage(originalPicture);
    }

	protected void init(BufferedImage picture) {
		this.picture = picture;
        // Size comes from the image's pixel dimensions; a null picture throws NullPointerException
        // here.
        setWidth(picture.getWidth());
        setHeight(picture.getHeight());
	}

	@Override
	public String toJson() throws Exception {
		StringWriter strWriter = new StringWriter();
		JsonGenerator writer = JsonHelper.createGenerator(strWriter);
		writer.writeStartObject();
		writer.writeStringField("type", PictureMarkerSymbol.TYPE);
		// A URL wins over pixels. With no URL and no picture, neither imageData nor contentType is
		// written.
		if(url == null || url.length() == 0)
		{
			if(picture != null)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream( );
				ImageOutputStream ios = ImageIO.createImageOutputStream(baos); 
				try
				{
				Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("png"); 
				ImageWriter imageWriter = writers.next(); 
				imageWriter.setOutput(ios); 
				// The possibly scaled picture is encoded, not originalPicture, so the JSON carries
				// the size set by setSize.
				imageWriter.write(picture); 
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
				writer.writeStringField(CONTENT_TYPE, "image/png");
			}
		}
		else
		{
			// The stored contentType is overwritten with the type derived from the URL each time
			// toJson runs.
			contentType = SymbolHelper.getContentType(url);
			writer.writeStringField(CONTENT_TYPE,contentType);
			writer.writeStringField(URL, url);
		}
		// Writes offsets and size converted back from pixels to points, plus angle and alignment.
		super.writeProperties(writer);
		writer.writeEndObject();
		writer.close();
    	return strWriter.toString();
	}

	@Override
	public Symbol copy() throws Exception {
		return new PictureMarkerSymbol(this);
	}

	@Override
	public String toString() 
    {
        return "PictureMarkerSymbol [Image URL=" + this.url + 
                ", Width=" + this.width +
                ", Height=" + this.height +
                ", Angle=" + this.angle + "]";
    }
}
