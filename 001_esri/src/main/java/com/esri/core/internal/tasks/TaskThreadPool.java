package com.esri.core.internal.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Task pools of one map: tasks and the service requests they wait for, shut down with the map.
 */
public class TaskThreadPool {

	public final ExecutorService poolExecutor = Executors.newFixedThreadPool(5);
	public final ExecutorService serviceExecutor = Executors.newFixedThreadPool(5);
	public final ExecutorService executor = poolExecutor;

	public void shutdown() {
		poolExecutor.shutdownNow();
		serviceExecutor.shutdownNow();
	}
}
