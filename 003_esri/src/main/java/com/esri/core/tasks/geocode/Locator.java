package com.esri.core.tasks.geocode;

import com.esri.core.annotations.Beta;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Geocoding (or locator) service. A geocoding service facilitates two types of
 * operations: geocoding, the process of determining a location from a place
 * name, address, ZIP code, and other geographic identifiers; reverse geocoding,
 * the process of determining the address from the coordinates of a location.
 * 
 */
public abstract class Locator {

	/**
	 * Fixed search distance that findAddress passes to reverseGeocode.
	 */
	private static final int TOLERANCE = 100;

	/**
	 * Creates a new Locator using the default online geocoding service.
	 */
	public static Locator createOnlineLocator() {
		return new OnlineLocator();
	}

	/**
	 * Creates a new Locator using the geocoding service at the specified URL,
	 * unsecured.
	 * 
	 * @param url
	 *            The URL of the geocoding service.
	 */
	public static Locator createOnlineLocator(String url) {
		return new OnlineLocator(url);
	}

	/**
	 * Creates a new Locator using the geocoding service at the specified URL,
	 * secured.
	 * 
	 * @param url
	 *            The URL of the geocoding service.
	 * @param credentials
	 *            The user's credentials for accessing secured resources on the
	 *            server.
	 */
	public static Locator createOnlineLocator(String url,
			UserCredentials credentials) {
		return new OnlineLocator(url, credentials);
	}

	/**
	 * Creates a Locator using the offline locator at the given fileName, using
	 * default values for the locator settings.
	 * 
	 * @param fileName
	 *            Name of locator file.
	 * @return Locator for offline geocoding.
	 */
	@Beta
	public static Locator createLocalLocator(String fileName) {
		// Prints to standard output on every call, before the locator is created.
		System.out.println("WARNING: Locator.createLocalLocator(...) is marked as Beta functionality at the 10.2 release. Please send us your feedback on this functionality through the public forums. Please see license information.");
		return new LocalLocator(fileName);
	}

	/**
	 * Creates a local locator using the offline locator at the given fileName,
	 * and new settings to control the performance of the locator.
	 * 
	 * @param fileName
	 *            Name of locator file.
	 * @param settings
	 *            Settings to control the performance of local locator.
	 * @return Locator for offline geocoding.
	 */
	@Beta
	public static Locator createLocalLocator(String fileName,
			LocatorSettings settings) {
		System.out.println("WARNING: Locator.createLocalLocator(...) is marked as Beta functionality at the 10.2 release. Please send us your feedback on this functionality through the public forums. Please see license information.");
		return new LocalLocator(fileName, settings);
	}

	/**
	 * Package-private, so only classes in this package can subclass Locator.
	 */
	Locator() {

	}

	/**
	 * Returns the URL for the resource being accessed.
	 * 
	 * @return The URL, or null if not set.
	 */
	public abstract String getUrl();

	/**
	 * Returns metadata information about the geocoding service resource being
	 * accessed, including information about the address fields, along with
	 * their respective alias and type information.
	 * <p>
	 * The alias and field names returned in the services information can be
	 * used to build address records that are passed to geocoding operations.
	 * 
	 * @return Metadata information about the geocoding service resource being
	 *         accessed.
	 * @throws Exception
	 */
	public abstract LocatorServiceInfo getInfo() throws Exception;

	/**
	 * Geocodes an address from a structured address to a location.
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
	public abstract List<LocatorGeocodeResult> geocode(
			Map<String, String> address, List<String> outFields)
			throws Exception;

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
	 *            Fields to be included in each result that is returned.
	 * @param outSR
	 *            Spatial reference for the returned geometry.
	 * @return A list of geocoded locations.
	 */
	public abstract List<LocatorGeocodeResult> geocode(
			Map<String, String> address, List<String> outFields,
			SpatialReference outSR) throws Exception;

	/**
	 * Geocodes a single-field address to a location using the requested
	 * {@link com.esri.core.tasks.geocode.LocatorFindParameters}.
	 * <p>
	 * The specified address is represented by the search text of the
	 * {@link com.esri.core.tasks.geocode.LocatorFindParameters}.
	 * <p>
	 * An optional search extent can be specified in the
	 * {@link com.esri.core.tasks.geocode.LocatorFindParameters} to limit the
	 * locator's search area.
	 * <p>
	 * The fields returned for each result can be specified by setting
	 * {@link com.esri.core.tasks.geocode.LocatorFindParameters#setOutFields}.
	 * 
	 * @param params
	 *            Parameters for the locator find operation.
	 * @return A list of geocoded locations.
	 */
	public abstract List<LocatorGeocodeResult> find(LocatorFindParameters params)
			throws Exception;

