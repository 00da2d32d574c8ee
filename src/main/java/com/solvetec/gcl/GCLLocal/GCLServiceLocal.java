/*
 * Turns a GCLServlet class into a GCLService that runs each request on a thread pool while the
 * caller waits. init sizes the pool from localServiceThread, creates the servlet by reflection and
 * initialises it. procRequest submits a task that calls the servlet and then pushes a marker into
 * a one-slot queue. The calling thread blocks on that queue and rethrows any error the task
 * recorded. stop lets the servlet clean up and then waits for the pool to drain.
 */
package com.solvetec.gcl.GCLLocal;

import com.solvetec.gcl.GCLService;
import com.solvetec.gcl.GCLServlet;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.platform.logback.LogCvt;

import edu.emory.mathcs.backport.java.util.concurrent.ArrayBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingDeque;
import edu.emory.mathcs.backport.java.util.concurrent.RejectedExecutionException;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

/**
 * 事件驱动框架 <br>
 * 服务控制，负责真正实际调用 <br>
 * 调用方式是在线程池中用反射创建实例并调用
 */
public class GCLServiceLocal extends GCLService {

	private Class<? extends GCLServlet> cls;

	LinkedBlockingDeque requests = new LinkedBlockingDeque();

	GCLServlet servlet;
	int nThreadMax = 100;
	/**
	 * Pushed when a task finishes; only its arrival matters, not its value.
	 */
	static final Object none = new Object();
	private ThreadPoolExecutor executorService;
	private int POOL_SIZE = 32; // 单个CPU线程池大小

	public GCLServiceLocal(Class<? extends GCLServlet> cls) {
		super();
		this.cls = cls;
	}

	/**
	 * Pairs one request with its result. The one-slot qresponse is also handed to the Response
	 * through setQresponse, and e carries a worker failure back to the waiting caller.
	 */
	class Work {
		Request request;
		Response response;
		ServiceException e;
		LinkedBlockingDeque qresponse = new LinkedBlockingDeque(1);
		
		public Work(Request request,Response response)
		{
			this.request=request;
			this.response=response;
			this.response.setQresponse(qresponse);
		}
	}

	/*
	 * 在线程池中执行的请求处理任务，
	 * 处理完成后通知等待的调用方
	 */
	class ThreadWork extends Thread {
		Work work;
		String pk;
		public ThreadWork(Work work,String pk) {
			this.work = work;
			this.pk =pk;
		}

		@SuppressWarnings("unchecked")
		public void run() {
			try {
				Thread.currentThread().setName(pk);// 设置线程名字，设置成 父进程的线程名字
				servlet.procRequest(work.request,work.response);
			} catch (Throwable ex) {
				LogCvt.error("GCLServiceLocal init _ThreadWork 初始化异常",ex);
				// Wraps any Throwable from the servlet, including a ServiceException it threw
				// itself, in a new ServiceException with the InstantiationException prefix.
				work.e=new ServiceException("InstantiationException:" + ex);
			}
			// Pushed after the catch so the waiting caller is released whether the servlet
			// returned or threw.
			work.qresponse.push(none);
		}
	}

	/*
	 * 将请求放入线程池中， 
	 * @param: 请求 
	 * 返回结果 
	 * @throws:
	 * 	ServiceException 
	 */
	@Override
	public void procRequest(Request request, Response response)
			throws ServiceException {
		// 创建任务， 
		Work work=new Work(request,response);
		// ThreadWork runs only as a Runnable here. The caller then blocks until the worker
		// signals; a pool that is shut down or full rejects the task and the caller gets the error.
		try {
			executorService.execute(new ThreadWork(work,Thread.currentThread().getName()));
		} catch (RejectedExecutionException ex) {
			throw new ServiceException("RejectedExecutionException:" + ex);
		}
		
		
		
		// Retries take() after any interruption, so the caller keeps waiting until the worker
		// signals.
		while(true){
			try {
				work.qresponse.take();
				break;
			}catch(Throwable ex){
				LogCvt.error("GCLServiceLocal procRequest 消息处理异常",ex);
			}
		}
		if (work.e != null) {
			throw work.e;
		}
	}

	/*
	 * 服务初始化 
	 */
	@Override
	public void init() {
		try {
			
			POOL_SIZE = config.geti("localServiceThread", POOL_SIZE);

			// With the loader's default of 100 on a 4-CPU host, the pool has 100 core threads, up
			// to 400 threads in all and room for 100 queued tasks. AbortPolicy rejects a task once
			// 400 threads are busy and 100 tasks are queued.
			executorService = new ThreadPoolExecutor(POOL_SIZE, Runtime.getRuntime().availableProcessors() * POOL_SIZE,
					100L, TimeUnit.MILLISECONDS, 
					new ArrayBlockingQueue(100),				
					new ThreadPoolExecutor.AbortPolicy()
					);
			// Core threads also exit after 100 ms idle, so an idle service holds no threads.
			executorService.allowCoreThreadTimeOut(true);
			
			// A failure here is only logged, and ThreadInit still marks the service ready, so
			// later requests reach a null or partly initialised servlet and fail inside the
			// worker.
			servlet = cls.newInstance();
			servlet.init(gcl, addr, config);
			servlet.procInit();
		} catch (InstantiationException e) {
			LogCvt.error("GCLServiceLocal init 初始化异常1", e);
		} catch (Throwable ex) {
			LogCvt.error("GCLServiceLocal init 初始化异常2", ex);
		}
	}

	/*
	 * 服务是否繁忙，当前线程池的状态 
	 */
	@Override
	public void isBusy() {

	}

	@Override
	public void stop() {
		// procStop runs first, while accepted tasks may still be running. shutdown then refuses
		// new tasks, and the loop checks every 2 s until all accepted tasks have finished.
		if (servlet != null)
			servlet.procStop();
		try {
			if (executorService != null) {
				executorService.shutdown();
				while (!executorService.isTerminated()) {
					Thread.sleep(2000);
				}
			}
		} catch (Exception e) {
			LogCvt.error("ThreadPoolExecutor shutdown failed", e);
		}
	}
}
