package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.NativeRuntime;
import com.esri.core.tasks.geocode.GeocodeException.Reason;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Offline Locator class.
 * 
 */
class LocalLocator extends Locator {

	static {
		// Loads the native runtime once per class, before any native method of this class can run.
		NativeRuntime.getInstance().initialize();
	}

	/**
	 * Creates a local locator.
	 * 
	 * @param fileName
	 *            The name of the locator file.
	 */
	public LocalLocator(String fileName) {
		// Without settings, the native side gets hasSettings false, these fixed flag values and a
		// 200L memory limit.
		mNativePtr = createNativeLocator(fileName, false, false, true, false,
				200L);
		// The file path also serves as the value of getUrl.
		mFilePath = fileName;
	}

	/**
	 * Creates a local locator.
	 * 
	 * @param fileName
	 *            The name of the locator file.
	 * @param settings
	 *            Settings to control the performance of local locator.
	 */
	public LocalLocator(String fileName, LocatorSettings settings) {
		// settings must be non-null. Its getters are read once here and passed to the native
		// locator.
		mNativePtr = createNativeLocator(fileName, true,
				settings.getCacheRelations(),
				settings.getExcludeRedundantRelations(),
				settings.getPreloadDictionaries(), settings.getMemoryLimit());
		mFilePath = fileName;
	}

	/*
	 * (non-Javadoc)
	 * @see com.esri.core.tasks.geocode.Locator#getUrl()
	 */
	@Override
	public String getUrl() {
		return mFilePath;
	}

	/**
	 * Returns the metadata information for the offline locator.
	 * 
	 * @return The metadata information for the locator.
	 * @throws Exception
	 */
	@Override
	public LocatorServiceInfo getInfo() throws Exception {

		LocatorServiceInfo info = new LocatorServiceInfo();

		// Get candidate field informations
		String[] list = getCandidateFields(mNativePtr);
		// Each native field list is flat, with four strings per field: name, alias, type and the
		// required flag. For example, 8 strings give 2 fields.
		List<LocatorFieldInfo> cflist = new ArrayList<LocatorFieldInfo>();
		// A null array, or a length not divisible by four, leaves the list empty. The empty list
		// is still set on info.
		if ((list != null) && (list.length % 4 == 0)) {
			for (int i = 0; i < list.length; i += 4) {
				LocatorFieldInfo cf = new LocatorFieldInfo();
				cf.setName(list[i]);
				cf.setAlias(list[i + 1]);
				cf.setType(list[i + 2]);
				// Only the exact lowercase string "true" marks a field required. Any other string
				// means optional.
				cf.setRequired(list[i + 3].equals("true") ? true : false);
				cflist.add(cf);
			}
		}
		info.setCandidateFields(cflist);

		// Get address field informations
		List<LocatorFieldInfo> aflist = new ArrayList<LocatorFieldInfo>();
		list = getAddressFields(mNativePtr);
		if ((list != null) && (list.length % 4 == 0)) {
			for (int i = 0; i < list.length; i += 4) {
				LocatorFieldInfo af = new LocatorFieldInfo();
				af.setName(list[i]);
				af.setAlias(list[i + 1]);
				af.setType(list[i + 2]);
				af.setRequired(list[i + 3].equals("true") ? true : false);
				aflist.add(af);
			}
		}
		info.setAddressFields(aflist);

		// Get intersection candidate field informations
		List<LocatorFieldInfo> iflist = new ArrayList<LocatorFieldInfo>();
		list = getIntersectionCanditateFields(mNativePtr);
		if ((list != null) && (list.length % 4 == 0)) {
			for (int i = 0; i < list.length; i += 4) {
				LocatorFieldInfo icf = new LocatorFieldInfo();
				icf.setName(list[i]);
				icf.setAlias(list[i + 1]);
				icf.setType(list[i + 2]);
				icf.setRequired(list[i + 3].equals("true") ? true : false);
				iflist.add(icf);
			}
		}
		info.setIntersectionCandidateFields(iflist);

		// Get single line address field information
		list = getSingleLineAddressField(mNativePtr);
		// Only the first group of four is used, since there is a single single-line field.
		if ((list != null) && (list.length > 0) && (list.length % 4 == 0)) {
			LocatorFieldInfo fi = new LocatorFieldInfo();
			fi.setName(list[0]);
			fi.setAlias(list[1]);
			fi.setType(list[2]);
			fi.setRequired(list[3].equals("true") ? true : false);
			info.setSingleLineAddressField(fi);
		}

		// Get spatial reference
		String wkt = getSpatialReference(mNativePtr);
		// The native side reports the spatial reference as WKT text.
		info.setSpatialReference(SpatialReference.create(wkt));

		// Get service description
		info.setServiceDescription(getServiceDescription(mNativePtr));

		return info;
	}

