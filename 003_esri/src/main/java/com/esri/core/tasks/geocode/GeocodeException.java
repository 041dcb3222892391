package com.esri.core.tasks.geocode;

/**
 * Exception that is thrown in Geocode APIs.
 */
class GeocodeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed messages returned by getErrorString, one for each Reason listed in its switch.
	 */
	private static final String file_not_found = "File not found.";
	private static final String unsupported_file_format = "Unsupported file format.";
	private static final String unsupported_spatial_reference = "Unsupported spatial reference.";
	private static final String unsupported_projection_transformation = "Unsupported projection transformation.";
	private static final String geocoder_creation = "Locator creation.";
	private static final String intersections_not_supported = "Intersections not supported.";
	private static final String uninitialized_geocode_task = "Uninitialized locator.";
	private static final String invalid_locator_properties = "Invalid locator properties.";
	private static final String required_field_missing = "Required field missing.";
	private static final String cannot_read_address = "Cannot read address";

	private static final String internal_error = "Internal error.";

	/** Why a geocode operation failed; the native locator reports these by their codes, 1 to 11. */
	enum Reason {
		FILE_NOT_FOUND, UNSUPPORTED_FILE_FORMAT, UNSUPPORTED_SPATIAL_REFERENCE,
		UNSUPPORTED_PROJECTION_TRANSFORMATION, GEOCODER_CREATION, INTERSECTIONS_NOT_SUPPORTED,
		UNINITIALIZED_GEOCODE_TASK, INVALID_LOCATOR_PROPERITES, REQUIRED_FIELD_MISSING,
		CANNOT_READ_ADDRESS, INTERNAL_ERROR;

		static Reason fromInteger(int code) {
			return code >= 1 && code <= values().length ? values()[code - 1] : null;
		}
	}

	/** Error message. */
	private String mMessage = "";

	/** Reason object. */
	private Reason mReason = null;

	/**
	 * Creates a new geocode exception.
	 * 
	 * @param code
	 *            Code indicating the reason the exception was thrown.
	 */
	GeocodeException(int code) {

		// If the code maps to no Reason, mMessage keeps its initial value, and getMessage returns
		// that instead of the superclass message.
		mReason = Reason.fromInteger(code);
		if (mReason != null) {
			mMessage = getErrorString(mReason);
		}
	}

	/**
	 * Creates a new geocode exception.
	 * 
	 * @param reason
	 *            Reason object.
	 */
	GeocodeException(Reason reason) {
		mReason = reason;
		if (mReason != null) {
			mMessage = getErrorString(mReason);
		}
	}

	/**
	 * Creates a new geocode exception.
	 * 
	 * @param message
	 *            Error message.
	 */
	GeocodeException(String message) {
		// Passing null here is the only way mMessage becomes null, which makes getMessage fall
		// back to the superclass message.
		mMessage = message;
	}

	/**
	 * Returns the error message for this exception.
	 * 
	 * @return Exception error message.
	 */
	@Override
	public String getMessage() {
		return mMessage == null ? super.getMessage() : mMessage;
	}

	/**
	 * Returns the error string for the {@link Reason} object requested.
	 * 
	 * @param reason
	 *            {@link Reason} object to return error string for.
	 * @return Error string for {@link Reason}, the internal error string if
	 *         the reason is not recognized.
	 */
	private String getErrorString(Reason reason) {

		switch (reason) {
		case FILE_NOT_FOUND:
			return file_not_found;
		case UNSUPPORTED_FILE_FORMAT:
			return unsupported_file_format;
		case UNSUPPORTED_SPATIAL_REFERENCE:
			return unsupported_spatial_reference;
		case UNSUPPORTED_PROJECTION_TRANSFORMATION:
			return unsupported_projection_transformation;
		case GEOCODER_CREATION:
			return geocoder_creation;
		case INTERSECTIONS_NOT_SUPPORTED:
			return intersections_not_supported;
		case UNINITIALIZED_GEOCODE_TASK:
			return uninitialized_geocode_task;
		case INVALID_LOCATOR_PROPERITES:
			return invalid_locator_properties;
		case REQUIRED_FIELD_MISSING:
			return required_field_missing;
		case CANNOT_READ_ADDRESS:
			return cannot_read_address;
		case INTERNAL_ERROR:
			return internal_error;
		}

		// Reached for any Reason the switch does not list, so such values read as an internal
		// error.
		return internal_error;
	}
}
