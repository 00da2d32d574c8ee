package com.solvetec.gcl.timetask.quartz;

import com.solvetec.gcl.GCLServlet;
import com.solvetec.gcl.timetask.quartz.listener.MyJobListener;
import com.solvetec.gcl.timetask.quartz.listener.MySchedulerListener;
import com.solvetec.gcl.timetask.quartz.listener.MyTriggerListener;

import java.util.Map;
import java.util.Properties;

import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

public class QuartzManager {
	//调度器名
    private static final String SCHEDULER_NAME = "GCL_SCHEDULER";
    //任务组名
    private static final String JOB_GROUP_NAME = "GCL_JOBGROUP";
    //触发器分组名称
    private static final String TRIGGER_GROUP_NAME = "GCL_TRIGGERGROUP";
    
    //单例模式，创建一个类的唯一对象
	private static QuartzManager instance = null;
    private StdSchedulerFactory gSchedulerFactory = null;
    private Scheduler sched = null;
    
    /**
     * 初始化调度器及监听器
     */
    private void init(String jobCatchClassStr,Properties pro) throws Exception {    	
		gSchedulerFactory = new StdSchedulerFactory();
		// With no properties given, the pool has 10 threads. At most 10 jobs run at once, and a
		// job not in thread mode holds a pool thread for its whole request.
		gSchedulerFactory.initialize(pro==null?getDefaultProperties():pro);
		//定义调度器
		sched = gSchedulerFactory.getScheduler(); 
		//增加调度器监听器
		sched.addSchedulerListener(new MySchedulerListener());
		
		TaskJobListener jobCatchClass = null;
		// A named class must extend TaskJobListener and have a public no-argument constructor.
		// Otherwise init throws.
		if(jobCatchClassStr==null||"".equals(jobCatchClassStr)){
			jobCatchClass= new MyJobListener();
		}else{
			jobCatchClass = (TaskJobListener)Class.forName(jobCatchClassStr).newInstance();
		}
		
		 //增加全局任务监听器
		sched.addGlobalJobListener(jobCatchClass);
		
		//增加触发器监听器
		sched.addGlobalTriggerListener(new MyTriggerListener());
	}
    
    /**
     * 默认配置
     */
    private Properties getDefaultProperties(){
    	  Properties pro = new Properties();
		pro.put("org.quartz.scheduler.instanceName", SCHEDULER_NAME);
		pro.put("org.quartz.scheduler.instanceId", "AUTO_SERVICE1");

		pro.put("org.quartz.threadPool.class",
				"org.quartz.simpl.SimpleThreadPool");
		pro.put("org.quartz.threadPool.threadCount", "10");
		pro.put("org.quartz.threadPool.threadPriority", "5");
		
		return pro;
    }
    
    private QuartzManager() {    	
	}
	//单例模式，创建一个类的唯一对象
	public static QuartzManager getInstance()throws Exception {
		return getInstance(null,null);
	}	
	public static QuartzManager getInstance(String jobCatchClass)throws Exception {
		 return getInstance(jobCatchClass,null);
	}
	/**
	 * Arguments count only on the first call whose init succeeds. instance is set after init, so if
	 * init throws, the next call runs init again.
	 */
	public synchronized static QuartzManager getInstance(String jobCatchClass,Properties pro)throws Exception {
		if(instance == null){
			QuartzManager q = new QuartzManager();
			q.init(jobCatchClass,pro);
			instance = q;
		}		
		return instance;
	}
	//实现调度器的功能，只需获得调度器即可
	public Scheduler getSched() {
		return sched;
	}

