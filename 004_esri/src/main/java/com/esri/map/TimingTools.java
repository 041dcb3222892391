/*
 * Collects timing samples in static state that every caller shares. startTiming switches recording
 * on and sets a cap, recordTiming appends the milliseconds since the previous recorded call, and
 * GetTiming returns a copy. stopTiming neither clears the list nor resets the timestamps, so a
 * later session continues from the earlier samples.
 */
package com.esri.map;

import java.util.ArrayList;
import java.util.List;

public final class TimingTools {

	public static class TimingInfo {
		public double getDelta() {
			return delta;
		}

		public String getName() {
			return name;
		}

		public int getId() {
			return id;
		}

		String name;

		double delta;

		int id;

		public TimingInfo(String name, double delta, int id) {
			this.name = name;
			this.delta = delta;
			this.id = id;
		}

		@Override
		public String toString() {
			return delta + " " + name + " " + id;
		}
	}

	private static boolean enabled = false;
	private static int maxCount;

	public static void startTiming(int _maxCount) {
		enabled = true;
		maxCount = _maxCount;
	}

	public static void stopTiming() {
		enabled = false;

	}

	private static List<TimingTools.TimingInfo> timings = new ArrayList<TimingInfo>();

	private static long lastNanoTime=0;
	private static long startNanoTime=0;

	public static void recordTiming(String name, int id) {

		if (!enabled) {
			return;
		}
		// Calls are dropped once maxCount samples exist. Because nothing clears the list, a later
		// cap at or below the current size records nothing.
		if (timings.size()>=maxCount)
		{
			return;
		}
		
		long time=System.nanoTime();
		// The first recorded call sets both timestamps, so its delta is 0. A call 2,500,000 ns
		// later then records 2.5.
		if (startNanoTime ==0) {
			startNanoTime = time;
			lastNanoTime = time;
		}
		
		// elapsed milliseconds since the previous recorded timing
		double delta = ((double) (time - lastNanoTime)) / 1000000.0;

		TimingInfo ti = new TimingInfo(name, delta, id);
		timings.add(ti);
		System.out.println(ti);
		
		lastNanoTime = time;
	}

	/**
	 * Returns a new list each time, so callers cannot change the internal samples.
	 */
	public static List<TimingTools.TimingInfo> GetTiming() {
		if (timings!=null)return new ArrayList<TimingTools.TimingInfo>(timings);

			return new ArrayList<TimingTools.TimingInfo>();
		
	}
}
