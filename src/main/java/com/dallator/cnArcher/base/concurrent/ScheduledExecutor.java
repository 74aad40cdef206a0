package com.dallator.cnArcher.base.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * <h1>ScheduledExecutor</h1>
 * Singleton for schedule threads or scheduling periodic timer tasks.
 */
public class ScheduledExecutor {

    /**
     * volatile makes sure a thread that sees a non-null instance also sees its fully built
     * executors, which the unlocked check in getInstance depends on.
     */
    private static volatile ScheduledExecutor instance;
    private final ExecutorService executorService;
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * private Constructor
     */

    private ScheduledExecutor() {

        // Threads are created as needed and reused when idle, with no upper bound, so every
        // execute call starts at once.
        executorService = Executors.newCachedThreadPool();
        // Four core threads are shared by all delayed and periodic tasks, so long-running tasks
        // here hold up the others.
        scheduledExecutorService = Executors.newScheduledThreadPool(4);
    }

    /**
     * Get the instance of Scheduled Executor.
     *
     * @return instance of ScheduledExecutor
     */

    public static ScheduledExecutor getInstance() {

        if (instance == null) {

            synchronized (ScheduledExecutor.class) {
                // Checked again under the lock so that two threads passing the first check still
                // create only one instance.
                if (instance == null)
                    instance = new ScheduledExecutor();
            }
        }

        return instance;
    }

    /**
     * inject the runnable in queue, it will start immediately
     * @param command the runnable task
     */
    public void execute(Runnable command) {

        executorService.execute( command);
    }

    /**
     * Schedule the task to run once after 'delay' seconds have passed.
     *
     * @param command is Runnable task that will run once after delay.
     * @param delay   is seconds.
     */

    public ScheduledFuture<?> scheduleAfterDelay(Runnable command, long delay) {

        // The delay is in seconds, for example 5 means about five seconds; zero or negative runs
        // as soon as a thread is free.
        return scheduleAfterDelay(command, delay, TimeUnit.SECONDS);
    }

    /**
     * Schedule the task to run once after 'delay' has passed with TimeUnit.
     *
     * @param command  is Runnable task that will run once after delay.
     * @param delay    the mentioned period
     * @param timeUnit the Time Unit.
     */

    public ScheduledFuture<?> scheduleAfterDelay(Runnable command, long delay, TimeUnit timeUnit) {

        return scheduledExecutorService.schedule(command, delay, timeUnit);
    }


    /**
     * Schedule the task to run after 'initialDelay' has passed and repeat periodically.
     *
     * @param command      is Runnable task for scheduling at fixed rate.
     * @param initialDelay is seconds.
     * @param rate         is seconds.
     */

    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long rate) {

        return scheduleAtFixedRate(command, initialDelay, rate, TimeUnit.SECONDS);
    }

    /**
     * Schedule the task to run after 'initialDelay' has passed and repeat periodically with TimeUnit.
     *
     * @param command      is Runnable task for  scheduling at fixed rate.
     * @param initialDelay initial delay
     * @param rate         is the mentioned period
     * @param timeUnit     is the mentioned TimeUnit.
     */

    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long rate, TimeUnit timeUnit) {

       // If one run throws, later runs are silently cancelled; a run that takes longer than the
       // rate delays the next one, and runs never overlap.
       return  scheduledExecutorService.scheduleAtFixedRate(command, initialDelay, rate, timeUnit);
    }

}
