/*
 * Reads a comma-separated task list from config and, on a background thread, registers each task
 * as a cron-scheduled Quartz job through QuartzManager, then starts the scheduler. Each task's
 * config node supplies the job name, cron expression, target code "to" and thread flag, plus
 * optional batchCheckTime and singleRun values. These travel in the job data map to QuartzAutoJob,
 * which runs each firing. procRequest does nothing, and procStop shuts the shared scheduler down.
 */
package com.solvetec.gcl.timetask;

import com.solvetec.gcl.GCLServlet;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.gcl.timetask.quartz.QuartzAutoJob;
import com.solvetec.gcl.timetask.quartz.QuartzManager;
import com.solvetec.platform.Config;
import com.solvetec.platform.logback.LogCvt;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Node;

/**
 * 这种自动跑批处理是一个计划表，
 */
public class QuartzTaskServlet extends GCLServlet
{
	/**
	 * Config key whose value names a TaskJobListener class, handed to QuartzManager.getInstance.
	 */
	private static final String JOBCATCHCLASSTAG = "jobCatchClass";
	
	public void procInit()
	{
		String task = getConfig().gets("tasks");

		if(task == null){
			LogCvt.info("no tasks set");
		}else{
			// Registration runs off the init thread, so procInit returns before any job is
			// scheduled.
			new InitThread(getConfig(), this).start();
		}
	}
	
	class InitThread extends Thread
    {
		Config config;
		GCLServlet gcl;
		public InitThread(Config config, GCLServlet gcl){
			this.config = config;
			this.gcl = gcl;
		}
		
		public void run(){
			try{
				String task = config.gets("tasks");
				// No trimming: "a, b" looks up the second node as " b".
				String[] tasks = task.split(",");
				
				String jobCatchClass = config.gets(JOBCATCHCLASSTAG);
				
				// The listener class only takes effect if this call is the first to build the
				// manager.
				QuartzManager quartzManager = QuartzManager.getInstance(jobCatchClass);
				
				for(int i=0;i<tasks.length;i++){
					try{
						String temptask = tasks[i];
						// A missing child node throws here, and the per-task catch below skips
						// only that task.
						String autoName = config.getnode(temptask).selectSingleNode("autoName").getText();
						String time = config.getnode(temptask).selectSingleNode("time").getText();
						String to = config.getnode(temptask).selectSingleNode("to").getText();
						Boolean isThread = Boolean.parseBoolean(config.getnode(temptask).selectSingleNode("isThread").getText());
						Map<String,Object> map = new HashMap<String,Object>();
						Node node = config.getnode(temptask).selectSingleNode("batchCheckTime");
						if(null != node){
							map.put("batchCheckTime", node.getText());
						}
						node = config.getnode(temptask).selectSingleNode("singleRun");
						if(null != node){
							map.put("singleRun", node.getText());
						}
						
						// The whole Config goes into the job data, and QuartzAutoJob copies it
						// into the request content as "config".
						map.put("config", config);
						
						quartzManager.addJob(autoName,to,isThread,QuartzAutoJob.class,time,gcl,map);
						
					}catch(Throwable e){
						LogCvt.error("QuartzTaskServlet "+tasks[i]+"初始化异常", e);
					}
				}
				
				// Jobs are added before the scheduler starts; if getInstance or the split throws,
				// the outer catch is reached and nothing starts.
				quartzManager.startJobs();
			}catch(Throwable e){
				LogCvt.error("QuartzTaskServlet 初始化异常" , e);
			}
		}
    }

	public void procRequest(Request req, Response rsp)
			throws ServiceException
	{
	}
	
	public void procStop()
    {
        try
        {
            LogCvt.info("自动跑批业务销毁...");
            
            // If no manager exists yet, this builds one with default settings; shutdownJobs only
            // acts on a started scheduler.
            QuartzManager.getInstance().shutdownJobs();
        }
        catch (Exception e)
        {
        	LogCvt.error(e.getMessage(), e);
        }
    }

}
