package com.esri.client.local;

import com.esri.core.runtime.LicenseLevel;
import com.esri.runtime.ArcGISRuntime;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Java wrapper of the Local Server runtime. The process is a singleton running
 * continuously for the lifetime of the application. <br>
 * 
 * The first step in utilizing the local server is to initialize the process by using one of the initialization methods:
 * <ul>
 *   <li>initialize()</li>
 *   <li>initializeAsync()</li>
 * </ul>
 * @see LocalServer#initialize()
 * @see LocalServer#initializeAsync()
 * 
 * After initialization, services are added to the server. After instantiating one of the service objects, setting
 * its properties and starting it, the endpoint of the service is available to calling clients. Service types include:
 * 
 * <ul>
 *     <li>{@link LocalMapService}</li>
 *     <li>{@link LocalGeoprocessingService}</li>
 * </ul>
 * 
 */
public final class LocalServer {

	/**
	 * Created lazily by getInstance, which is synchronized so only one instance exists.
	 */
	private static LocalServer instance = null;

	static {
		// Initializing the runtime explicitly
		ArcGISRuntime.initialize();
	}

	/**
	 * Null until the "Server listening on" line is parsed during startup. Before that the shutdown
	 * URL is null too, and a shutdown request fails silently.
	 */
	private static String serverAddress;
	private static String servicesUrl;
	private static String shutdownUrl;

	// Hard-coded runtime binary file name
	private static final String RUNTIME_BINARY_NAME = "RuntimeLocalServer.exe";

	// Hard-coded strings for Server messages
	private static final String SOCKET_EXIT_COMMAND = "socexit";
	/**
	 * Server command lines have the form "!message:<command>:<payload>".
	 */
	private static final String MESSAGE_PREFIX = "!message:";
	private static final String INVALID_LICENSE_MESSAGE = "Invalid license provided";
	private static final String INVALID_EXTENSION_LICENSE_MESSAGE = "Invalid extension license provided";
	private static final String NO_LICENSE_MESSAGE = "Message : No license provided";
	private static final String UNLICENSED_MESSAGE = "unlicensed ArcGIS Runtime";

	// Holds error encountered during initialization (port in use/invalid
	// license)
	private String initializationError = null;

	// Listeners
	private ServerMessageListener serverMessageListener;
	private ServerLifetimeListener serverLifetimeListener;

	// Status of the server
	private LocalServerStatus status;

	// Local server process
	private Process process;

	// Registered services by name
	private Map<String, LocalService> services = new HashMap<String, LocalService>();

	// Specifies whether to include server logs in the standard console out.
	private boolean verbose = true;

	// Check operating system
	private AtomicBoolean linuxFlag = null;

	// Ensures shutdown of the local server in case it wasn't properly shut down
	private Thread shutdownHook = new Thread(new ServerShutdownTask());

	/**
	 * Private; obtain the instance through getInstance.
	 */
	private LocalServer() {
		this.status = LocalServerStatus.NOT_INITIALIZED;
	}

	/**
	 * Initializes the local server runtime asynchronously.
	 */
	public void initializeAsync() {
		// The startup thread is started only when beginInitialize accepts the transition.
		if (this.beginInitialize()) {
			Thread startThread = new Thread(new ServerStartupTask());
			startThread.start();
		}
	}

	/**
	 * Initializes the local server runtime.
	 * 
	 * @return status to indicate whether the server started
	 */
	public LocalServerStatus initialize() {
		// Runs startup in the calling thread. Returns once initialization succeeds or fails, or
		// once the server output ends.
		if (this.beginInitialize()) {
			Runnable r = new ServerStartupTask();
			r.run();
		}
		return this.getStatus();
	}

	/**
	 * Starts only from a status other than INITIALIZING, INITIALIZED or INITIALIZE_FAILED, so a
	 * failed start is not retried here. The hook is added once per accepted start and removed in
	 * beginShutdown. The status check keeps the same hook from being added twice, which would
	 * throw IllegalArgumentException.
	 */
	private boolean beginInitialize() {
		boolean start = false;
		// Initialize the server runtime binary in case this wasn't already
		// done.
		if (this.status == LocalServerStatus.INITIALIZING || this.isInitialized()
						|| this.status == LocalServerStatus.INITIALIZE_FAILED) {
			this.log("Server is already running");
		} else {
			this.status = LocalServerStatus.INITIALIZING;
			// shut down local server runtime when our process exits in case it
			// wasn't done explicitly
			Runtime.getRuntime().addShutdownHook(this.shutdownHook);
			start = true;
		}
		return start;
	}

