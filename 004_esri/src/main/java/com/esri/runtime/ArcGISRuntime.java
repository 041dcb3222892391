package com.esri.runtime;

import com.esri.client.local.LicenseStatus;
import com.esri.core.internal.htmlpane.HtmlPaneFactory;
import com.esri.core.internal.io.handler.RequestSettings;
import com.esri.core.internal.util.HtmlPaneFactoryProvider;
import com.esri.core.internal.util.ProductInfo;
import com.esri.core.internal.util.SymbolHelperProvider;
import com.esri.core.portal.LicenseInfo;
import com.esri.core.runtime.LicenseImpl;
import com.esri.core.runtime.LicenseLevel;
import com.esri.core.runtime.LicenseResult;
import com.esri.core.symbol.SymbolHelper;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Entry point for the ArcGIS Runtime SDK for Java.
 */

public class ArcGISRuntime {
	/**
	 * The License class is responsible for setting license levels for the
	 * Runtime.
	 */
	public static class License {
		private static LicenseImpl impl = null;

		static {
			// The first use of License loads the native libraries before LicenseImpl is created.
			// Any License call, including setClientID, triggers this.
			licenseInit = true;
			loadNativeLibraries();

			impl = new LicenseImpl();
		}

		/**
		 * Gets the license level.
		 * 
		 * @return the license level
		 */
		public static LicenseLevel getLicenseLevel() {
			return impl.getLicenseLevel();
		}

		/**
		 * Sets the license.
		 * 
		 * @param licenseCode
		 *            the license code
		 * @return the license result
		 */
		public static LicenseResult setLicense(String licenseCode) {
			// Any result other than VALID marks the status INVALID, which makes initialize skip
			// loading native libraries.
			LicenseResult result = impl.setLicense(licenseCode);
			if (result == LicenseResult.VALID)
				licenseStatus = LicenseStatus.VALID;
			else
				licenseStatus = LicenseStatus.INVALID;
			return result;
		}

		/**
		 * Sets the license for the given library codes.
		 * 
		 * @param licenseCode
		 *            the license code
		 * @param libraryCodes
		 *            the library codes
		 * @return the license result
		 */
		public static LicenseResult setLicense(String licenseCode,
				String[] libraryCodes) {
			// Extension licenses are applied only after the base license is valid. The status
			// stays VALID only when both succeed.
			LicenseResult result = setLicense(licenseCode);
			if (result == LicenseResult.VALID)
				result = impl.setExtensionLicenses(libraryCodes);
			if (result != LicenseResult.VALID)
				licenseStatus = LicenseStatus.INVALID;
			return result;
		}

		/**
		 * Sets the license using the given license info.
		 * 
		 * @param licenseInfo
		 *            the license info
		 * @return the license result
		 */
		public static LicenseResult setLicense(LicenseInfo licenseInfo) {
			// Unlike the other overloads, this leaves licenseStatus unchanged.
			return impl.setLicenseInfo(licenseInfo);
		}

		/**
		 * Gets the expiry date on the license.
		 * 
		 * @return the expiry date on the license
		 */
		public static Date getExpiry() {
			return impl.getExpiry();
		}

		/**
		 * Resets the license.
		 */
		private static void resetLicense() {
			impl.reset();
		}

		/**
		 * Sets the client license.
		 * 
		 * @param clientID
		 *            the client ID.
		 * @return the license result.
		 */
		private static LicenseResult setClientLicense(String clientID) {
			return impl.setClientId(clientID);
		}
	}

	/**
	 * The Enum RenderEngine used for rendering (OpenGL/DirectX).
	 */
	public enum RenderEngine {

		/** The OpenGL rendering engine. */
		OpenGL("opengl"),

		/** The Direct X rendering engine. */
		DirectX("directx");

		/** The value. */
		String value;

		/**
		 * Instantiates a new render engine.
		 * 
		 * @param value
		 *            the value
		 */
		RenderEngine(String value) {
			this.value = value;
		}