	/**
	 * Geocodes an address from a structured address to a location. The
	 * geocoded locations are returned in the spatial reference of the locator.
	 * <p>
	 * The number of available address fields depends on the address fields
	 * described in the locator's metadata (see
	 * {@link com.esri.core.tasks.geocode.LocatorServiceInfo}).
	 * 
	 * @param address
	 *            Field name and field value for an address to be geocoded.
	 * @param outFields
	 *            Fields to be included in each result that is returned. Use ["
	 *            * "] to return all the fields.
	 * @return A list of geocoded locations.
	 * @throws Exception
	 */
	@Override
	public List<LocatorGeocodeResult> geocode(Map<String, String> address,
			List<String> outFields) throws Exception {
		return geocode(address, outFields, (SpatialReference) null);
	}

	/**
	 * Geocodes an address from a structured address to a location. The
	 * geocoded locations are returned in an optional spatial projection.
	 * <p>
	 * The number of available address fields depends on the address fields
	 * described in the locator's metadata (see
	 * {@link com.esri.core.tasks.geocode.LocatorServiceInfo}).
	 * 
	 * @param address
	 *            Field name and field value for an address to be geocoded.
	 * @param outFields
	 *            Fields to be included in each result that is returned. Use ["
	 *            * "] to return all the fields.
	 * @param outSR
	 *            Spatial reference for the returned geometries.
	 * @return A list of geocoded locations.
	 */
	@Override
	public List<LocatorGeocodeResult> geocode(Map<String, String> address,
			List<String> outFields, SpatialReference outSR) throws Exception {

		// Convert fields
		if ((address == null) || address.isEmpty()) {
			throw (new GeocodeException(Reason.REQUIRED_FIELD_MISSING));
		}

		// Flattens the map into key, value pairs in the map's iteration order. For {City=A, Zip=B}
		// this gives [City, A, Zip, B].
		String[] addressArray = new String[address.size() * 2];
		int pos = 0;
		for (Map.Entry<String, String> entry : address.entrySet()) {
			addressArray[pos] = entry.getKey();
			pos++;
			addressArray[pos] = entry.getValue();
			pos++;
		}

		// Convert output fields
		String[] outFieldsArray;
		// An empty list yields an empty array, not "*". Only null asks for every field.
		if (outFields == null) {
			// * is needed to return all fields if the outFields is not set.
			outFieldsArray = new String[] { "*" };
		} else {
			outFieldsArray = new String[outFields.size()];
			for (int i = 0; i < outFieldsArray.length; i++) {
				outFieldsArray[i] = outFields.get(i);
			}
		}

		// Convert output spatial reference
		String outSRStr = null;
		if (outSR != null) {
			outSRStr = outSR.getText();
		}

		// Geocode... call the core functionality
		LocatorGeocodeResult[] results = geocode(mNativePtr, false,
				addressArray, true, false, outFieldsArray, null, outSRStr, 10);
		// The native call above runs a structured search with scores, no search extent and at most
		// 10 matches. A null result becomes an empty list, and hits are copied into an ArrayList
		// the caller can modify.
		return results == null ? new ArrayList<LocatorGeocodeResult>()
				: new ArrayList<LocatorGeocodeResult>(Arrays.asList(results));
	}

	/**
	 * Geocodes a single-field address to a location using the requested
	 * {@link com.esri.core.tasks.geocode.LocatorFindParameters}.
	 * <p>
	 * The specified address is represented by the search text of the
	 * {@link com.esri.core.tasks.geocode.LocatorFindParameters}.
	 * <p>
	 * An optional search extent can be specified in the
	 * {@link com.esri.core.tasks.geocode.LocatorFindParameters}. If its input
	 * and output spatial references differ, the search extent is projected to
	 * the output spatial reference before searching.
	 * <p>
	 * The fields returned for each result can be specified by setting
	 * {@link com.esri.core.tasks.geocode.LocatorFindParameters#setOutFields}.
	 * 
	 * @param params
	 *            Parameters for the locator find operation.
	 * @return A list of geocoded locations.
	 */
	@Override
	public List<LocatorGeocodeResult> find(LocatorFindParameters params)
			throws Exception {

		// Convert the search text and the search extent to value.
		String address = params.getText();
		// Null or empty search text fails before any native call.
		if ((address == null) || address.isEmpty()) {
			throw (new GeocodeException(Reason.REQUIRED_FIELD_MISSING));
		}

		// Convert the search text using an array of strings
		String[] addressArray = new String[] { address };

		Geometry mapExtent = params.getSearchExtent();
		SpatialReference inSR = params.getInSR();
		SpatialReference outSR = params.getOutSR();

		// Project map extent onto spatial reference requested by user
		if ((mapExtent != null) && (inSR != null) && (outSR != null)) {
			// Spatial references are compared by their text. The extent is projected only when
			// extent, inSR and outSR are all set and differ; otherwise it reaches the native side
			// as given.
			if (inSR.getText().equals(outSR.getText()) == false) {
				mapExtent = GeometryEngine.project(mapExtent, inSR, outSR);
			}
		}

		// Convert output fields
		List<String> fields = params.getOutFields();
		String[] outFields;
		if (fields == null) {
			// * is needed to return all fields if the outFields is not set.
			outFields = new String[] { "*" };
		} else {
			outFields = new String[fields.size()];
			for (int i = 0; i < outFields.length; i++) {
				outFields[i] = fields.get(i);
			}
		}

		// Convert search extent geometry to value
		byte[] input = null;
		if (mapExtent != null) {
			// Encoded after projection, so when projection ran, the bytes describe the extent in
			// outSR.
			input = GeometryEngine.geometryToEsriShape(mapExtent);
		}

		// Convert output spatial reference to value
		String outWkid = null;
		if (outSR != null) {
			outWkid = outSR.getText();
		}

		// Convert search parameters
		int resultNum = params.getMaxLocations();

		// Call the core functionality
		LocatorGeocodeResult[] results = geocode(mNativePtr, true, addressArray,
				true, false, outFields, input, outWkid, resultNum);
		// The native call above is a single-field search with scores, capped at getMaxLocations. A
		// null result becomes an empty, modifiable list.
		return results == null ? new ArrayList<LocatorGeocodeResult>()
				: new ArrayList<LocatorGeocodeResult>(Arrays.asList(results));
	}

