package com.esri.core.internal.util;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.CallbackListener;

/**
 * The UI toolkit's side of the tasks: wraps a callback in a task listener that reports on the
 * toolkit's thread.
 */
public interface UIFactory {

	TaskListener<?> getListener(CallbackListener<?> callback);
}
