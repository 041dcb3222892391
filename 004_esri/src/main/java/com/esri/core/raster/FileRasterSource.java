package com.esri.core.raster;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.map.PixelType;
import com.esri.core.map.ResamplingProcessType;
import com.esri.runtime.ArcGISRuntime;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Wraps a native raster identified by handle. A handle of 0 means there is no native source,
 * either because it was never created or because it was disposed, and every accessor checks for
 * it.
 */
public class FileRasterSource extends RasterSource {
    private static final long serialVersionUID = 1L;

    static {
        ArcGISRuntime.initialize();
    }

    private long handle;

    /**
     * Creates a RasterSource using a file path.
     * 
     * @param srcPath
     *            the path to the raster source
     * @throws IllegalArgumentException
     *             if the file path is null or empty string
     * @throws FileNotFoundException
     *             if the file path doesn't exist
     * @throws RuntimeException if the native raster source cannot be created
     */
    public FileRasterSource(String srcPath) throws IllegalArgumentException, FileNotFoundException, RuntimeException {
        // Checked before building the File, so a null path gets IllegalArgumentException instead
        // of failing inside the File constructor.
        if (StringUtil.isNullOrEmpty(srcPath))
        	throw new IllegalArgumentException("File path cannot be null or empty string.");
        
        File f = new File(srcPath);
        // Checking existence in Java turns a missing path into FileNotFoundException before the
        // native layer is reached.
        if (!f.exists())
            throw new FileNotFoundException("Could not find file located at: " + srcPath);

        try {
            // The flag tells the native side whether LocalGDBUtil judges the path to be a local
            // geodatabase.
            handle = nativeCreate(srcPath, LocalGDBUtil.isLocalGdb(f));
        } catch (Exception e) {
        	// Any failure from native creation is rethrown unchecked with the original as its
        	// cause, so the constructor never completes with a zero handle from a failed call.
        	throw new RuntimeException(e);
        }
    }

    // Native
    /*package*/native long nativeCreate(String srcPath, boolean isGdb);

    native String nativeGetPath(long handle);
    native String nativeGetName(long handle);

    native double[] nativeGetExtent(long handle);

    native int nativeGetHeight(long handle);

    native int nativeGetWidth(long handle);

    native int nativeGetBandCount(long handle);

    native String[] nativeGetBandNames(long handle);

    native String nativeGetFormat(long handle);

    native String nativeGetCompressionType(long handle);

    native int nativeGetPixelType(long handle);

    native void nativeBuildPyramid(long handle, int levels, boolean skipFirstLevel, int resamplingType,
            String compressionType);

    native boolean nativeComputeStatistics(long handle, int skipX, int skipY, double[] ignoreValues);

    native boolean nativeDeleteStatistics(long handle);

    native void nativeProjectSR(long handle, int sr, String wkt);

    native void nativeClose(long handle);
    // Native end
    
    /**
     * Returns the raster path.
     * 
     * @return the raster path.
     */
    public String getPath() {
    	if (handle != 0)
    		return nativeGetPath(handle);
    	
    	return null;
    }
    
    /**
     * Returns the raster name.
     * 
     * @return the raster name.
     */
    public String getName() {
    	if (handle != 0)
    		return nativeGetName(handle);
    	
    	return null;
    }
    
    /**
     * Returns the number of raster bands.
     * 
     * @return the number of raster bands.
     */
    public int getBandCount() {
    	if (handle != 0)
    		return nativeGetBandCount(handle);
    	
    	// -1 marks a closed source and cannot be confused with a real count, which is 0 or more.
    	return -1;
    }

    /**
     * Returns an array of band names.
     * 
     * @return an array of band names.
     */
	public String[] getBandNames() {
    	if (handle != 0)
    		return nativeGetBandNames(handle);
    	
    	return null;
    }

    /**
     * Returns the raster format.
     * 
     * @return the raster format.
     */
	public String getFormat() {
    	if (handle != 0)
    		return nativeGetFormat(handle);
    	
    	return null;
    }
	