		/**
		 * Gets the value.
		 * 
		 * @return the value
		 */
		public String getValue() {
			return value;
		}

		/**
		 * From string value to enum value. returns null if it can't identify
		 * the engine.
		 * 
		 * @param engine
		 *            the engine
		 * @return the render engine
		 */
		public static RenderEngine fromString(String engine) {
			// Matching is exact and case-sensitive, so the static initializer lowercases the
			// property first. Null or unrecognised input returns null.
			RenderEngine type = null;
			if ("opengl".equals(engine))
				type = OpenGL;
			else if ("directx".equals(engine))
				type = DirectX;
			return type;
		}
	};

	private enum OSType {
		Unknown, Win32, Win64, Linux32, Linux64
	}

	private enum SearchBinaryType {
		Runtime, Client
	}

	/**
	 * This explicit initializer runs before the static block at the end of the class. If it were
	 * moved below that block, it would discard the value the block caches.
	 */
	private static OSType osType = OSType.Unknown;
	private static String cachedBaseDir = null;

	private static String clientLibDir = null;
	private static String runtimeBinDir = null;

	/**
	 * Gives ARCGISRUNTIMESDKJAVA_10_2_4 and ArcGISRuntime10.2.4.
	 */
	private final static String ENV_INSTALL_VAR = "ARCGISRUNTIMESDKJAVA_"
			+ ArcGISRuntime.getAPIVersion().replace('.', '_');
	private static final String INSTALL_FOLDER_NAME = "ArcGISRuntime"
			+ ArcGISRuntime.getAPIVersion();
	private static final String PEDATA_DIR_NAME = "pedata";
	private static final String PEDATA_RELATIVE_PATH = "resources" + File.separatorChar + PEDATA_DIR_NAME;

	private static StringBuilder runtimeSearchLog;
	private static StringBuilder clientSearchLog;
	/**
	 * Each search runs once and is then cached. setInstallDirectory clears these flags to force a
	 * new search.
	 */
	private static boolean runtimeSearched = false;
	private static boolean clientSearched = false;
	private static boolean installDirResolved = false;
	private static AtomicBoolean installOK = null;
	private static String installDir = null;

	private static final String SEPARATOR = File.separator;
	/**
	 * These are appended to the install directory; on Linux this one is
	 * /ArcGISRuntime10.2.4/LocalServer64/bin. Linux and Windows use the same folder names.
	 */
	private final static String LOCAL_SERVER_64_BIN = SEPARATOR
			+ INSTALL_FOLDER_NAME + SEPARATOR + "LocalServer64" + SEPARATOR
			+ "bin";
	private final static String LOCAL_SERVER_32_BIN = SEPARATOR
			+ INSTALL_FOLDER_NAME + SEPARATOR + "LocalServer32" + SEPARATOR
			+ "bin";
	private final static String CLIENT32_DIR = SEPARATOR + INSTALL_FOLDER_NAME
			+ SEPARATOR + "Client32";
	private final static String CLIENT64_DIR = SEPARATOR + INSTALL_FOLDER_NAME
			+ SEPARATOR + "Client64";

	private final static String CLIENT_LIB_NAME = "RuntimeCoreJava";
	private final static String LOCAL_SERVER_EXE = "RuntimeLocalServer.exe";

	private static com.esri.client.local.LicenseStatus licenseStatus = LicenseStatus.NOT_VALIDATED;
	private static boolean initialized = false;
	private static boolean licenseInit = false;
	private static boolean nativeLoaded = false;

	/**
	 * Sets the rendering engine to OpenGL or DirectX.
	 * 
	 * @param engine
	 *            the engine
	 */
	public static void setRenderEngine(final RenderEngine engine) {
		// The engine may only change before initialize, and Linux accepts only OpenGL.
		if (engine == null)
			throw new RuntimeException("Render engine cannot be set to null.");

		if (!initialized) {
			if (isLinux() && (engine != RenderEngine.OpenGL)) {
				throw new RuntimeException(
						"Only OpenGL rendering is supported on Linux");
			}
			renderEngine = engine;
		} else
			throw new RuntimeException(
					"The rendering engine can only be set before the ArcGIS Runtime is initialized.");
	}