	/**
	 * Shuts down the local server runtime asynchronously.
	 */
	public void shutdownAsync() {
		if (this.beginShutdown()) {
			Thread shutdownThread = new Thread(new ServerShutdownTask());
			shutdownThread.start();
		}
	}

	/**
	 * Shuts down the local server runtime.
	 * 
	 */
	public LocalServerStatus shutdown() {
		if (this.beginShutdown()) {
			Runnable r = new ServerShutdownTask();
			r.run();
		}
		return this.getStatus();
	}

	/**
	 * Stops only an initialized server. The hook is removed so the shutdown task does not run a
	 * second time at JVM exit.
	 */
	private boolean beginShutdown() {
		boolean shutdown = false;
		if (this.status == LocalServerStatus.SHUTTING_DOWN || !this.isInitialized()) {
			this.log("Server is not running");
		} else {
			this.status = LocalServerStatus.SHUTTING_DOWN;
			Runtime.getRuntime().removeShutdownHook(this.shutdownHook);
			shutdown = true;
		}
		return shutdown;
	}

	/**
	 * Specifies if the local server has been initialized.
	 * 
	 * @return boolean
	 */
	public boolean isInitialized() {
		return this.status == LocalServerStatus.INITIALIZED;
	}

	/**
	 * @return The instance of the {@link LocalServer} object.
	 */
	public static synchronized LocalServer getInstance() {
		if (instance == null) {
			instance = new LocalServer();
		}
		return instance;
	}

	/**
	 * @return current status of the LocalServer
	 */
	public LocalServerStatus getStatus() {
		return status;
	}

	/**
	 * @return initialization error in case initialization failed
	 */
	public String getInitializationError() {
		return initializationError;
	}

	/**
	 * Unmodifiable live view of the registered services.
	 */
	public Collection<LocalService> getServices() {
		return Collections.unmodifiableCollection(services.values());
	}

	/**
	 * Registers a listener for server messages.
	 * 
	 * @param listener
	 *            event listener
	 */
	public synchronized void addServerMessageListener(ServerMessageListener listener) {
		// Synchronized so concurrent add and remove calls do not lose listeners.
		serverMessageListener = ServerEventMulticaster.add(serverMessageListener, listener);
	}

	/**
	 * Unregisters a listener for server messages.
	 * 
	 * @param listener
	 *            event listener
	 */
	public synchronized void removeServerMessageListener(ServerMessageListener listener) {
		serverMessageListener = ServerEventMulticaster.remove(serverMessageListener, listener);
	}

	public synchronized void addServerLifetimeListener(ServerLifetimeListener listener) {
		serverLifetimeListener = ServerEventMulticaster.add(serverLifetimeListener, listener);
	}

	public synchronized void removeServerLifetimeListener(ServerLifetimeListener listener) {
		serverLifetimeListener = ServerEventMulticaster.remove(serverLifetimeListener, listener);
	}

	/**
	 * @return address local server is listening on. Returns {@code null} if the
	 *         server is not running.
	 */
	String getServerAddress() {
		return serverAddress;
	}

	String getServicesUrl() {
		return servicesUrl;
	}

	/**
	 * The identity check stops the same object from being registered twice under different names.
	 * A different service with the same name replaces the earlier entry.
	 */
	void registerService(LocalService service) {
		if (!services.values().contains(service)) {
			services.put(service.getServiceName(), service);
		}
	}

	/**
	 * Appends 2, 3, ... to the key until the name is free. Example: with "a.mxd" and "a.mxd2"
	 * registered, the next service keyed "a.mxd" becomes "a.mxd3".
	 */
	void assignUniqueName(LocalService service) {
		String serviceKey = service.getServiceKey();
		String serviceName = serviceKey;
		for (int index = 2; services.containsKey(serviceName); ++index) {
			serviceName = serviceKey + index;
		}
		// Set the first name not yet in use
		service.setServiceName(serviceName);
	}

	void unregisterService(LocalService service) {
		services.remove(service.getServiceName());

	}

