/*
 * Base for the global job listener QuartzManager registers: subclasses supply getName and
 * jobWasExecuted, while the before-run and veto callbacks do nothing.
 */
package com.solvetec.gcl.timetask.quartz;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;

/**
 * <p>
 * 批量任务监听抽象类
 * </p>
 */
public abstract class TaskJobListener implements JobListener{
	

	public abstract String getName() ;

	@Override
	public void jobToBeExecuted(JobExecutionContext context) {
		
	}

	@Override
	public void jobExecutionVetoed(JobExecutionContext context) {
		
	}

	@Override
	public abstract void jobWasExecuted(JobExecutionContext context,JobExecutionException jobException);

}
