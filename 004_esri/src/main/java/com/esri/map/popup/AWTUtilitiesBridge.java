/*
 * Reaches window shaping, opacity and translucency checks through reflection on
 * com.sun.awt.AWTUtilities, so this class loads and runs whether or not that class exists. The
 * static initializer resolves the class, its Translucency enum constants and five methods once
 * into static fields. Every later call first checks that the class and its method were found, and
 * otherwise does nothing, with the boolean queries returning false. PopupBorder uses setOpaque and
 * setShape so its dialog takes the outline of the painted border, and findTranslucentConfiguration
 * walks the screen devices using the capability check.
 */
package com.esri.map.popup;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class AWTUtilitiesBridge {

	/**
	 * Resolved AWTUtilities class; it stays null when the class cannot be found, and every wrapper
	 * then skips its call.
	 */
	private static Class<?> awtUtilitiesClass;
	private static Class<?> translucencyClass;
	private static Method setWindowShapeMethod;
	private static Method setWindowOpaqueMethod;
	private static Method setWindowOpacityMethod;
	private static Method isTranslucencySupportedMethod;
	private static Method isTranslucencyCapableMethod;
	/**
	 * Translucency enum constants, taken by position 0, 1 and 2 in the enum's declared order; they
	 * stay null when the lookup fails, and are meant as the argument to isTranslucencySupported.
	 */
	public static Object perPixelTransparent;
	public static Object translucent;
	public static Object perPixelOpaque;

	static {
		// Runs once at class load, so every static wrapper sees the reflective lookups already
		// done.
		loadReflectiveMethods();
	}

	public static void loadReflectiveMethods() {
		try {

			// Any of the three caught exceptions stops the lookups at that point and leaves the
			// later fields null; for example, a missing Translucency class leaves
			// awtUtilitiesClass set but all five methods null, so each wrapper still skips its
			// call.
			awtUtilitiesClass = Class.forName("com.sun.awt.AWTUtilities");
			translucencyClass = Class.forName("com.sun.awt.AWTUtilities$Translucency");

			if (translucencyClass.isEnum()) {
				Object enums[] = translucencyClass.getEnumConstants();
				if (enums != null) {
					perPixelTransparent = enums[0];
					translucent = enums[1];
					perPixelOpaque = enums[2];
				}
			}
			// Parameter types must match the declared signatures exactly, with boolean.class and
			// float.class for the primitives, or getMethod throws NoSuchMethodException.
			setWindowShapeMethod = awtUtilitiesClass.getMethod("setWindowShape", Window.class, Shape.class);
			setWindowOpaqueMethod = awtUtilitiesClass.getMethod("setWindowOpaque", Window.class, boolean.class);
			setWindowOpacityMethod = awtUtilitiesClass.getMethod("setWindowOpacity", Window.class, float.class);
			isTranslucencySupportedMethod = awtUtilitiesClass.getMethod("isTranslucencySupported", translucencyClass);
			isTranslucencyCapableMethod = awtUtilitiesClass.getMethod("isTranslucencyCapable", GraphicsConfiguration.class);

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void setShape(Window window, Shape shape) {
		if (awtUtilitiesClass != null && setWindowShapeMethod != null) {
			try {
				// The target methods are static, so invoke ignores the receiver argument; failures
				// inside the call are printed and otherwise swallowed.
				setWindowShapeMethod.invoke(awtUtilitiesClass, window, shape);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	public static void setOpaque(Window window, boolean opaque) {
		if (awtUtilitiesClass != null && setWindowOpaqueMethod != null) {
			try {
				// The primitive is boxed because invoke takes Object arguments; reflection unboxes
				// it again to match the boolean parameter.
				setWindowOpaqueMethod.invoke(awtUtilitiesClass, window, new Boolean(opaque));
			} catch (IllegalArgumentException e) {

				e.printStackTrace();
			} catch (IllegalAccessException e) {

				e.printStackTrace();
			} catch (InvocationTargetException e) {

				e.printStackTrace();
			}
		}
	}

	public static void setOpacity(Window window, float opacity) {
		if (awtUtilitiesClass != null && setWindowOpacityMethod != null) {
			try {
				setWindowOpacityMethod.invoke(awtUtilitiesClass, window, new Float(opacity));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Expects one of the Translucency constants held in the public fields above; returns false
	 * when the bridge is unavailable or the call fails.
	 */
	public static boolean isTranslucencySupported(Object translucency) {
		boolean retVal = false;
		if (awtUtilitiesClass != null && isTranslucencySupportedMethod != null) {
			try {
				retVal = ((Boolean) isTranslucencySupportedMethod.invoke(awtUtilitiesClass, translucency)).booleanValue();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		return retVal;
	}

	public static boolean isTranslucencyCapable(GraphicsConfiguration configuration) {
		boolean retVal = false;
		if (awtUtilitiesClass != null && isTranslucencyCapableMethod != null) {
			try {
				retVal = ((Boolean) isTranslucencyCapableMethod.invoke(awtUtilitiesClass, configuration)).booleanValue();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		return retVal;
	}

	/**
	 * Returns the first translucency-capable configuration, scanning devices in the order the
	 * environment reports them and each device's configurations in order, or null if none
	 * qualifies, which includes the case where the bridge is unavailable.
	 */
	public static GraphicsConfiguration findTranslucentConfiguration() {
		GraphicsConfiguration retVal = null;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();
		for (int j = 0, n = gs.length; j < n; j++) {
			GraphicsDevice gd = gs[j];
			GraphicsConfiguration[] gc = gd.getConfigurations();
			for (int i = 0; i < gc.length; i++) {
				if (AWTUtilitiesBridge.isTranslucencyCapable(gc[i])) {
					retVal = gc[i];
					break;
				}
			}

			// The break only leaves the inner loop; this check ends the scan across devices once a
			// match is found.
			if (retVal != null)
				return retVal;

		}

		return retVal;
	}

}
