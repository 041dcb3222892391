/*
 * Holds three shared executors that any caller can submit work to: two fixed pools of POOL_SIZE
 * threads each, and one executor that runs tasks one at a time in order.
 */
package com.esri.core.internal.action;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Read only when the pools are built at class load, so changing it afterwards leaves the pool
     * sizes as they were.
     */
    static short POOL_SIZE = 5;

    public static ExecutorService pool = Executors
            .newFixedThreadPool(POOL_SIZE);

    public static ExecutorService service = Executors
            .newFixedThreadPool(POOL_SIZE);
    
    public static ExecutorService single = Executors
            .newSingleThreadExecutor();
}
