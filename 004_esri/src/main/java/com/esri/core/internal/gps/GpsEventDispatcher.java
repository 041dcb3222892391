package com.esri.core.internal.gps;

import com.esri.core.gps.GPSEventListener;

import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;

/**
 * Runs on the watcher's event thread: takes the queued events in order and hands each to every
 * listener. After a STOPPED status it wakes the watcher's stop, which waits on the stop lock.
 */
final class GpsEventDispatcher implements Runnable {

	private final LinkedList<GPSEventListener> listeners;
	private final BlockingQueue<GpsEventFactory> eventQueue;
	private final Object stopLock;

	GpsEventDispatcher(LinkedList<GPSEventListener> listeners, BlockingQueue<GpsEventFactory> eventQueue,
			Object stopLock) {
		this.listeners = listeners;
		this.eventQueue = eventQueue;
		this.stopLock = stopLock;
	}

	@Override
	public void run() {
		while (true) {
			GpsEventFactory event;
			try {
				event = eventQueue.take();
			} catch (InterruptedException e) {
				return;
			}
			for (GPSEventListener listener : listeners)
				event.fire(listener);
			if (event.isStop()) {
				synchronized (stopLock) {
					stopLock.notifyAll();
				}
			}
		}
	}
}