	/**
	 * Reverse geocodes a point to an address using the input distance from the
	 * location to restrict the search for an address match.
	 * 
	 * @param location
	 *            The point to reverse geocode.
	 * @param distance
	 *            A distance from the search location. The search for a
	 *            matching address will be restricted to the specified
	 *            distance.
	 * @return The reverse geocoded location.
	 * @throws Exception
	 */
	public abstract LocatorReverseGeocodeResult reverseGeocode(Point location,
			double distance) throws Exception;

	/**
	 * Reverse geocodes a point location to an address using the requested
	 * input/output spatial reference and the input distance from the location
	 * to restrict the search for an address match.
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
	public abstract LocatorReverseGeocodeResult reverseGeocode(Point location,
			double distance, SpatialReference inSR, SpatialReference outSR)
			throws Exception;

	/**
	 * Geocodes a list of addresses from a structured address to a location.
	 * <p>
	 * The number of available address fields depends on the address fields
	 * described in the locator's metadata (see
	 * {@link com.esri.core.tasks.geocode.LocatorServiceInfo}).
	 * <p>
	 * This method is not supported in the offline locator.
	 * 
	 * @param address
	 *            List of fields and values for addresses to be batch geocoded.
	 * @param outSR
	 *            Spatial reference for the returned geometry.
	 * @return The list of geocoded locations.
	 */
	public abstract BatchGeocodeResult batchGeocode(
			List<Map<String, String>> address, SpatialReference outSR)
			throws Exception;

	/**
	 * Disposes this locator. A locator should be disposed after geocoding is
	 * done, to free resources allocated for the locator.
	 */
	public void dispose() {
		// default no-op
	}

