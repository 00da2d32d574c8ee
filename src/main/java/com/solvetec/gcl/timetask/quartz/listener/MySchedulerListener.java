/*
 * Logs Quartz scheduler errors with their cause, and logs scheduler start and shutdown, through
 * LogCvt. Other scheduler events keep SchedulerListenerSupport's empty defaults.
 */
package com.solvetec.gcl.timetask.quartz.listener;

import com.solvetec.platform.logback.LogCvt;

import org.quartz.SchedulerException;
import org.quartz.listeners.SchedulerListenerSupport;

/**
 * 调度器监听器
 */
public class MySchedulerListener extends SchedulerListenerSupport {

	public void schedulerError(String msg, SchedulerException cause) {
		LogCvt.error("调度器异常:" + msg, cause);
	}

	public void schedulerStarted() {
		LogCvt.info("调度器已启动");
	}

	public void schedulerShutdown() {
		LogCvt.info("调度器已停止");
	}
}
