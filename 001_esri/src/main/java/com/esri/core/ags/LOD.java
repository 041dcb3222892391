package com.esri.core.ags;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.Serializable;

/**
 * A level of detail struct.
 *  
 */
public class LOD implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Keys missing from the JSON leave these at 0.
	 */
	int level;
	double resolution;
	double scale;

	/**
	 * @return the level
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * @return the resolution
	 */
	public double getResolution() {
		return resolution;
	}

	/**
	 * @return the scale
	 */
	public double getScale() {
		return scale;
	}

	/**
	 * @param level the level to set
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * @param resolution the resolution to set
	 */
	public void setResolution(double resolution) {
		this.resolution = resolution;
	}

	/**
	 * @param scale the scale to set
	 */
	public void setScale(double scale) {
		this.scale = scale;
	}

	/**
	 * Create a level of detail from a json parser.
	 * @param jsonParser json representation of a level of detail
	 * @return the parsed level of detail, or null if the parser is not at an object start
	 * @throws Exception
	 */
	public static LOD fromJson(JsonParser jsonParser) throws Exception {
		// The caller must already have advanced onto START_OBJECT, because this checks the current
		// token and does not read ahead.
		if (jsonParser.getCurrentToken()!= JsonToken.START_OBJECT )
			return null;
		
		LOD lod = new LOD();
		while(jsonParser.nextToken() != JsonToken.END_OBJECT)
		{
			String n = jsonParser.getCurrentName();
            // Steps from the key onto its value before it is read.
            jsonParser.nextToken();
            if ("level".equals(n)) {
            	lod.level = jsonParser.getIntValue();
            }
            else if ("resolution".equals(n)) {
            	lod.resolution = jsonParser.getDoubleValue();
            }
            else if ("scale".equals(n)) {
            	lod.scale = jsonParser.getDoubleValue();
            }
            else {
                jsonParser.skipChildren(); // skip unknown value
            }
		}
		return lod;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("LOD [level=").append(level)
				.append(", resolution=").append(resolution).append(", scale=")
				.append(scale).append("]");
		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + level;
		long temp;
		temp = Double.doubleToLongBits(resolution);
		// Folds the 64-bit pattern into an int by XOR-ing the high and low halves. This hashes the
		// same bits that equals compares.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(scale);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj == null)
			return false;
		
		if (getClass() != obj.getClass())
			return false;
		
		LOD other = (LOD) obj;
		
		if (level != other.level)
			return false;
		
		// Comparing bit patterns makes NaN equal NaN and 0.0 differ from -0.0, which keeps equals
		// consistent with hashCode.
		if (Double.doubleToLongBits(resolution) != Double
				.doubleToLongBits(other.resolution))
			return false;
		
		if (Double.doubleToLongBits(scale) != Double
				.doubleToLongBits(other.scale))
			return false;
		
		return true;
	}
}
