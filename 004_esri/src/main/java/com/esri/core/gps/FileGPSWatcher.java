package com.esri.core.gps;

import com.esri.core.internal.gps.GPSWatcher;

/**
 * Class to read GPS data played back from a file and process it
 */
public final class FileGPSWatcher implements IGPSWatcher {
	
	/** File name with full path to simulate GPS */
	private String filePath;
	/** Playback rate of the file */
	private int playbackRate;
	/** Loop Playback flag, if set to true, the file keeps repeating */
	private boolean loopPlayback;
	/** Watcher to monitor the location data */
	private static GPSWatcher gpsWatcher = GPSWatcher.getInstance();
	
	/**
	 * Constructor to get GPS info from file
	 * 
	 * @param filePath File name with full path to simulate GPS
	 * @param playbackRate
	 *            Playback rate of the file
	 * @param loopPlayback
	 *            Loop Playback flag to repeat the file if set to true
	 */
	public FileGPSWatcher(String filePath, int playbackRate,
			boolean loopPlayback) {
		this.filePath = filePath;
		this.playbackRate = playbackRate;
		this.loopPlayback = loopPlayback;
		// The file driver is opened during construction, so building an instance already
		// configures the static watcher.
		startWatcher();
	}
	
	/**
	 * Constructor to get GPS info from file
	 * 
	 * @param filePath File name with full path to simulate GPS
	 * @param playbackRate
	 *            Playback rate of the file
	 * @param loopPlayback
	 *            Loop Playback flag to repeat the file if set to true
	 */
	public FileGPSWatcher(String filePath, int playbackRate,
			boolean loopPlayback, GPSEventListener gpsEventListener) {
		this.filePath = filePath;
		this.playbackRate = playbackRate;
		this.loopPlayback = loopPlayback;
		// A failed listener registration is rethrown as GPSUncheckedException, and the file driver
		// is not opened.
		try {
			gpsWatcher.addListener(gpsEventListener);
		} catch (GPSException e) {
			throw new GPSUncheckedException(e.getLocalizedMessage());
		}
		startWatcher();

	}

	public String getFilePath() {
		return filePath;
	}
	
	/**
	 * Return the Playback Rate of the file
	 */
	public int getPlaybackRate() {
		return playbackRate;
	}
	
	/**
	 * Return if the Loop Playback file is set to repeat
	 */
	public boolean isLoopPlayback() {
		return loopPlayback;
	}

	@Override
	public String toString() {
		return "FileGPSWatcher [File=" + filePath + ", Playback Rate="
				+ playbackRate + ", Loop Playback=" + loopPlayback + "]";
	}
	
	/**
	 * Initialize the GPS
	 */
	private void startWatcher() {
		// gpsWatcher is static, so every FileGPSWatcher sends its file, rate and loop flag to the
		// same watcher.
		gpsWatcher.openFileDriver(filePath, playbackRate, loopPlayback);
	}

	@Override
	public void addListener(GPSEventListener gpsEventListener) throws GPSException {
		gpsWatcher.addListener(gpsEventListener);
	}

	@Override
	public GPSStatus getStatus() {
		return gpsWatcher.getStatus();
	}

	@Override
	public void start() throws GPSException {
		gpsWatcher.start();
	}

	@Override
	public void stop() throws GPSException {
		gpsWatcher.stop();
	}

	@Override
	public void setTimeout(int miliseconds) throws GPSException {
		gpsWatcher.setTimeout(miliseconds);
	}

	@Override
	public int getTimeout() {
		return gpsWatcher.getTimeout();
	}

	@Override
	public void dispose() {
		// This disposes the static watcher shared by every instance of this class, not just this
		// one.
		gpsWatcher.dispose();		
	}

}
