package com.esri.core.analysis;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A raster function, known to the engine by an id from a counter (0 once disposed).
 */
public class Function {

	private static final AtomicLong lastId = new AtomicLong();

	private long id = lastId.incrementAndGet();

	public long getId() {
		return id;
	}

	public void dispose() {
		id = 0;
	}
}
