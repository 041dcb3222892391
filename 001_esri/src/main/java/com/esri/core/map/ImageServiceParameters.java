package com.esri.core.map;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This Class holds the parameters used to request images from an image
 * service.
 * 
 */
public class ImageServiceParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum RSP {
		RSP_BILINEAR_INTERPOLATION("RSP_BilinearInterpolation"),
		RSP_CUBIC_CONVOLUTION("RSP_CubicConvolution"),
		RSP_MAJORITY("RSP_Majority");

		private final String name;

		RSP(String s) {
			name = s;
		}

		/**
		 * Gives the service string, not the constant name, e.g. RSP_MAJORITY gives "RSP_Majority".
		 */
		public String toString() {
			return name;
		}
	}

	public void setInterpolation(RSP interpolation) {
		this.interpolation = interpolation;
	}
	
	public enum IMAGE_FORMAT {
		JPG_PNG("jpgpng"),
		PNG("png"),
		PNG8("png8"),
		PNG24("png24"),
		JPG("jpg"),
		BMP("bmp"),
		GIF("gif"),
		TIFF("tiff");

		private final String name;

		IMAGE_FORMAT(String s) {
			name = s;
		}

		/**
		 * Likewise JPG_PNG gives "jpgpng" and PNG8 gives "png8".
		 */
		public String toString() {
			return name;
		}

		/** The format named by the text (case aside), such as "png8"; null for any other text. */
		public static IMAGE_FORMAT fromString(String s) {
			for (IMAGE_FORMAT format : values())
				if (format.name.equalsIgnoreCase(s))
					return format;
			return null;
		}
	}

	/**
	 * No custom string here, so toString gives the constant name, such as "U8".
	 */
	public enum PIXEL_TYPE {
		C128,
		C64,
		F32,
		F64,
		S16,
		S32,
		S8,
		U1,
		U16,
		U2,
		U32,
		U4,
		U8,
		UNKNOWN
	}

	/**
	 * Valid values: png PNG8 PNG24 jpg bmp gif JPG_PNG TIFF
	 */
	IMAGE_FORMAT format = null;

	PIXEL_TYPE pixelType;

	/**
	 * The pixel value of NoData.
	 */

	int noData = -1;

	RSP interpolation;

	/**
	 * A value between 0 and 100 applied to images of JPG format.
	 */

	int compressionQuality = -1;

	/**
	 * Subset of band IDs to be applied.
	 */
	int[] bandIds;

	/**
	 * Determines which items in the mosaic dataset are visible and the order
	 * in which overlapping items are displayed.
	 */
	MosaicRule mosaicRule;

	/**
	 * The rendering rule is used to specify any on-the-fly processing or
	 * rendering to be performed on the image.
	 */
	RasterFunction renderingRule;

	/**
	 * Data class of image service parameters.
	 */
	public ImageServiceParameters() {
	}
	
	/**
	 * Copy constructor. Does nothing if {@code parameters} is null. Used
	 * objects are cloned.
	 * @param parameters
	 */
	public ImageServiceParameters(final ImageServiceParameters parameters){
		if(parameters != null){
			format = parameters.format;
			pixelType = parameters.pixelType;
			noData = parameters.noData;
			interpolation = parameters.interpolation;
			compressionQuality = parameters.compressionQuality;
			// bandIds is duplicated, and mosaicRule and renderingRule are rebuilt through their
			// copy constructors, so later edits to one object don't reach the other. Enum values
			// are shared as they are.
			if(parameters.bandIds == null){
				bandIds = null;
			} else {
				bandIds = new int[parameters.bandIds.length];
				System.arraycopy(parameters.bandIds, 0, bandIds, 0, bandIds.length);
			}
			if(parameters.mosaicRule == null){
				mosaicRule = null;
			} else {
				mosaicRule = new MosaicRule(parameters.mosaicRule);
			}
			if(parameters.renderingRule == null){
				renderingRule = null;
			} else {
				renderingRule = new RasterFunction(parameters.renderingRule);
			}
		}
	}

	/**
	 * @return the format
	 */
	public IMAGE_FORMAT getFormat() {
		return format;
	}

	/**
	 * @param format
	 *            the format to set
	 */
	public void setFormat(IMAGE_FORMAT format) {
		this.format = format;
	}

	/**
	 * @return the pixelType
	 */
	public PIXEL_TYPE getPixelType() {
		return pixelType;
	}

	/**
	 * @param pixelType
	 *            the pixelType to set
	 */
	public void setPixelType(PIXEL_TYPE pixelType) {
		this.pixelType = pixelType;
	}

	/**
	 * @return the noData
	 */
	public int getNoData() {
		return noData;
	}

	/**
	 * @param noData
	 *            the noData to set
	 */
	public void setNoData(int noData) {
		this.noData = noData;
	}

	/**
	 * @return the interpolation
	 */
	public RSP getInterpolation() {
		return interpolation;
	}

	/**
	 * @return the compressionQuality
	 */
	public int getCompressionQuality() {
		return compressionQuality;
	}

	/**
	 * @param compressionQuality
	 *            the compressionQuality to set
	 */
	public void setCompressionQuality(int compressionQuality) {
		this.compressionQuality = compressionQuality;
	}

	/**
	 * @return the bandIds
	 */
	public int[] getBandIds() {
		// The stored array is returned without a copy, so changing its elements changes equals and
		// hashCode here.
		return bandIds;
	}

	/**
	 * @param bandIds
	 *            the bandIds to set
	 */
	public void setBandIds(int[] bandIds) {
		// The array is kept by reference, so the caller's later changes show through.
		this.bandIds = bandIds;
	}

	/**
	 * @return the mosaicRule
	 */
	public MosaicRule getMosaicRule() {
		return mosaicRule;
	}

	/**
	 * @param mosaicRule
	 *            the mosaicRule to set
	 */
	public void setMosaicRule(MosaicRule mosaicRule) {
		this.mosaicRule = mosaicRule;
	}

	/**
	 * @return the renderingRule
	 */
	public RasterFunction getRenderingRule() {
		return renderingRule;
	}

	/**
	 * @param renderingRule
	 *            the renderingRule to set
	 */
	public void setRenderingRule(RasterFunction renderingRule) {
		this.renderingRule = renderingRule;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the same fields as equals so that equal objects hash alike. Add any new field to
		// both.
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(bandIds);
		result = prime * result + compressionQuality;
		result = prime * result + ((format == null) ? 0 : format.hashCode());
		result = prime * result
				+ ((interpolation == null) ? 0 : interpolation.hashCode());
		result = prime * result
				+ ((mosaicRule == null) ? 0 : mosaicRule.hashCode());
		result = prime * result + noData;
		result = prime * result
				+ ((pixelType == null) ? 0 : pixelType.hashCode());
		result = prime * result
				+ ((renderingRule == null) ? 0 : renderingRule.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ImageServiceParameters other = (ImageServiceParameters) obj;
		// Two null arrays count as equal, and elements are compared in order, so the same band ids
		// in another order are not equal.
		if (!Arrays.equals(bandIds, other.bandIds))
			return false;
		if (compressionQuality != other.compressionQuality)
			return false;
		// Enum constants are singletons, so identity comparison is exact.
		if (format != other.format)
			return false;
		if (interpolation != other.interpolation)
			return false;
		if (mosaicRule == null) {
			if (other.mosaicRule != null)
				return false;
		} else if (!mosaicRule.equals(other.mosaicRule))
			return false;
		if (noData != other.noData)
			return false;
		if (pixelType != other.pixelType)
			return false;
		if (renderingRule == null) {
			if (other.renderingRule != null)
				return false;
		} else if (!renderingRule.equals(other.renderingRule))
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("ImageServiceParameters [format=").append(format)
				.append(", pixelType=").append(pixelType).append(", noData=")
				.append(noData).append(", interpolation=")
				.append(interpolation).append(", compressionQuality=")
				.append(compressionQuality).append(", bandIds=")
				.append(Arrays.toString(bandIds)).append(", mosaicRule=")
				.append(mosaicRule).append(", renderingRule=")
				.append(renderingRule).append("]");
		return builder.toString();
	}

}
