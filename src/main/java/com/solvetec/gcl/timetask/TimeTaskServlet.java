/*
 * Checks every task once a second and runs each one whose "time" regex matches the current
 * timestamp. InitThread creates the AutoTask and the Timer that fires it. On each tick, AutoTask
 * reads the task list, builds "yyyy-MM-dd HH:mm:ss" plus a space and CalendarUtil.getCurWeek(),
 * and tests every task's pattern against that whole string. On a match it sends a ContentMap to
 * service code "to", either inline on the timer thread or in a new ProcTask thread. procStop
 * cancels the timer.
 */
package com.solvetec.gcl.timetask;

import com.solvetec.gcl.GCLServlet;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.platform.Config;
import com.solvetec.platform.logback.LogCvt;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.utils.CalendarUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Node;

/*要实现定时的任务有两种办法，一种是设定定时时间，如12:21:00，一种是设定固定时间间隔的任务，如每两小时
 * 这里实现了以一周为一个时间循环的每天固定时间定义的任务，
 * 也就是说，在这个任务服务类中，只给出了一个时间标志粒度的定义，
 * 它不管任务时间到没到，每中一秒就判断一次，也就是一个时间粒度
 * 只要有这个时间设定的任务，就到这里循环
 */
public class TimeTaskServlet extends GCLServlet
{

	/**
	 * Stays null until InitThread runs; procStop does nothing while it is null.
	 */
	Timer timer = null;
	
	public void procInit()
	{
		String task  = this.getConfig().gets("tasks");
		
		if(task == null){
			LogCvt.info("no tasks set");
		}else{
			 new InitThread(this.getConfig()).start();		     
		}
	   
	}
	
	class InitThread extends Thread
    {
		Config config;
		public InitThread(Config config){
			this.config = config;
		}
		
        public void run()
        {
			 AutoTask autoTask = new AutoTask(this.config);		            
             timer = new Timer();

             // Fixed-rate on one thread: a tick that overruns is followed by the ticks it held
             // back, and each tick matches the second it was scheduled for, so no second is passed over.
             timer.scheduleAtFixedRate(autoTask, new Date(), 1000);//从当前时间开始，每隔1秒执行一次
        }
    }
	
	class AutoTask extends TimerTask{
		Config config;
		public AutoTask(Config config){
			this.config = config;
		}
		public void run(){
			try{
				// The task list is read and split on every tick, not cached.
				String task = this.config.gets("tasks");
				String[] tasks = task.split(",");					
				// The time comes from scheduledExecutionTime, so a late tick still formats the
				// second it was due; e.g. pattern ".* 12:21:00 .*" matches once a day at 12:21:00.
				String curDate = CalendarUtil.formatDateByFormat(new Date(scheduledExecutionTime()), "yyyy-MM-dd HH:mm:ss") + " " + CalendarUtil.getCurWeek();					
				for(int i=0;i<tasks.length;i++){
					/***取出当前时间，依次与配置文件中的时间匹配*/
					try{
						String temptask = tasks[i];
						String autoName = this.config.getnode(temptask).selectSingleNode("autoName").getText();
						String time = this.config.getnode(temptask).selectSingleNode("time").getText();
						String to = this.config.getnode(temptask).selectSingleNode("to").getText();
						boolean isThread = Boolean.parseBoolean(this.config.getnode(temptask).selectSingleNode("isThread").getText());

						HashMap<String,Object> hm = new HashMap<String,Object>();
						Node node = this.config.getnode(temptask).selectSingleNode("batchCheckTime");
						if(null != node){
							hm.put("batchCheckTime", node.getText());
						}else{
							// Defaults "0" and "FALSE" match those QuartzAutoJob uses, so both
							// schedulers pass the same keys.
							hm.put("batchCheckTime", "0");
						}
						node = this.config.getnode(temptask).selectSingleNode("singleRun");
						if(null != node){
							hm.put("singleRun", node.getText());
						}else{
							hm.put("singleRun", "FALSE");
						}
						
                		// An invalid regex throws here and only this task is skipped; matches()
                		// needs the whole string, so the pattern must cover the date, time and
                		// weekday parts.
                		Pattern p = Pattern.compile(time);
                		Matcher m=p.matcher(curDate);
                		if (m.matches())
                		{
    						ContentMap content = new ContentMap(hm);
    						content.set("autoName", autoName);
    						//补个config
    						content.set("config", this.config);
    						// The unique id plus the target code gives each run a distinct thread
    						// name for the logs.
    						String pk=String.valueOf(Tools.getOnlyPK())+"-"+to;						
    						// This renames the Timer's own thread, so the name carries over to
    						// later ticks.
    						Thread.currentThread().setName(pk);
    						
    						LogCvt.info("批执行：[" + autoName + "]") ;
    						// An inline call blocks the timer thread until sendRequestTo returns.
    						if (isThread)
    						{
    							(new ProcTask(to, content, pk)).start();
    						}
    						else
    						{
								try
								{
									sendRequestTo(to, content);
								}catch (Exception e)
								{
									LogCvt.error("TimeTaskServlet SendRequestTo 初始化异常"+e.getMessage(), e);
								}	
    						}
                		}
					}catch (Throwable ex)
					{
						LogCvt.error(ex.getMessage(),ex);
					}
				}
			}catch(Throwable e){
				LogCvt.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * One thread per run when isThread is true, named with the run's pk; it catches everything so
	 * a failing request only logs.
	 */
	class ProcTask extends Thread
	{
		String to;
		Content content;
		String pk;
		
		public ProcTask(String to, Content content,String pk)
		{
			this.to = to;
			this.content = content;
			this.pk = pk;
		}
		
		public void run()
		{
			try
			{
				Thread.currentThread().setName(pk);
				sendRequestTo(to, content);
			}
			catch (Throwable e)
			{
				LogCvt.error("TimeTaskServlet _ProcTask SendRequestTo 消息发送异常", e);
			}
		}
	}
	

	
	public void procRequest(Request req, Response rsp)
			throws ServiceException
	{
	}
	
    public static void main(String[] args)
    {
    }
	
    public void procStop()
    {
    	// cancel stops future ticks; a tick already running and any started ProcTask threads carry
    	// on.
    	if(timer != null){
    		LogCvt.info("自动跑批业务销毁...");
			timer.cancel();
			timer = null;
    	}
    }
}
