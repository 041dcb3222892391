package com.esri.core.renderer;

import com.esri.core.internal.util.JsonHelper;
import com.esri.core.map.SlopeType;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * Raster renderer whose JSON has "type":"hillshade" plus the illumination and scaling parameters
 * below. Fields are protected so subclasses can reuse them and extend the protected toJson.
 */
public class HillshadeRenderer implements RasterRenderer {

  private static final long serialVersionUID = -1034759416674605085L;
  /**
   * hillshade
   */
  private static final String TYPE = "hillshade";
  /**
   * Defaults: light 45 degrees above the horizon, from azimuth 315 degrees.
   */
  protected double mAltitude = 45;
  protected double mAzimuth = 315;
  protected double mZFactor = 1.0;
  protected SlopeType mSlopeType = SlopeType.NONE;
  protected double mPixelSizeFactor = 1;
  protected double mPixelSizePower = 1;

  @Override
  public String toJson() throws Exception{
    // Wraps the fields in one JSON object. Subclasses add fields by overriding the protected
    // toJson, not this method.
    StringWriter writer = new StringWriter();
    JsonGenerator json = JsonHelper.createGenerator(writer);
    json.writeStartObject();
    toJson(json);
    json.writeEndObject();
    json.close();  
    return writer.toString();
  }  
  /**
   *  Writes the fields of this renderer to the supplied json generator.
   *  Values that are NaN are skipped.
   */
  protected void toJson(JsonGenerator json) throws Exception {
    JsonHelper.writeField(json, "type", TYPE);
    // The slope type writes its own field(s). A null slope type leaves them out entirely.
    if (mSlopeType != null) {
      mSlopeType.toJson(json);
    }
    // NaN means "not set". Setting any numeric parameter to Double.NaN omits its field from the
    // JSON instead of writing an invalid number.
    if (!Double.isNaN(mAltitude))
      JsonHelper.writeField(json, "altitude", mAltitude);
    if (!Double.isNaN(mAzimuth))
      JsonHelper.writeField(json, "azimuth", mAzimuth);
    if (!Double.isNaN(mZFactor))
      JsonHelper.writeField(json, "zfactor", mZFactor);
    if (!Double.isNaN(mPixelSizeFactor))
      JsonHelper.writeField(json, "pixelSizeFactor", mPixelSizeFactor);
    if (!Double.isNaN(mPixelSizePower))
      JsonHelper.writeField(json, "pixelSizePower", mPixelSizePower);
  }

  /**
   * Gets the altitude of illumination.
   * @return the altitude of illumination, specified in degrees. The default value is 45 degrees.
   */
  public double getAltitude() {
    return mAltitude;
  }

  /**
   * Sets the altitude of illumination.
   * @param altitude
   *          the altitude of illumination, specified in degrees. The default value is 45 degrees.
   */
  public void setAltitude(double altitude) {
    mAltitude = altitude;
  }

  /**
   * Gets the azimuth of illumination.
   * @return the azimuth of illumination, specified in degrees. The default value is 315 degrees.
   */
  public double getAzimuth() {
    return mAzimuth;
  }

  /**
   * Sets azimuth of illumination.
   * The default value is 315 degrees.
   * @param azimuth
   *          the azimuth of illumination, specified in degrees. The default value is 315 degrees.
   */
  public void setAzimuth(double azimuth) {
    mAzimuth = azimuth;
  }

  /**
   * Gets hillshade exaggeration factor.
   * @return the hillshade exaggeration factor. The default is 1.
   */
  public double getZfactor() {
    return mZFactor;
  }

  /**
   * Sets hillshade exaggeration factor.
   * @param zfactor
   *          the hillshade exaggeration factor. The default is 1.
   */
  public void setZfactor(double zfactor) {
    mZFactor = zfactor;
  }

  /**
   * Gets slope of the output.
   * @return the slope of the output. The default is {@link SlopeType#NONE}.
   */
  public SlopeType getSlopeType() {
    return mSlopeType;
  }

  /**
   * Sets a slope for the hillshade output.
   * 
   * @param slopeType
   *          the slope for the hillshade output.
   */
  public void setSlopeType(SlopeType slopeType) {
    mSlopeType = slopeType;
  }

  /**
   * Gets a pixel factor for the intensity of a hillshade.
   * @return the pixel factor for the intensity of a hillshade. The default is 1.
   */
  public double getPixelSizeFactor() {
    return mPixelSizeFactor;
  }

  /**
   * Sets a pixel factor for the intensity of a hillshade.
   * 
   * @param pixelSizeFactor
   *          the pixel factor for the intensity of a hillshade.
   */
  public void setPixelSizeFactor(double pixelSizeFactor) {
    mPixelSizeFactor = pixelSizeFactor;
  }

  /**
   * Gets a pixel power for a hillshade.
   * @return the pixel power for a hillshade. The default is 1.
   */
  public double getPixelSizePower() {
    return mPixelSizePower;
  }

  /**
   * Sets a pixel power for a hillshade.
   * 
   * @param pixelSizePower
   *          the pixel power for a hillshade.
   */
  public void setPixelSizePower(double pixelSizePower) {
    mPixelSizePower = pixelSizePower;
  }


}