    /**
     * 
     * @param jobName 任务名称
     * @param to  业务码
     * @param isThread 否开自行新线程运行
     * @param jobClass 任务实现类 暂时为 QuartzAutoJob.class
     * @param time 运行时间配置
     * @param gcl 委托到GCL类运行
     * @param map 附加任务参数
     * @throws Exception
     */
    public void addJob(String jobName,String to,Boolean isThread,Class<?> jobClass, String time,GCLServlet gcl,Map<String,Object> map) throws Exception {
    	//任务
    	JobDetail jobDetail = new JobDetail(jobName, JOB_GROUP_NAME, jobClass);

    	JobDataMap jobMap=new JobDataMap();
    	// Fixed keys go in after putAll, so they override map entries with the same names.
    	jobMap.putAll(map);
    	jobMap.put("autoName", jobName);
    	jobMap.put("to", to);
    	jobMap.put("isThread", isThread);
    	// The servlet is kept by reference. The default in-memory job store does not serialize it.
    	jobMap.put("GCLSERVLET", gcl);
    	jobDetail.setJobDataMap(jobMap);
    	// The trigger is named after the job. Both removeJob(String) and modifyJobTime rely on
    	// this.
    	CronTrigger trigger = new CronTrigger(jobName, TRIGGER_GROUP_NAME);
        // Quartz cron starts with a seconds field, e.g. "0 0 2 * * ?" fires daily at 02:00:00. An
        // invalid expression throws ParseException. A duplicate jobName fails at scheduleJob.
        trigger.setCronExpression(time);//时间表达式
        sched.scheduleJob(jobDetail, trigger);
    }

    /** 
     * 修改某一个job的时间 
     * @param jobName 任务名称
     * @param time：新的运行的时间 
     * @param to 业务码
     * @param isThread 否开自行新线程运行
     * @param gcl 委托到GCL类运行
     * @param map 附加任务参数
     * 立刻启动时间可以为： 
     * 0 * * * * ? 每分钟 
     * 0/1 * * * * ? 每秒钟 
     */
    public void modifyJobTime(String jobName, String time,String to,Boolean isThread,GCLServlet gcl,Map<String,Object> map)
            throws Exception {
        CronTrigger trigger = (CronTrigger) sched.getTrigger(jobName, TRIGGER_GROUP_NAME);
        if (trigger == null) {
            return;
        }
        String oldTime = trigger.getCronExpression();
        // The comparison ignores case. With an unchanged expression, new to, isThread or map
        // values are not applied.
        if (!oldTime.equalsIgnoreCase(time)) {
            JobDetail jobDetail = sched.getJobDetail(jobName, JOB_GROUP_NAME);
            Class<?> objJobClass = jobDetail.getJobClass();
            // The job is removed before it is added again. If addJob throws, the job stays
            // removed.
            this.removeJob(jobName);
            addJob(jobName,to,isThread,objJobClass,time,gcl,map);
        }

    }

	//停止触发器
    public void removeJob(String jobName) throws SchedulerException {
		sched.pauseTrigger(jobName, TRIGGER_GROUP_NAME);//停止触发器
		sched.unscheduleJob(jobName, TRIGGER_GROUP_NAME);//移除触发器
		sched.deleteJob(jobName, JOB_GROUP_NAME);//删除任务
	}
    
    //完全停止触发器
    public void removeJob(String jobName, String jobGroupName,String triggerName, String triggerGroupName) throws SchedulerException {
		sched.pauseTrigger(triggerName, triggerGroupName);// 停止触发器
		sched.unscheduleJob(triggerName, triggerGroupName);// 移除触发器
		sched.deleteJob(jobName, jobGroupName);// 删除任务
	}

    
	//启动所有定时器
    public void startJobs() throws SchedulerException {
    	//启动调度器
    	if(sched!=null){
    		sched.start();
    	}
    }
    
	//关闭所有定时器
    public void shutdownJobs() throws SchedulerException {
    	// Clearing instance lets getInstance build a new scheduler. A Quartz scheduler cannot be
    	// started again after shutdown. shutdown() does not wait for running jobs.
    	if(sched!=null&&sched.isStarted()){
    		sched.shutdown();
	    	sched = null;
	    	instance = null;
    	}
    }
	
}