	/**
	 * Geocodes an address from a structured address to a location
	 * asynchronously.
	 * 
	 * @param address
	 *            Field name and field value for an address to be geocoded.
	 * @param outFields
	 *            Fields to be included in each result that is returned. Use ["
	 *            * "] to return all the fields.
	 * @param callback
	 *            Optional callback to return list of geocoded locations (or
	 *            error).
	 * @return A Future to monitor and control the operation.
	 */
	public Future<List<LocatorGeocodeResult>> geocode(
			final Map<String, String> address, final List<String> outFields,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {
		// Runs the synchronous overload on the shared task executor. Only Exception is caught: it
		// goes to the callback if one is given, else it fails the Future.
		return TaskExecutors.taskExecutor.submit(new Callable<List<LocatorGeocodeResult>>() {
			public List<LocatorGeocodeResult> call() throws Exception {
				List<LocatorGeocodeResult> list = null;
				try {
					list = Locator.this.geocode(address, outFields);

					// An interrupt during the call suppresses the callback. The value still
					// completes the Future.
					if (Thread.currentThread().isInterrupted()) {
						return list;
					}

					if (callback != null) {
						callback.onCallback(list);
					}

				} catch (Exception exc) {
					// With no callback, the exception is rethrown so the Future fails with it.
					if (callback != null) {
						callback.onError(exc);
					} else {
						throw exc;
					}
				}
				return list;
			}
		});
	}

	/**
	 * Geocodes an address from a structured address to a location
	 * asynchronously. The geocoded locations are returned in an optional
	 * spatial projection.
	 * 
	 * @param address
	 *            Field name and field value for an address to be geocoded.
	 * @param outFields
	 *            Fields to be included in each result that is returned.
	 * @param outSR
	 *            Spatial reference for the returned geometry.
	 * @param callback
	 *            Optional callback to return list of geocoded locations (or
	 *            error).
	 * @return A Future to monitor and control the operation.
	 */
	public Future<List<LocatorGeocodeResult>> geocode(
			final Map<String, String> address, final List<String> outFields,
			final SpatialReference outSR,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {
		// Same pattern as the two-argument geocode: errors go to the callback if one is given, and
		// an interrupt skips the callback.
		return TaskExecutors.taskExecutor.submit(new Callable<List<LocatorGeocodeResult>>() {
			public List<LocatorGeocodeResult> call() throws Exception {
				List<LocatorGeocodeResult> list = null;
				try {
					list = Locator.this.geocode(address, outFields, outSR);
					if (Thread.currentThread().isInterrupted()) {
						return list;
					}

					if (callback != null) {
						callback.onCallback(list);
					}

				} catch (Exception exc) {
					if (callback != null) {
						callback.onError(exc);
					} else {
						throw exc;
					}
				}
				return list;
			}
		});
	}

	/**
	 * Geocodes a single-field address to a location asynchronously using the
	 * requested {@link com.esri.core.tasks.geocode.LocatorFindParameters}.
	 * 
	 * @param params
	 *            Parameters for the locator find operation.
	 * @param callback
	 *            Optional callback to return list of geocoded locations (or
	 *            error).
	 * @return A Future to monitor and control the operation.
	 */
	public Future<List<LocatorGeocodeResult>> find(
			final LocatorFindParameters params,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {
		// Same pattern as the async geocode. Failures reach the callback if one is given, else they
		// fail the Future.
		return TaskExecutors.taskExecutor.submit(new Callable<List<LocatorGeocodeResult>>() {
			public List<LocatorGeocodeResult> call() throws Exception {
				List<LocatorGeocodeResult> list = null;
				try {
					list = Locator.this.find(params);
					if (Thread.currentThread().isInterrupted()) {
						return list;
					}

					if (callback != null) {
						callback.onCallback(list);
					}

				} catch (Exception exc) {
					if (callback != null) {
						callback.onError(exc);
					} else {
						throw exc;
					}
				}
				return list;
			}
		});
	}

	/**
	 * Reverse geocodes a point to an address asynchronously.
	 * 
	 * @param location
	 *            The point to reverse geocode.
	 * @param distance
	 *            A distance from the search location. The search for a
	 *            matching address will be restricted to the specified
	 *            distance.
	 * @param callback
	 *            Optional callback to return reverse geocoded location (or
	 *            error).
	 * @return A Future to monitor and control the operation.
	 */
	public Future<LocatorReverseGeocodeResult> reverseGeocode(
			final Point location,
			final double distance,
			final CallbackListener<LocatorReverseGeocodeResult> callback) {
		// Same pattern as the async geocode. A failed lookup without a callback fails the Future.
		return TaskExecutors.taskExecutor.submit(new Callable<LocatorReverseGeocodeResult>() {
			public LocatorReverseGeocodeResult call() throws Exception {
				LocatorReverseGeocodeResult result = null;
				try {
					result = Locator.this.reverseGeocode(location, distance);

					if (Thread.currentThread().isInterrupted()) {
						return result;
					}

					if (callback != null) {
						callback.onCallback(result);
					}

				} catch (Exception exc) {
					if (callback != null) {
						callback.onError(exc);
					} else {
						throw exc;
					}
				}
				return result;
			}
		});
	}

	/**
	 * Reverse geocodes a point location to an address asynchronously using
	 * the requested input/output spatial reference.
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
	 * @param callback
	 *            Optional callback to return reverse geocoded location (or
	 *            error).
	 * @return A Future to monitor and control the operation.
	 */
	public Future<LocatorReverseGeocodeResult> reverseGeocode(
			final Point location, final double distance,
			final SpatialReference inSR, final SpatialReference outSR,
			final CallbackListener<LocatorReverseGeocodeResult> callback) {
		// Same pattern as the async geocode. Projection happens inside the synchronous overload on
		// the executor thread.
		return TaskExecutors.taskExecutor.submit(new Callable<LocatorReverseGeocodeResult>() {
			public LocatorReverseGeocodeResult call() throws Exception {
				LocatorReverseGeocodeResult result = null;
				try {
					result = Locator.this.reverseGeocode(location, distance,
							inSR, outSR);
					if (Thread.currentThread().isInterrupted()) {
						return result;
					}

					if (callback != null) {
						callback.onCallback(result);
					}

				} catch (Exception exc) {
					if (callback != null) {
						callback.onError(exc);
					} else {
						throw exc;
					}
				}
				return result;
			}
		});
	}

	/**
	 * Geocodes a list of addresses from a structured address to a location
	 * asynchronously. The geocoded locations are returned in an optional
	 * spatial projection.
	 * <p>
	 * This method is not supported in the offline locator.
	 */
	public Future<BatchGeocodeResult> batchGeocode(
			final List<Map<String, String>> address,
			final SpatialReference outSR,
			final CallbackListener<BatchGeocodeResult> callback) {
		// Same pattern as the async geocode. With LocalLocator this always ends in onError, or in a
		// failed Future without a callback.
		return TaskExecutors.taskExecutor.submit(new Callable<BatchGeocodeResult>() {
			public BatchGeocodeResult call() throws Exception {
				BatchGeocodeResult list = null;
				try {
					list = Locator.this.batchGeocode(address, outSR);
					if (Thread.currentThread().isInterrupted()) {
						return list;
					}

					if (callback != null) {
						callback.onCallback(list);
					}

				} catch (Exception exc) {
					if (callback != null) {
						callback.onError(exc);
					} else {
						throw exc;
					}
				}
				return list;
			}
		});
	}

	/**
	 * Finds locations(s) for a single-field address. The geocoded location is
	 * returned in the spatial reference 4326.
	 * <p>
	 * Passing an optional locator will cause the search to be directed to that
	 * locator. If passing in null, a default online locator is created with
	 * {@link #createOnlineLocator()}.
	 * 
	 * @param address
	 *            The location string.
	 * @param locator
	 *            The locator to use, null for a default online locator.
	 * @param callback
	 *            Optional callback to return location (or error).
	 * @return A Future to monitor and control the operation.
	 */
	public static Future<List<LocatorGeocodeResult>> findLocation(
			final String address, final Locator locator,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {
		// Uses the utility executor, not the task executor used by the instance methods.
		return TaskExecutors.utilityExecutor.submit(new Callable<List<LocatorGeocodeResult>>() {
			public List<LocatorGeocodeResult> call() throws Exception {
				// A null locator means a new online locator for each call, created inside the
				// task.
				Locator loc = locator != null ? locator : createOnlineLocator();
				List<LocatorGeocodeResult> list = null;
				try {
					LocatorFindParameters params = new LocatorFindParameters(
							address);
					// Results come back in WGS84. No inSR or search extent is set on the
					// parameters.
					params.setOutSR(SpatialReference
							.create(SpatialReference.WKID_WGS84));
					list = loc.find(params);

					if (Thread.currentThread().isInterrupted()) {
						return list;
					}

					if (callback != null) {
						callback.onCallback(list);
					}

				} catch (Exception exc) {
					if (callback != null) {
						callback.onError(exc);
					} else {
						throw exc;
					}
				}
				return list;
			}
		});
	}

	/**
	 * Gets an address by reverse geocoding the geographic coordinates (latitude
	 * and longitude) for a location. The geodetic coordinates are in the
	 * WGS84 geographic coordinate system (wkid:4326).
	 * <p>
	 * Passing an optional locator will cause the reverse geocode to be directed
	 * to that locator. If passing in null, a default online locator is created
	 * with {@link #createOnlineLocator()}. A search tolerance of 100 is used.
	 * 
	 * @param latitude
	 *            Latitude of point for reverse geocode.
	 * @param longitude
	 *            Longitude of point for reverse geocode.
	 * @param locator
	 *            The optional locator to use for reverse geocoding. Null for
	 *            a default online locator.
	 * @param callback
	 *            Optional callback to return reverse geocoded location (or
	 *            error).
	 * @return A Future to monitor and control the operation.
	 */
	public static Future<LocatorReverseGeocodeResult> findAddress(
			final double latitude, final double longitude,
			final Locator locator,
			final CallbackListener<LocatorReverseGeocodeResult> callback) {
		return TaskExecutors.utilityExecutor.submit(new Callable<LocatorReverseGeocodeResult>() {
			public LocatorReverseGeocodeResult call() throws Exception {
				// As in findLocation, a null locator means a fresh online locator per call.
				Locator loc = locator != null ? locator : createOnlineLocator();
				LocatorReverseGeocodeResult result = null;
				try {
					SpatialReference sr = SpatialReference
							.create(SpatialReference.WKID_WGS84);
					// Point takes x then y, so longitude goes first. Both references are WGS84, so
					// for LocalLocator the point is passed without projection.
					result = loc.reverseGeocode(new Point(longitude, latitude),
							TOLERANCE, sr, sr);

					if (Thread.currentThread().isInterrupted()) {
						return result;
					}

					if (callback != null) {
						callback.onCallback(result);
					}

				} catch (Exception exc) {
					if (callback != null) {
						callback.onError(exc);
					} else {
						throw exc;
					}
				}
				return result;
			}
		});
	}
}
