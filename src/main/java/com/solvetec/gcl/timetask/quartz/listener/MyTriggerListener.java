/*
 * A Quartz trigger listener that logs each misfired trigger as an error. It keeps the base class's
 * other behaviour, which vetoes no job.
 */
package com.solvetec.gcl.timetask.quartz.listener;

import com.solvetec.platform.logback.LogCvt;

import org.quartz.Trigger;
import org.quartz.listeners.TriggerListenerSupport;

/**
 * 全局触发器监听器, 不否决任何任务
 */
public class MyTriggerListener extends TriggerListenerSupport {

	public String getName() {
		return "MyTriggerListener";
	}

	public void triggerMisfired(Trigger trigger) {
		LogCvt.error(trigger.getName() + " is misfired");
	}
}
