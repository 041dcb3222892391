package com.esri.core.internal.util;

import com.esri.core.geometry.GeometryEngine;

/** The native engine library, loaded once for the classes that call into it. */
public final class NativeRuntime {
	private static final NativeRuntime INSTANCE = new NativeRuntime();

	private NativeRuntime() {
	}

	public static NativeRuntime getInstance() {
		return INSTANCE;
	}

	/** Loads the library (through the geometry engine, which loads the same one). */
	public void initialize() {
		GeometryEngine.initialize();
	}
}