	// Listener notifications
	/**
	 * All server console output is streamed, as it becomes available, to the
	 * {@link ServerMessageListener#handleMessage(ServerMessageEvent)}
	 * 
	 * @param message
	 *            to fire
	 */
	protected void fireServerInfoMessageEvent(String message) {
		// Info messages are dropped when verbose is false; error messages are always delivered.
		if (!this.verbose || serverMessageListener == null) {
			return;
		}
		ServerMessageEvent serverEvent = new ServerMessageEvent(this, ServerMessageEvent.SERVERMESSAGE_INFO, message);
		this.serverMessageListener.handleMessage(serverEvent);
	}

	/**
	 * All error messages are sent to
	 * {@link ServerMessageListener#handleMessage(ServerMessageEvent)}
	 * 
	 * @param message
	 *            error message
	 */
	protected void fireServerErrorMessageEvent(String message) {
		if (serverMessageListener == null) {
			return;
		}
		ServerMessageEvent serverEvent = new ServerMessageEvent(this, ServerMessageEvent.SERVERMESSAGE_ERROR, message);
		this.serverMessageListener.handleMessage(serverEvent);
	}

	/**
	 * The initialization event is fired by the LocalServer when the server is
	 * ready to process requests and when startup failed.
	 */
	protected void fireServerInitializedEvent() {
		if (this.serverLifetimeListener != null) {
			ServerLifetimeEvent serverLifetimeEvent = new ServerLifetimeEvent(this, ServerLifetimeEvent.SERVERLIFETIME_INITIALIZED);
			this.serverLifetimeListener.serverLifetimeInitialized(serverLifetimeEvent);
		}
	}

	/**
	 * The shutdown event is fired by the LocalServer when the server has
	 * shut down.
	 */
	protected void fireServerShutdownEvent() {
		if (this.serverLifetimeListener != null) {
			ServerLifetimeEvent serverLifetimeEvent = new ServerLifetimeEvent(this, ServerLifetimeEvent.SERVERLIFETIME_SHUTDOWN);
			this.serverLifetimeListener.serverLifetimeShutdown(serverLifetimeEvent);
		}
	}

	/**
	 * Logging is sent to Java console if verbose is set to true
	 * 
	 * @param message
	 *            to print
	 */
	private void log(String message) {
		if (this.verbose) {
			System.out.println(message);
		}
	}

	/**
	 * Logs a sequence of text messages.
	 * 
	 * @param messages
	 *            text to print
	 */
	private void logAll(List<String> messages) {
		for (String message : messages) {
			this.log(message);
		}
	}

	/**
	 * Assumes the line starts with the prefix and has a second colon after the command. The split
	 * limit of 2 keeps any further colons, such as those in JSON, inside the payload. Only the
	 * socket exit command is acted on; other commands are ignored.
	 */
	private void handleMessage(String message) {
		message = message.substring(MESSAGE_PREFIX.length());
		String[] parts = message.split(":", 2);
		String command = parts[0];
		message = parts[1];
		if (command.equals(SOCKET_EXIT_COMMAND)) {
			this.handleExitMessage(message);
		}
	}

