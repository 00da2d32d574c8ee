/*
 * Quartz job that QuartzManager.addJob schedules once per configured task. On each firing it reads
 * the servlet, job name, target code and thread flag from the JobDetail data map. It then fills
 * batchCheckTime and singleRun, using "0" and "FALSE" when absent, and forwards a ContentMap
 * through gcl.sendRequestTo, inline or on a ProcTask thread. Every error is logged and none is
 * rethrown, so Quartz never receives a JobExecutionException from it.
 */
package com.solvetec.gcl.timetask.quartz;

import com.solvetec.gcl.GCLServlet;
import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.platform.logback.LogCvt;
import com.solvetec.platform.pubfunc.Tools;

import java.util.HashMap;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class QuartzAutoJob implements Job{

	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try{
			// These keys are the ones QuartzManager.addJob writes.
			GCLServlet gcl = (GCLServlet)context.getJobDetail().getJobDataMap().getWrappedMap().get("GCLSERVLET");
			String autoName = (String)context.getJobDetail().getJobDataMap().getWrappedMap().get("autoName");
			String to = (String)context.getJobDetail().getJobDataMap().getWrappedMap().get("to");
			Boolean isThread = (Boolean)context.getJobDetail().getJobDataMap().getWrappedMap().get("isThread");

			// 参数
			HashMap<String,Object> hm = new HashMap<String,Object>();
			String value = (String)context.getJobDetail().getJobDataMap().getWrappedMap().get("batchCheckTime");
			if(null != value){
				hm.put("batchCheckTime", value);
			}else{
				hm.put("batchCheckTime", "0");
			}
			value = (String)context.getJobDetail().getJobDataMap().getWrappedMap().get("singleRun");
			if(null != value){
				hm.put("singleRun", value);
			}else{
				hm.put("singleRun", "FALSE");
			}
			
			String pk=String.valueOf(Tools.getOnlyPK())+"-"+to;						
			// This renames a Quartz pool thread, so the name stays until that thread's next job
			// renames it.
			Thread.currentThread().setName(pk);
			
			LogCvt.info("批执行：[" + autoName + "]") ;
			ContentMap content = new ContentMap(hm);
			content.set("autoName", autoName);
			//补个config
			content.set("config", context.getJobDetail().getJobDataMap().getWrappedMap().get("config"));						
			// When false, the request runs on the Quartz worker and holds that pool thread until
			// it returns.
			if (isThread)
			{
				(new ProcTask(gcl, to, content, pk)).start();
			}
			else
			{
				try
				{
					gcl.sendRequestTo(to, content);
				}catch (Throwable e)
				{
					LogCvt.error("QuartzTaskServlet this SendRequestTo 异常", e);
				}	
			}
		}catch(Throwable e){
			LogCvt.error("QuartzTaskServlet all SendRequestTo 异常", e);
		}
	}

	/**
	 * Separate thread for isThread jobs, so the Quartz worker is freed at once.
	 */
	class ProcTask extends Thread
	{
		GCLServlet gcl;
		String to;
		Content content;
		String pk;
		
		public ProcTask(GCLServlet gcl, String to, Content content,String pk)
		{
			this.gcl = gcl;
			this.to = to;
			this.content = content;
			this.pk = pk;
		}
		
		public void run()
		{
			try
			{
				Thread.currentThread().setName(pk);
				gcl.sendRequestTo(to, content);
			}
			catch (Throwable e)
			{
				LogCvt.error("QuartzTaskServlet Thread SendRequestTo 消息发送异常", e);
			}
		}
	}
}
