package com.esri.core.internal.tasks;

import com.esri.core.internal.action.TaskExecutor;

import java.util.concurrent.ExecutorService;

/**
 * The shared task pools under the names that callers use: tasks run on TaskExecutor.pool, the
 * service and helper requests that tasks wait for run on TaskExecutor.service.
 */
public class TaskExecutors {

	public static final ExecutorService executor = TaskExecutor.pool;
	public static final ExecutorService taskExecutor = executor;
	public static final ExecutorService poolExecutor = executor;
	public static final ExecutorService threadPool = executor;
	public static final ExecutorService queryExecutor = executor;
	public static final ExecutorService DEFAULT_EXECUTOR = executor;
	public static final ExecutorService EXECUTOR = executor;

	public static final ExecutorService serviceExecutor = TaskExecutor.service;
	public static final ExecutorService utilityExecutor = serviceExecutor;
	public static final ExecutorService imageExecutor = serviceExecutor;
	public static final ExecutorService layerInfoExecutor = serviceExecutor;
	public static final ExecutorService BACKGROUND = serviceExecutor;
}
