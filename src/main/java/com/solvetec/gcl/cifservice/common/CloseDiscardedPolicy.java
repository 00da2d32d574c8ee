package com.solvetec.gcl.cifservice.common;

import edu.emory.mathcs.backport.java.util.concurrent.RejectedExecutionHandler;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;

import java.io.Closeable;
import java.io.IOException;

/**
 * Like ThreadPoolExecutor.DiscardOldestPolicy it drops the oldest queued task to make room, and it
 * closes that task when it is Closeable, so a queued connection's socket is not left open.
 */
public class CloseDiscardedPolicy implements RejectedExecutionHandler {
	public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
		if (!e.isShutdown()) {
			Object oldest = e.getQueue().poll();
			if (oldest instanceof Closeable) {
				try {
					((Closeable) oldest).close();
				} catch (IOException ie) {
					// the connection is unusable either way
				}
			}
			e.execute(r);
		}
	}
}
