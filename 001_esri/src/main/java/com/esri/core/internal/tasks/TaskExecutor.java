package com.esri.core.internal.tasks;

/**
 * The shared task pools under this name (threadPool, executor): see TaskExecutors.
 */
public class TaskExecutor extends TaskExecutors {
}