    /**
     * Returns the raster compression type.
     * 
     * @return the raster compression type.
     */
	public String getCompression() {
    	if (handle != 0) {
    		String compression = nativeGetCompressionType(handle);
    		if (compression != null) {
	    		return compression;
    		}
    	}
    	
    	return null;
    }

	/**
     * Returns the raster pixel type.
     * 
     * @return the raster pixel type.
     */
	public PixelType getPixelType() {
    	if (handle != 0)
    		return PixelType.fromValue(nativeGetPixelType(handle));
    	
    	return null;
    }

	/**
	 * Generate pyramid layers for the raster source.
	 * 
	 * @param levels the number of pyramid levels.
	 * @param skipFirstLevel skip creating the first pyramid level.
	 * @param pyramidResamplingType resampling type to create the pyramids.
	 * @param pyramidCompressionType pyramid compression type.
	 */
	public void buildPyramid(int levels, boolean skipFirstLevel, ResamplingProcessType pyramidResamplingType,
			String pyramidCompressionType) {
    	// Does nothing once disposed. While open, pyramidResamplingType must be non-null, since
    	// its getValue is called.
    	if (handle != 0)
    		nativeBuildPyramid(handle, levels, skipFirstLevel, pyramidResamplingType.getValue(), pyramidCompressionType);
 	}

    /**
     * Compute statistics for this raster source.
     * 
     * @param skipFactorX horizontal skip factor.
     * @param skipFactorY vertical skip factor.
     * @param ignoreValues array of values to ignore while computing statistics.
     * @return true if successful, otherwise false.
     */
	public boolean computeStatistics(int skipFactorX, int skipFactorY,
			double[] ignoreValues) {
    	if (handle != 0)
    		return nativeComputeStatistics(handle, skipFactorX, skipFactorY, ignoreValues);
    	
    	return false;
	}

    /**
     * Delete statistics for this raster source.
     * 
     * @return true if successful, otherwise false.
     */
	public boolean deleteStatistics() {
    	if (handle != 0)
    		return nativeDeleteStatistics(handle);
    	
    	return false;
	}

    /**
     * Returns the raster extent.
     * 
     * @return the raster extent.
     */
	public Envelope getExtent() {
        if (handle != 0) {
            double vals[] = nativeGetExtent(handle);
            // Only an array of exactly four values builds an Envelope, in the order the native
            // call returns them; anything else yields null.
            if ((vals != null) && (vals.length == 4)) {
                return new Envelope(vals[0], vals[1], vals[2], vals[3]);
            }
        }
        
        return null;
	}

    /**
     * Returns the raster height in pixels.
     * 
     * @return the raster height in pixels.
     */
	public int getHeight() {
    	if (handle != 0)
    		return nativeGetHeight(handle);
    	
    	// -1 marks a closed source, as in getWidth.
    	return -1;
	}

    /**
     * Gets the raster width in pixels.
     * 
     * @return the raster width in pixels.
     */
	public int getWidth() {
    	if (handle != 0)
    		return nativeGetWidth(handle);
    	
    	return -1;
	}
	
	/**
	 * Dispose native resources.
	 */
    @Override
    public void dispose() {
    	// Zeroing the handle after closing makes dispose idempotent, so a later call or the
    	// finalizer never closes the same handle twice.
    	if (handle != 0) {
	        nativeClose(handle);
	        handle = 0;
    	}
    }
	
    /**
     * Releases the native source if dispose was never called; this does nothing after dispose,
     * because the handle is then 0.
     */
    @Override
    protected void finalize() throws Throwable {
		super.finalize();
		
        dispose();
    }
    
    /**
     * project the raster to the specified spatial reference
     * @param sr the target spatial reference; ignored if null
     */
    public void project(SpatialReference sr) {
    	// A null reference leaves the raster unchanged; both the numeric ID and the text of sr are
    	// passed.
    	if ((handle != 0) && (sr != null))
    		nativeProjectSR(handle, sr.getID(), sr.getText());
    }

    /**
     * Returns the source handle.
     * 
     * @return the source handle.
     */
    @Override
    public long getId() {
        // The raw native handle serves as the id, so it is 0 after dispose; BlendRenderer treats
        // an id of 0 as having no source.
        return handle;
    }
}