	/**
	 * Sets the name of the application. This value is optional. Set it to
	 * com.company.app for example.
	 * 
	 * @param name
	 *            the name of the application.
	 */
	public static void setApplicationName(final String name) {
		if (!initialized) {
			applicationName = name;
		} else
			throw new RuntimeException(
					"The application name can only be set before the runtime is initialized.");

	}

	/**
	 * Returns the application name. Set by calling setApplicationName before
	 * calling ArcGISRuntime.initialize().
	 * 
	 * @return the application name.
	 */
	public static String getApplicationName() {
		return applicationName;
	}

	/**
	 * Returns the rendering engine.
	 * 
	 * @return the engine
	 */
	public static RenderEngine getRenderEngine() {
		return renderEngine;
	}

	/**
	 * A float representing the Java version of the host JVM.
	 * 
	 * @return the java version.
	 */
	public static float getJavaVersion() {
		return javaVersion;
	}

	/**
	 * The search result is cached only after an attempt with a non-null install directory. Returns
	 * an empty string, not null, when the file is absent or canonicalization fails.
	 */
	private static synchronized String resolveClientPath(String libNameWithExt) {
		if (clientSearched == false) {
			String installDir = getInstallDirectory();
			clientSearchLog = new StringBuilder();
			if (installDir != null) {
				clientLibDir = searchBinary(installDir, libNameWithExt,
						SearchBinaryType.Client, clientSearchLog);
				clientSearched = true;
			}
		}

		String clientPath = "";
		if (clientLibDir != null) {
			File clientPathFile = new File(clientLibDir, libNameWithExt);
			if (clientPathFile.exists()) {
				try {
					clientPath = clientPathFile.getCanonicalPath();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return clientPath;
	}

	private static String getClientLibDir() {
		if (clientLibDir == null)
			getClientLibPath(CLIENT_LIB_NAME);

		return clientLibDir;
	}

	/**
	 * Gets the full path of the given runtime binary, or null if it is not
	 * found. The runtime binary directory is searched only once.
	 */
	public static synchronized String getRuntimeBinaryPath(String runtimePath) {
		// Unlike the client search, this is marked done even when installDir is null.
		if (runtimeSearched == false) {
			String installDir = getInstallDirectory();
			runtimeSearchLog = new StringBuilder();
			runtimeBinDir = searchBinary(installDir, runtimePath,
					SearchBinaryType.Runtime, runtimeSearchLog);
			runtimeSearched = true;
		}

		String runtimeFile = null;
		if (runtimeBinDir != null) {
			File runtimeLibPath = new File(runtimeBinDir, runtimePath);
			if (runtimeLibPath.exists()) {
				try {
					runtimeFile = runtimeLibPath.getCanonicalPath();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return runtimeFile;
	}

	/**
	 * Gets the runtime binary dir.
	 * 
	 * @return the runtime binary dir, or null if not found
	 */
	public static String getRuntimeBinariesDir() {
		if (runtimeBinDir == null)
			getRuntimeBinaryPath(LOCAL_SERVER_EXE);

		return runtimeBinDir;
	}

	/**
	 * Helper method for finding runtime core library.
	 * 
	 * @param coreLibName
	 * @return the library path, or an empty string if not found
	 */
	public static String getClientLibPath(String coreLibName) {
		return resolveClientPath(toPlatformLibName(coreLibName));
	}

	private static String getRuntimeBinaryPathFor(String name) {
		return getRuntimeBinaryPath(toPlatformLibName(name));
	}

	public static synchronized void initialize() {
		if (!initialized) {
			RequestSettings.setUserAgent(ProductInfo.USER_AGENT_PREFIX + "/" + System.getProperty("os.name") + " "
					+ System.getProperty("os.version") + "/"
					+ System.getProperty("java.vendor") + " "
					+ System.getProperty("java.version") + " "
					+ System.getProperty("os.arch"));
			RequestSettings.setApplicationName(applicationName);

			String version = System.getProperty("java.version");

			// LITERAL is used because "." in a regular expression matches any character.
			// "1.8.0_241" gives 1 + 0.1 * 8 = 1.8, "11.0.2" gives 11.0, and "17" gives 17.
			String[] v = Pattern.compile(".", Pattern.LITERAL).split(version);
			javaVersion = Integer.parseInt(v[0]);
			if (v.length > 1) {
				javaVersion += 0.1 * Integer.parseInt(v[1]);
			}

			System.out.println("Java version : " + version + " ("
					+ System.getProperty("java.vendor") + ")" + " "
					+ System.getProperty("os.arch"));

			System.out.println("Rendering engine : " + getRenderEngine());

			initialized = true;
		}
		// Runs on every call, even after initialization. A failure to load, such as a missing
		// installation, propagates to the caller.
		if (licenseStatus != LicenseStatus.INVALID) {
			loadNativeLibraries();
		}

		if (initialized) {
			SymbolHelperProvider.setSymbolHelper(new SymbolHelper());

			HtmlPaneFactoryProvider.setFactory(new HtmlPaneFactory());
		}
	}

	/**
	 * Get the paths we tried to look for runtime binaries.
	 * 
	 * @return the searched paths
	 */
	public static String getRuntimeBinaryLocationsSearched() {
		// runtimeSearchLog is null until getRuntimeBinaryPath has searched once.
		return runtimeSearchLog == null ? "" : runtimeSearchLog.toString();
	}

	/**
	 * Get the paths we tried to look for client lib.
	 * 
	 * @return the searched paths
	 */
	public static String getClientBinaryLocationsSearched() {
		return clientSearchLog == null ? "" : clientSearchLog.toString();
	}

	/**
	 * Looks in the base directory first, then in the directory named by ENV_INSTALL_VAR. The
	 * chosen directory must contain INSTALL_FOLDER_NAME, and installDir is its parent. The
	 * exception is thrown only on the first failed resolution; later calls return null.
	 */
	public static String getInstallDirectory() {
		if (!installDirResolved) {
			StringBuilder searchPathLog = new StringBuilder();
			String baseDir = getBaseDirectory();

			// search installed dir (INSTALL_FOLDER_NAME) in user.dir
			if (baseDir != null
					&& new File(baseDir, INSTALL_FOLDER_NAME).isDirectory()) {
				installDir = new File(baseDir).getAbsolutePath();
			} else {
				searchPathLog.append(baseDir);
				// search installed dir (INSTALL_FOLDER_NAME) in environment
				// var. (ENV_INSTALL_VAR)
				baseDir = java.lang.System.getenv(ENV_INSTALL_VAR);
				if (baseDir != null
						&& new File(baseDir, INSTALL_FOLDER_NAME).isDirectory()) {
					installDir = new File(baseDir).getAbsolutePath();
				} else {
					searchPathLog.append('\n');
					if (baseDir != null) {
						searchPathLog.append(baseDir);
					} else {
						searchPathLog.append("Failed to read environment variable "
								+ ENV_INSTALL_VAR);
					}
				}
			}

			installOK = new AtomicBoolean((installDir != null));
			installDirResolved = true;

			if (!installOK.get())
				throw new RuntimeException(
						"Unable to find runtime installation. Searched following places:\n"
								+ searchPathLog.toString());
		}

		return installDir;
	}

	/**
	 * Users can call this method to override the default installation
	 * directory.
	 * 
	 * @param directory
	 */
	public synchronized static void setInstallDirectory(String directory) {
		// There is no existence check here; later searches run under this directory.
		installDir = directory;
		// Cleared so that isInstallOK evaluates again for the new directory.
		installOK = null;
		installDirResolved = true;
		clientSearched = false; // force re-search
		runtimeSearched = false;
	}

	/**
	 * Returns true only if we were able to find runtime binaries.
	 * 
	 * @return true if found OK, false otherwise.
	 */
	public static boolean isInstallOK() {
		if (installOK == null) {
			installOK = new AtomicBoolean(!getClientLibPath(CLIENT_LIB_NAME).isEmpty());
		}
		return installOK.get();
	}

	/**
	 * Returns true only once a licence code has been accepted (the status that License.setLicense
	 * keeps).
	 */
	public static boolean isLicensed() {
		return licenseStatus == LicenseStatus.VALID;
	}

	/**
	 * Sets the client id.
	 * 
	 * @param clientID
	 *            the client id.
	 * @return the license result.
	 */
	public static LicenseResult setClientID(String clientID) {
		licenseInit = true;
		return ArcGISRuntime.License.setClientLicense(clientID);
	}

	/**
	 * Gets the temp directory.
	 *
	 * @return the temp directory.
	 */
	public static String getTempDirectory() {
		return tempDirectory;
	}

	/**
	 * Sets the temp directory.
	 *
	 * @param tempDirectory
	 *            the temp directory.
	 */
	public static void setTempDirectory(String tempDirectory) {
		// Ignored once the local server has left NOT_INITIALIZED.
		if (com.esri.client.local.LocalServer.getInstance()
				.getStatus() == com.esri.client.local.LocalServerStatus.NOT_INITIALIZED) {
			ArcGISRuntime.tempDirectory = tempDirectory;
		}
	}

	/**
	 * Gets the application data directory.
	 *
	 * @return the application data directory.
	 */
	public static String getAppDataDirectory() {
		return appDataDirectory;
	}

	/**
	 * Sets the application data directory.
	 *
	 * @param appDataDirectory
	 *            the application data directory
	 */
	public static void setAppDataDirectory(String appDataDirectory) {
		if (com.esri.client.local.LocalServer.getInstance()
				.getStatus() == com.esri.client.local.LocalServerStatus.NOT_INITIALIZED) {
			ArcGISRuntime.appDataDirectory = appDataDirectory;
		}
	}

	/**
	 * Sets the dpi.
	 * 
	 * @param dpi
	 *            the dpi
	 */
	public static void setDPI(int dpi) {
		// Zero and negative values are ignored, keeping the previous DPI.
		if (dpi > 0) {
			ArcGISRuntime.dpi = dpi;
		}
	}

	/**
	 * Gets the dpi.
	 * 
	 * @return the dpi
	 */
	public static int getDPI() {
		return dpi;
	}

	protected static byte[] getLocalServerHandshakeToken() {
		byte[] token = null;
		String state = nativeGetLocalServerHandshakeToken();
		if (state != null) {
			// getBytes uses the platform default charset.
			token = state.getBytes();
		}
		return token;
	}

	/**
	 * For example, runtimecore_java becomes libruntimecore_java.so on Linux and
	 * runtimecore_java.dll otherwise.
	 */
	private static String toPlatformLibName(String libName) {
		String platformLibName = libName;
		if (isLinux()) {
			platformLibName = "lib" + libName + ".so";
		} else { // Windows
			platformLibName = platformLibName + ".dll";
		}
		return platformLibName;
	}

	private static String getBaseDirectory() {
		if (cachedBaseDir == null) {
			String path = null;
			path = System.getProperty("user.dir");
			// When user.dir contains ".jar", its parent directory is used as the base.
			if (path.contains(".jar")) {
				path = new File(path).getParent();
			}
			cachedBaseDir = path;
		}
		return cachedBaseDir;
	}

	private static OSType getOSType() {
		if (osType == OSType.Unknown) {
			if (isLinux()) {
				osType = is64BitArch() ? OSType.Linux64 : OSType.Linux32;
			} else {
				osType = is64BitArch() ? OSType.Win64 : OSType.Win32;
			}
		}
		return osType;
	}

	/**
	 * getOSType never returns Unknown. A 64-bit system tries the 64-bit directory first and falls
	 * back to 32-bit; a 32-bit system never looks at 64-bit. Every directory tried is written to
	 * searchLog.
	 */
	private static String searchBinary(String installDir, String binaryPath,
			SearchBinaryType binaryType, StringBuilder searchLog) {
		String binDir = null;
		String osArchBinDir;
		OSType osType = getOSType();
		switch (osType) {
		case Linux64:
			// search linux 64 bin directory.
			osArchBinDir = installDir + getBinaryDirName(OSType.Linux64, binaryType);
			if (checkBinaryDir(osArchBinDir, binaryPath, searchLog)) {
				binDir = osArchBinDir;
			} else {
				// search linux 32 bin directory.
				osArchBinDir = installDir + getBinaryDirName(OSType.Linux32, binaryType);
				if (checkBinaryDir(osArchBinDir, binaryPath, searchLog)) {
					binDir = osArchBinDir;
				}
			}
			break;
		case Linux32:
			// search linux32 bin directory
			osArchBinDir = installDir + getBinaryDirName(OSType.Linux32, binaryType);
			if (checkBinaryDir(osArchBinDir, binaryPath, searchLog)) {
				binDir = osArchBinDir;
			}
			break;
		case Win64:
			// check windows 64 bin directory.
			osArchBinDir = installDir + getBinaryDirName(OSType.Win64, binaryType);
			if (checkBinaryDir(osArchBinDir, binaryPath, searchLog)) {
				binDir = osArchBinDir;
			} else {
				// check windows 32 bin directory.
				osArchBinDir = installDir + getBinaryDirName(OSType.Win32, binaryType);
				if (checkBinaryDir(osArchBinDir, binaryPath, searchLog)) {
					binDir = osArchBinDir;
				}
			}
			break;
		case Win32:
			osArchBinDir = installDir + getBinaryDirName(OSType.Win32, binaryType);
			if (checkBinaryDir(osArchBinDir, binaryPath, searchLog)) {
				binDir = osArchBinDir;
			}
			break;
		case Unknown:
			break;
		}
		return binDir;
	}

	private static String getBinaryDirName(OSType osType,
			SearchBinaryType binaryType) {
		switch (osType) {
		case Linux32:
			switch (binaryType) {
			case Runtime:
				return LOCAL_SERVER_32_BIN;
			case Client:
				return CLIENT32_DIR;
			default:
				break;
			}
			break;
		case Linux64:
			switch (binaryType) {
			case Runtime:
				return LOCAL_SERVER_64_BIN;
			case Client:
				return CLIENT64_DIR;
			default:
				break;
			}
			break;
		case Win32:
			switch (binaryType) {
			case Runtime:
				return LOCAL_SERVER_32_BIN;
			case Client:
				return CLIENT32_DIR;
			default:
				break;
			}
			break;
		case Win64:
			switch (binaryType) {
			case Runtime:
				return LOCAL_SERVER_64_BIN;
			case Client:
				return CLIENT64_DIR;
			default:
				break;
			}
		default:
			break;
		}
		return null;
	}

	public static boolean isLinux() {
		if (linuxCheck == null) {
			String os = System.getProperty("os.name");
			linuxCheck = new AtomicBoolean(os.toLowerCase().contains("linux"));
		}
		return linuxCheck.get();
	}

	/**
	 * Like osType, this must stay above the static block, or its initializer would clear the
	 * cached value.
	 */
	private static AtomicBoolean linuxCheck = null;

	public static String getAPIVersion() {
		return "10.2.4";
	}

	private static AtomicBoolean is64Bit = null;

	private static boolean is64BitArch() {
		if (is64Bit == null) {
			String arch = System.getProperty("os.arch");
			// Matches values such as amd64 and x86_64.
			is64Bit = new AtomicBoolean(arch.contains("64"));
		}
		return is64Bit.get();
	}

	private static boolean checkBinaryDir(String binDir,
			String relativeFilePath, StringBuilder searchLog) {
		// Each directory is logged before its existence is checked, so the log also lists
		// directories that are missing.
		if (searchLog != null)
			searchLog.append(binDir).append("\n");
		if (new File(binDir).isDirectory()) {
			String path = findFile(binDir, relativeFilePath);
			File file = path != null ? new File(path) : null;

			if (file != null && file.exists())
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	private static String findFile(String dir, String relativePath) {

		String fullPath = null;
		File file = new File(dir, relativePath);
		if (file.exists()) {
			fullPath = file.getAbsolutePath();
		}
		return fullPath;
	}

	/**
	 * Search for the pedata directory and pass it to the native library if
	 * found.
	 * 
	 * @param baseDir
	 *            the runtime install folder
	 */
	private static void setPEDataPath(String baseDir) {
		String pedataPath = null;

		// Check runtimeBinDir
		String runtimePath = getRuntimeBinariesDir();
		if (runtimePath != null) {
			pedataPath = runtimePath + File.separatorChar + ".."
					+ File.separatorChar + PEDATA_DIR_NAME;
			File f = new File(pedataPath);
			if (!f.exists()) {
				pedataPath = null;
			}
		}

		// Check resources folder
		if (pedataPath == null) {
			pedataPath = baseDir + File.separatorChar
					+ PEDATA_RELATIVE_PATH;
			File f = new File(pedataPath);
			if (!f.exists()) {
				pedataPath = null;
			}
		}

		if (pedataPath != null) {
			nativetSetPEDataPath(pedataPath);
		}
	}
	
	/**
	 * The C and C++ runtime libraries are loaded before runtimecore_java so its dependencies are
	 * already present. runtimecore_java must be loaded before the native setters below.
	 * nativeLoaded is set last, so a failure partway leaves it false and the next call starts
	 * again.
	 */
	private static synchronized void loadNativeLibraries() {
		if (!nativeLoaded) {
			if (!isLinux()) {
				System.load(getClientLibPath("msvcr120"));
				System.load(getClientLibPath("msvcp120"));
			} else {
				System.load(getClientLibPath("c++"));
			}
			System.load(getClientLibPath("runtimecore_java"));
			String absPath = new File(getInstallDirectory(),
					INSTALL_FOLDER_NAME).toString();

			nativeSetInstallPath(absPath);
			setPEDataPath(absPath);
			nativeLoaded = true;
		}
	}

	private static native void nativeSetInstallPath(String absPath);
	private static native void nativetSetPEDataPath(String pedataDir);
	private static native void nativeInitLicenses(String level,
			String[] strings);
	private static native String nativeGetLocalServerHandshakeToken();

	/**
	 * These fields are initialized in textual order before the static block below, so the block's
	 * renderEngine assignment overrides this default.
	 */
	private static RenderEngine renderEngine = RenderEngine.OpenGL;

	private static float javaVersion;

	private static String tempDirectory = null;
	private static String appDataDirectory = null;
	private static int dpi = 96;
	private static String applicationName;

	static {
		// figure the default render engine based on the os and the
		// "com.esri.runtime.renderEngine" system property.
		switch (getOSType()) {
		case Unknown:
		case Linux32:
		case Linux64:
			renderEngine = RenderEngine.OpenGL;
			break;
		case Win32:
		case Win64:
			// On Windows the com.esri.runtime.renderEngine property selects the engine, defaulting
			// to directx.
			renderEngine = RenderEngine.fromString(System.getProperty("com.esri.runtime.renderEngine", "directx").toLowerCase());
			break;
		}

		String dpiString = System.getProperty("com.esri.runtime.dpi");
		if (dpiString != null) {
			try {
				int iDpi = Integer.parseInt(dpiString.trim());
				if (iDpi > 0) {
					dpi = iDpi;
				}

			} catch (NumberFormatException nfe) {
				// Thrown from a static initializer, this surfaces as ExceptionInInitializerError
				// on the first use of the class.
				throw new RuntimeException("DPI value is invalid.");
			}
		}
		applicationName = "";
	}
}
