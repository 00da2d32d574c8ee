/*
 * Logs a job's failure after it runs: when the job ended with an exception, its name, message and
 * stack trace go to the error log, and successful runs log nothing.
 */
package com.solvetec.gcl.timetask.quartz.listener;

import com.solvetec.gcl.timetask.quartz.TaskJobListener;
import com.solvetec.platform.logback.LogCvt;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class MyJobListener extends TaskJobListener {
	
	public String getName() {
		return "MyJobListener";
	}

	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
		if(jobException != null){
			LogCvt.error(context.getJobDetail().getName()+ "is Exception :" + jobException.getMessage(), jobException);
		}
	}
}
