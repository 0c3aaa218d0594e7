package com.obmebex.android.jobsearch.log;

import com.obmebex.android.jobsearch.IndeedLogger;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Singleton pattern.
 * Use "getInstance" to get the single instance.
 */
public class RpcLogger {
    private static final RpcLogger instance = new RpcLogger();
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    private RpcLogger() {
    }

    public static RpcLogger getInstance() {
        return instance;
    }

    /**
     * Sends an RPC log message by creating a task, and submitting that task to the executor.
     *
     * @param message The RPC log message to send.
     * @return A Future representing pending completion of the task.  The future's get() command
     * will return the response code as a {@link java.lang.Integer}.
     */
    public Future<Integer> send(RpcLogMessage message) {
        return submit(new RpcLoggerTask(message));
    }

    /**
     * Sends an RPC log message, waiting up to the specified timeout for it to complete before giving
     * up.  This method will not throw even in the event of an interrupt on the executing thread.
     * You can track failed RPC log attempts via the debug and warn-level logs, since this method
     * logs the exceptions that may occur behind the Future.
     *
     * @param message   The RPC log message to send.
     * @param timeoutMs The maximum time to wait before giving up on this log message.
     * @return The response code if the log call was successful, and null otherwise.
     */
    public Integer bestEffortSend(RpcLogMessage message, long timeoutMs) {
        try {
            return send(message).get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // this one isn't as much of a problem
            IndeedLogger.debug("RpcLogger", "bestEffortSend timed out", e);
        } catch (CancellationException e) {
            IndeedLogger.warn("RpcLogger", "bestEffortSend failed due to task cancellation", e);
        } catch (InterruptedException e) {
            IndeedLogger.warn("RpcLogger", "bestEffortSend interrupted", e);
        } catch (ExecutionException e) {
            IndeedLogger.warn("RpcLogger",
                    "bestEffortSend failed because the async task threw an exception", e);
        }
        return null;
    }

    /**
     * @see {@link #bestEffortSend(RpcLogMessage, long)}
     */
    public Integer bestEffortSend(RpcLogMessage message) {
        return bestEffortSend(message, 100);
    }

    public Future<Integer> submit(RpcLoggerTask task) {
        return executor.submit(task);
    }
}
