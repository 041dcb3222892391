/*
 * Wraps one native GPS driver behind a singleton and turns what it reports into events for
 * registered listeners. An open* method creates the driver and moves status from NOT_CONNECTED to
 * STOPPED. start launches a dispatcher thread the first time, calls the native start, and blocks
 * until the next setStatus call clears the started flag. Status changes and the updateLocation and
 * updateSentence callbacks put event factories on a blocking queue that GpsEventDispatcher drains
 * on its own thread; the listener list, that queue and stopLock are shared with it. stop waits on
 * stopLock; dispose stops, clears listeners, releases the driver and returns to NOT_CONNECTED.
 */
package com.esri.core.internal.gps;

import com.esri.core.gps.GPSEventListener;
import com.esri.core.gps.GPSException;
import com.esri.core.gps.GPSStatus;
import com.esri.core.gps.GPSUncheckedException;
import com.esri.core.gps.IGPSWatcher;
import com.esri.runtime.ArcGISRuntime;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class GPSWatcher implements IGPSWatcher {

	/**
	 * Static initializers run in textual order, so the runtime is initialized before the singleton
	 * below is built and before any native method can be reached.
	 */
	static
	{
		ArcGISRuntime.initialize();
	}

	/**
	 * Guarded by statusLock and NOT_CONNECTED until an open* method succeeds.
	 */
	private GPSStatus status = GPSStatus.NOT_CONNECTED;
	private Object statusLock = new Object();
	private Object startLock = new Object();
	/**
	 * True only between the native start call and the next setStatus; start waits on startLock
	 * while it holds.
	 */
	private boolean started;
	/**
	 * The same list is read by the dispatcher thread, which is why addListener refuses additions
	 * while the status is RUNNING, TIMEOUT or PARSE_FAILURE.
	 */
	protected LinkedList<GPSEventListener> listeners = new LinkedList<GPSEventListener>();

	private BlockingQueue<GpsEventFactory> eventQueue = new LinkedBlockingQueue<GpsEventFactory>();
	private GpsEventDispatcher eventDispatcher;
	private Thread eventThread;
	/**
	 * Shared with the dispatcher; stop waits on it after queuing the STOPPED status.
	 */
	private Object stopLock = null;

	/**
	 * -1 means the interval has not been read from the driver yet; getTimeout fetches it lazily.
	 */
	private int timeout = -1;
	/**
	 * 1 * 60 * 1000 = 60000 ms, so stop waits at most one minute.
	 */
	private long timeoutMillis = 1 * 60 * 1000; // Maximum wait for queued
												// events when stopping

	private static final GPSWatcher instance = new GPSWatcher();
	private static final String MULTIPLE_WATCHERS_MESSAGE = "There can only be 1 GPS Watcher at a time. Dispose the watcher no longer required."; //$NON-NLS-1$
	private static final String NOT_CONNECTED_MESSAGE = "GPS watcher is not connected."; //$NON-NLS-1$

	public static GPSWatcher getInstance() {
		return instance;
	}

	protected native void  createFileGPSDriver(String filePath, int msecBetweenYields, boolean repeat) throws GPSException;
	protected native String createCOMGPSDriver() throws GPSException;
	protected native void  createCOMGPSDriver(String portName, int baudRate, int dataBits, int parity, int stopBits) throws GPSException;
	public static native String scanGpsPorts();
	protected native void startGps() throws GPSException;
	protected native void stopGps() throws GPSException;
	protected native void setTimeoutInterval(int timeout) throws GPSException;
	protected native int getTimeoutInterval();
	protected native void releaseDriver();

	/**
	 * Field initializers run before this body, so the listener list and queue already exist when
	 * they are handed to the dispatcher.
	 */
	private GPSWatcher() {
		stopLock = new Object();
		eventDispatcher = new GpsEventDispatcher(listeners, eventQueue,
				stopLock);
	}

	/**
	 * Adds an initial listener on top of the private setup; the singleton itself uses the private
	 * constructor.
	 */
	protected GPSWatcher(GPSEventListener gpsEventListener) {
		this();
		this.listeners.add(gpsEventListener);
	}

	@Override
	public synchronized void start() throws GPSException {
		// Reset first so that when the checks below decide not to start, the wait loop is skipped
		// and start returns at once.
		this.started = false;

		synchronized (this.statusLock) {
			if (status == GPSStatus.NOT_CONNECTED) {
				throw new GPSUncheckedException(NOT_CONNECTED_MESSAGE);
			}

			// RUNNING, TIMEOUT and PARSE_FAILURE count as already active, so start then does
			// nothing.
			if (!(status == GPSStatus.RUNNING || status == GPSStatus.TIMEOUT || status == GPSStatus.PARSE_FAILURE)) {
				// Start an event dispatcher thread
				if (this.eventThread == null) {
					this.eventThread = new Thread(this.eventDispatcher);
					this.eventThread.start();
				}

				startGps();
				this.started = true;
			}
		}

		// The wait happens after statusLock is released, because setStatus needs statusLock before
		// it can clear started and notify startLock.
		try {
			synchronized (this.startLock) {
				// Looping guards against spurious wakeups; any status change, not only RUNNING,
				// ends the wait.
				while (this.started) {
					this.startLock.wait();
				}
			}
		} catch (InterruptedException e) {
			// The interruption becomes a checked GPSException that keeps the original stack trace.
			GPSException exception = new GPSException(e.getLocalizedMessage());
			exception.setStackTrace(e.getStackTrace());
			throw exception;
		}
	}

	@Override
	public synchronized void stop() throws GPSException {
		synchronized (this.statusLock) {
			// Stopping from any other state is a no-op.
			if (status == GPSStatus.RUNNING || status == GPSStatus.TIMEOUT || status == GPSStatus.PARSE_FAILURE) {

				stopGps();

				try {
					synchronized (this.stopLock) {
						// The STOPPED event is queued before the wait, and wait releases stopLock
						// so another thread holding the same lock can notify; otherwise it returns
						// after timeoutMillis.
						this.setStatus(GPSStatus.STOPPED);

						// Wait for any queued messages with longish wait. If it
						// exceeds this then something is wrong.
						this.stopLock.wait(this.timeoutMillis);
					}
				} catch (InterruptedException e) {
					GPSException exception = new GPSException(
							e.getLocalizedMessage());
					exception.setStackTrace(e.getStackTrace());
					throw exception;
				}
			}
		}
	}

	@Override
	public synchronized void dispose() {
		synchronized (this.statusLock) {
			try {
				// stop takes this and statusLock again; Java monitors are reentrant, so this does
				// not deadlock.
				this.stop();
				this.listeners.clear();
				this.releaseDriver();
				this.setStatus(GPSStatus.NOT_CONNECTED);
			} catch (Exception e) {
				throw new GPSUncheckedException(e.getLocalizedMessage());
			}
		}
	}

	@Override
	public void addListener(GPSEventListener gpsEventListener)
			throws GPSException {
		synchronized (this.statusLock) {
			if (status == GPSStatus.RUNNING || status == GPSStatus.TIMEOUT || status == GPSStatus.PARSE_FAILURE) {
				throw new GPSException(
						"Cannot add a listener while the watcher is running.");
			}

			this.listeners.add(gpsEventListener);
		}
	}

	@Override
	public void setTimeout(int timeout) throws GPSException {
		// Zero and negative values are rejected before the connection is checked.
		if (timeout < 1) {
			throw new GPSException("Timeout should be more than 0."); //$NON-NLS-1$
		}

		synchronized (this.statusLock) {
			if (status == GPSStatus.NOT_CONNECTED) {
				throw new GPSUncheckedException("GPS is not connected."); //$NON-NLS-1$
			}

			// The cached value changes only if the native call does not throw.
			setTimeoutInterval(timeout);
			this.timeout = timeout;
		}
	}

	@Override
	public int getTimeout() {
		synchronized (this.statusLock) {
			// After the first successful read the cached value is returned without asking the
			// driver again until setTimeout replaces it.
			if (timeout < 0) {
				if (status == GPSStatus.NOT_CONNECTED) {
					throw new GPSUncheckedException("GPS is not connected."); //$NON-NLS-1$
				}
				
				this.timeout = getTimeoutInterval();
			}
		}
		
		return this.timeout;
	}

	@Override
	public GPSStatus getStatus() {
		synchronized (this.statusLock) {
			return this.status;
		}
	}

	public void openFileDriver(String filePath, int msecBetweenYields, boolean repeat) {
		synchronized (this.statusLock) {
			// Each open* method requires NOT_CONNECTED, so a second open without dispose fails.
			if (this.status != GPSStatus.NOT_CONNECTED) {
				throw new GPSUncheckedException(MULTIPLE_WATCHERS_MESSAGE);
			}

			// Validation exceptions thrown inside this try are caught below, which sets status
			// back to NOT_CONNECTED and rethrows with the same message.
			try {
				if (new File(filePath).exists() == false) {
					throw new GPSUncheckedException("File [" + filePath + "] does not exist."); //$NON-NLS-1$ //$NON-NLS-2$
				}

				// Only negative rates are rejected; 0 passes.
				if (msecBetweenYields < 0) {
					throw new GPSUncheckedException("Specified playback rate ["
							+ msecBetweenYields + "] " //$NON-NLS-1$ //$NON-NLS-2$
							+ "is invalid. It should be more than 0."); //$NON-NLS-1$
				}

				createFileGPSDriver(filePath, msecBetweenYields, repeat);
				this.setStatus(GPSStatus.STOPPED);
			} catch (Exception e) {
				this.setStatus(GPSStatus.NOT_CONNECTED);
				throw new GPSUncheckedException(e.getLocalizedMessage());
			}
		}
	}

	public String openDefaultComDriver() {
		synchronized (this.statusLock) {
			if (this.status != GPSStatus.NOT_CONNECTED) {
				throw new GPSUncheckedException(MULTIPLE_WATCHERS_MESSAGE);
			}

			try {
				// Returns the port name the native driver picked.
				String defaultPortname = createCOMGPSDriver();
				this.setStatus(GPSStatus.STOPPED);
				return defaultPortname;
			} catch (Exception e) {
				this.setStatus(GPSStatus.NOT_CONNECTED);
				throw new GPSUncheckedException(e.getLocalizedMessage());
			}
		}
	}

	public void openComDriver(String portName, int baudRate, int dataBits,
			int parity, int stopBits) {
		synchronized (this.statusLock) {
			if (this.status != GPSStatus.NOT_CONNECTED) {
				throw new GPSUncheckedException(MULTIPLE_WATCHERS_MESSAGE);
			}

			try {
				createCOMGPSDriver(portName, baudRate, dataBits, parity,
						stopBits);
				this.setStatus(GPSStatus.STOPPED);
			} catch (Exception e) {
				this.setStatus(GPSStatus.NOT_CONNECTED);
				throw new GPSUncheckedException(e.getLocalizedMessage());
			}
		}
	}

	protected void setStatus(GPSStatus newStatus) {
		synchronized (this.statusLock) {
			this.status = newStatus;

			// This is just so that "start" can be synchronous
			if (this.started) {
				synchronized (this.startLock) {
					this.started = false;
					this.startLock.notify();
				}
			}
		}

		// The queue is created without a capacity bound, so put does not wait for space; if
		// interrupted, the event is dropped after printing the trace.
		try {
			this.eventQueue.put(GpsEventFactory.createStatusEvent(this.status.getStatusCode()));
		} catch (InterruptedException e) {
			// Ignore.
			e.printStackTrace();
		}
	}

	protected void updateStatus(int statusCode) {
		// Turns the native integer code into a GPSStatus and goes through setStatus, so waiters
		// are released and an event is queued.
		this.setStatus(GPSStatus.getFromCode(statusCode));
	}

	protected void updateLocation(int updateType, String satInfo,
			String geoPosition) // Native callback
	{
		try {
			// Events enter one FIFO queue in arrival order, so the dispatcher receives status,
			// location and sentence events in the order they were reported.
			this.eventQueue.put(GpsEventFactory.createLocationEvent(updateType, satInfo,
					geoPosition));
		} catch (InterruptedException e) {
			// Ignore.
			e.printStackTrace();
		}
	}

	protected void updateSentence(String sentence) // Native callback
	{
		try {
			this.eventQueue.put(GpsEventFactory.createSentenceEvent(sentence));
		} catch (InterruptedException e) {
			// Ignore.
			e.printStackTrace();
		}

	}
}