	@Override
	public LocatorReverseGeocodeResult reverseGeocode(Point location,
			double distance) throws Exception {
		// With no spatial references, no projection happens and the native side gets a null output
		// reference.
		return reverseGeocode(location, distance, null, null);
	}

	/**
	 * Reverse geocodes a point location to an address using the input distance
	 * from the location to restrict the search for an address match.
	 * 
	 * @param location
	 *            The point to reverse geocode, in the spatial reference given
	 *            by inSR.
	 * @param distance
	 *            A distance from the search location. The search for a
	 *            matching address will be restricted to the specified
	 *            distance.
	 * @param inSR
	 *            The spatial reference of the input location.
	 * @param outSR
	 *            The spatial reference of the returned geometric location.
	 * @return The reverse geocoded location.
	 * @throws Exception
	 */
	@Override
	public LocatorReverseGeocodeResult reverseGeocode(Point location,
			double distance, SpatialReference inSR, SpatialReference outSR)
			throws Exception {
		// Project the point using the output spatial reference requested by the
		// user
		if ((inSR != null) && (outSR != null)) {
			// The point is projected into outSR before the call, so the native side receives x and
			// y in outSR. If either reference is null, the point is passed unchanged.
			if (inSR.getText().equals(outSR.getText()) == false) {
				location = (Point) GeometryEngine.project(location, inSR, outSR);
			}
		}

		// Call the core functionality
		LocatorReverseGeocodeResult result = reverseGeocode(mNativePtr,
				location.getX(), location.getY(), distance,
				outSR == null ? null : outSR.getText());
		// A null native result is reported as an exception and never returned.
		if (result == null) {
			throw (new GeocodeException(
					"Unable to find address for the specified location."));
		}
		return result;
	}

	/**
	 * Geocodes a list of addresses from a structured address to a location.
	 * <p>
	 * This method is not supported in the offline locator.
	 */
	@Override
	public BatchGeocodeResult batchGeocode(List<Map<String, String>> addresses,
			SpatialReference outSR) throws Exception {
		// Always throws, whatever the input.
		throw (new GeocodeException(
				"Batch geocoding not supported for offline locators."));
	}

	/**
	 * Disposes this offline locator. An offline locator should be disposed
	 * after searching is done, to free the native resources allocated for the
	 * locator.
	 */
	@Override
	public void dispose() {
		dispose(mNativePtr);
		// Cleared after release, so later calls, including the one from finalize, pass 0L instead
		// of the released handle.
		mNativePtr = 0L;
	}

	@Override
	protected void finalize() throws Throwable {
		// Runs dispose for a locator that is collected without an explicit call. This happens even
		// if dispose already ran.
		dispose();
		super.finalize();
	}

	/**
	 * Native locator handle. It is 0L before the constructor assigns it and after dispose.
	 */
	private long mNativePtr = 0L;

	private String mFilePath = null;

	/** Native functions */

	private native void dispose(long nativePtr);

	private native long createNativeLocator(String fileName,
			boolean hasSettings, boolean cacheRelations,
			boolean excludeRedundantRelations, boolean preloadDictionaries,
			long memoryLimit);

	private native String[] getAddressFields(long nativePtr);

	private native String[] getCandidateFields(long nativePtr);

	private native String[] getIntersectionCanditateFields(long nativePtr);

	private native String[] getSingleLineAddressField(long nativePtr);

	private native String getSpatialReference(long nativePtr);

	private native String getServiceDescription(long nativePtr);

	private native LocatorReverseGeocodeResult reverseGeocode(long nativePtr,
			double x, double y, double distance, String outWkid);

	private native LocatorGeocodeResult[] geocode(long nativePtr,
			boolean isSingleField, String[] address, boolean includeScore,
			boolean exactHouseOnly, String[] outFields, byte[] searchExtent,
			String outWkid, int maxMatches);
}