	/**
	 * Handles a service exit message from the server by stopping the named
	 * service with the reported error.
	 * 
	 * @param message
	 *            specific service message
	 */
	private void handleExitMessage(String message) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			// The payload is a JSON object with "name" and "error". Unknown names are ignored and
			// parse errors are printed.
			HashMap<String, Object> serviceInfo = mapper.readValue(message, HashMap.class);
			LocalService service = services.get(serviceInfo.get("name"));
			if (service != null) {
				service.finishStop(serviceInfo.get("error").toString());
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Distinguish between Windows and Linux OS, don't expect more than two
	 * options.
	 **/
	protected boolean isLinux() {
		// Computed once and cached. Any OS name without "linux" is treated as Windows.
		if (this.linuxFlag == null) {
			String osName = java.lang.System.getProperty("os.name");
			this.log("OS Name: " + osName);
			this.linuxFlag = new AtomicBoolean(osName.toLowerCase().contains("linux"));
		}
		return this.linuxFlag.get();
	}

	/**
	 * Server startup runnable brings up server process.
	 */
	class ServerStartupTask implements Runnable {
		/**
		 * Handles stdOut in a separate thread. Checking for mislaunched servers
		 * (invalid license) and printing Server output.
		 */
		class OutputReaderTask implements Runnable {
			BufferedReader reader;

			public OutputReaderTask(BufferedReader reader) {
				this.reader = reader;

			}

			@Override
			public void run() {

				// Continues draining output after startup so the server is not blocked, and passes
				// every line through handleOutputLine. The reader is closed when the stream ends.
				try {
					String line = reader.readLine();
					while (line != null) {
						ServerStartupTask.this.handleOutputLine(line);
						line = reader.readLine();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Starts the local server process and reads its console output until
		 * initialization succeeds or fails.
		 */
		@Override
		public void run() {
			log("Starting server");
			String runtimeBinariesDir = ArcGISRuntime.getRuntimeBinariesDir();

			// Without a runtime binaries directory the start fails at once with INITIALIZE_FAILED.
			if (runtimeBinariesDir != null) {
				String processId = this.getProcessId();
				String binaryPath = ArcGISRuntime.getRuntimeBinaryPath(RUNTIME_BINARY_NAME);
				List<String> command = new ArrayList<String>();
				// On Linux the launcher is started, after setting its executable bit if it exists
				// without one. On other systems the executable path is wrapped in quotes.
				if (isLinux()) {
					File xr4Binary = new File(runtimeBinariesDir + "/runtimeLauncher");
					if (xr4Binary.exists() && !xr4Binary.canExecute()) {
						xr4Binary.setExecutable(true);
					}
					command.add(runtimeBinariesDir + "/runtimeLauncher");
				} else {
					command.add("\"" + binaryPath + "\"");
				}
				// Passes this JVM's process id, which the handshake thread below also uses.
				command.add("appPid=" + processId);
				if (isLinux()) {
					command.add("onLinux");
				}
				// Directory to write app state information
				String appStateDirPath = ArcGISRuntime.getAppDataDirectory();
				if (appStateDirPath != null && appStateDirPath.trim().length() > 0) {
					String appStateDir = resolvePath(appStateDirPath.trim());
					// Uses ArcGISRuntime.isLinux, not the cached isLinux above. Example:
					// "/tmp/state" becomes "Z:/tmp/state"; relative paths are first resolved
					// against user.dir.
					if (ArcGISRuntime.isLinux()) {
						// prefix absolute paths with the Z: drive
						if (appStateDir.startsWith("/") || appStateDir.startsWith("\\"))
							appStateDir = "Z:" + appStateDir;
					}
					command.add("AppStateDir=" + appStateDir);
				}
				// Runtime location for map caches and such
				String runtimeTempDataPath = ArcGISRuntime.getTempDirectory();
				if (runtimeTempDataPath != null && runtimeTempDataPath.trim().length() > 0) {
					String runtimeDataDir = resolvePath(runtimeTempDataPath.trim());
					command.add("DataDir=" + runtimeDataDir);
				}
				ProcessBuilder builder = new ProcessBuilder();
				// The trailing separator affects only the working directory set below.
				if (!runtimeBinariesDir.endsWith(File.separator))
					runtimeBinariesDir += File.separator;
				builder.command(command);
				builder.directory(new File(runtimeBinariesDir));
				// Merges stderr into stdout, so license and port errors arrive on the single
				// stream read below.
				builder.redirectErrorStream(true);

				logAll(builder.command());
				log(builder.directory().toString());

				BufferedReader reader = null;
				try {
					// The dialog is modal, so startup waits here until it is dismissed.
					LicenseLevel license = ArcGISRuntime.License.getLicenseLevel();
					if (license == LicenseLevel.DEVELOPER) {
						JOptionPane
										.showMessageDialog(
														null,
														"This application is running using a developer license. This license is valid for development and testing only.",
														"ArcGIS Runtime", JOptionPane.WARNING_MESSAGE);
					}
					process = builder.start();

					// Launch handshake with local server parent
					LocalServerHandshakeThread handshakeThread = new LocalServerHandshakeThread(process,
									Integer.valueOf(processId));
					handshakeThread.start();
					reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					// Reads on this thread only until the status becomes INITIALIZED or
					// INITIALIZE_FAILED, then hands the reader to a background thread. If the
					// output ends first, the status stays INITIALIZING.
					String line = reader.readLine();
					while (line != null) {
						this.handleOutputLine(line);
						// Remaining console output is handled in a separate
						// thread to avoid blocking of local server

						if (getStatus() == LocalServerStatus.INITIALIZED
										|| getStatus() == LocalServerStatus.INITIALIZE_FAILED) {
							Thread outputThread = new Thread(new OutputReaderTask(reader));
							outputThread.start();
							break;
						}
						line = reader.readLine();
					}
				} catch (IOException e) {
					status = LocalServerStatus.INITIALIZE_FAILED;
					e.printStackTrace();
				}

			} else {
				status = LocalServerStatus.INITIALIZE_FAILED;
				log("Failed to find local server runtime in the following location(s):\n"
								+ ArcGISRuntime.getRuntimeBinaryLocationsSearched());
			}
		}

		private void handleOutputLine(String line) {
			if (line.contains("Message : Server listening on :")) {
				// Retrieve server address from console output
				// "...listening on ... 00: {address}"
				serverAddress = line.split(": ")[2];
				shutdownUrl = serverAddress + "/admin/shutdown?f=json";
				servicesUrl = serverAddress + "/services";
				this.finishInitialize(null);
			} else if (line.contains("ERROR: transport error 202: bind failed: Address already in use")) {
				this.finishInitialize("Server Error Port issue: " + line);
			} else if (line.contains("Message: Server startup failed: ")) {
				this.finishInitialize("LocalServer startup failed: " + line);
			} else if (line.contains(MESSAGE_PREFIX)) {
				LocalServer.this.handleMessage(line);
			} else if (line.contains(INVALID_LICENSE_MESSAGE) || line.contains(NO_LICENSE_MESSAGE)
							|| line.contains(INVALID_EXTENSION_LICENSE_MESSAGE) || line.contains(UNLICENSED_MESSAGE)) {
				this.finishInitialize("LocalServer startup failed: " + line);
			}
			// Lines with "INFO pion" or "ERROR pion" are kept off the console but still reach
			// listeners.
			if (!line.contains("INFO pion") && !line.contains("ERROR pion")) {
				log(line);
			}
			// Fire all console messages to handlers that may decide to filter
			// some
			instance.fireServerInfoMessageEvent(line);
		}

		/**
		 * A null or empty message means success. This is also reached from the output reader
		 * thread, so a later failure line can still change the status after startup.
		 */
		private void finishInitialize(String errorMessage) {
			if (errorMessage != null && errorMessage.length() > 0) {
				status = LocalServerStatus.INITIALIZE_FAILED;
				initializationError = errorMessage;
			} else {
				status = LocalServerStatus.INITIALIZED;
			}
			fireServerInitializedEvent();
		}

		/**
		 * The runtime bean name is typically "pid@host", and the part before "@" is used. Example:
		 * "4242@box" gives "4242".
		 */
		private String getProcessId() {
			return ManagementFactory.getRuntimeMXBean().getName().split("@")[0].toString();
		}
	}

	/**
	 * Server shutdown runnable sends a HTTP message through to gracefully shut down the LocalServer.
	 */
	class ServerShutdownTask implements Runnable {
		@Override
		public void run() {
			LocalServer.this.log("Stopping server");
			// Any failure of the shutdown request is ignored, including a null URL before startup
			// finished, and the process wait below still runs. Opening and closing the input
			// stream completes the request.
			try {
				URL url = new URL(shutdownUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.connect();

				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				rd.close();
			} catch (Exception ignored) {
			}

			// The exit code stays 0 when no process was started. waitFor has no timeout, so this
			// blocks until the server exits.
			int exitCode = 0;
			try {
				if (process != null) {
					exitCode = process.waitFor();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Registered services are dropped and the status is reset, so the server can be
			// initialized again.
			services.clear();
			String message = "Local server exited, code: " + exitCode;
			System.out.println(message);
			LocalServer.this.fireServerInfoMessageEvent(message);
			LocalServer.this.status = LocalServerStatus.NOT_INITIALIZED;
			LocalServer.this.fireServerShutdownEvent();
		}
	};
	private static String fileSeparator = System.getProperty("file.separator");

	/**
	 * On Linux, paths containing ":/" or a backslash followed by ":" count as full. Elsewhere a
	 * leading slash or backslash does, and otherwise File.isAbsolute decides. Relative paths are
	 * joined to user.dir: "data" with user.dir "/home/app" gives "/home/app/data".
	 */
	private String resolvePath(String path) {
		boolean isFullPath = false;
		if (ArcGISRuntime.isLinux()) {
			isFullPath = path.contains(":/") || path.contains("\\:");
		} else {
			isFullPath = path.startsWith("\\") || path.startsWith("/");
		}
		if (!isFullPath)
			isFullPath = new File(path).isAbsolute();
		if (isFullPath) {
			return path;
		} else {
			String startPath = System.getProperty("user.dir");
			return startPath + fileSeparator + path;
		}
	}
}
