/*
 * Links this service to a peer system over TCP in both directions, using one CodecSP1 frame per
 * connection. Outbound, procRequest encodes the request content, and sendMsg opens a socket,
 * writes the frame, reads one framed reply and decodes it into the response, retrying and failing
 * over along the comma-separated peer lists. After a failover, active starts a timer whose
 * ActiveTask probes the first peer and, once it answers, resets the shared peerIndex to 0.
 * Inbound, when localport is nonzero, init starts a listener whose pooled workers read one frame,
 * acknowledge it with stat 0 and forward the decoded map through gcl.sendRequest.
 */
package com.solvetec.gcl.cifservice.sp;

import com.solvetec.gcl.GCLService;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.platform.logback.LogCvt;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.utils.Util;

import edu.emory.mathcs.backport.java.util.concurrent.ArrayBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/** 
 *  TCP通讯服务：向对端发送报文并接收应答，本地监听接收报文并转发
 */
public class TcpConnectSpService1 extends GCLService {
	/**
	 *  处理接入端线程数
	 */
	private int threads = 100;
    /**
     *  编解码器
     */
    CodecSP1 codec;
    /**
     * 本地监听端口
     */
    private int localport = 0;
    /**
     * 对端IP
     */
    private String[] peerips;	
    /**
     * 对端端口
     */
    private String[] peerports;
    /**
     * 客户端超时
     */
    private int clientTimeout = 10000;
    
    /**
     * 服务端超时
     */
    private int serverTimeout = 10000;
    
    /**
     * 连接次数
     */
    private int connectTimes = 3;
    /**
     * 字符集
     */
    private String charset = "GBK";
    /**
     *  连接接收线程池
     */
    ThreadPoolExecutor threadPools = null;
    /**
     * 目标系统
     */
    String to;
    /**
     * 本方系统
     */
    String from;
    /**
     * The peer index a new request starts on; a failover moves it on and ActiveTask sets it back to 0.
     */
    volatile int peerIndex =0;
    boolean ishost = true;
    boolean startAct = false;
    /**
     * Created by active(); ActiveTask cancels it once the first peer accepts a connection.
     */
    Timer timer = null;
    /**
     * 探测间隔(秒)
     */
    int ActiveTime = 60;
    /**
     * F5 健康检查判断
     */
    boolean isF5 = false;

    /**
     * 服务状态(是否停止)
     */
	private boolean isRun = true;
    
	/**
	 * inner class 监听线程
	 * */
	class ThreadListen implements Runnable {
		/**
		 *  本地监听
		 */
		@Override
		public void run() {
			ServerSocket  server = null;
			Socket socket = null;
			try {
				server = new ServerSocket(localport);				
				// Core size is threads, maximum is processors times threads, and the queue has 100
				// slots; when all of these are full, the oldest queued connection is discarded
				// without being served.
				threadPools = new ThreadPoolExecutor(threads, // 核心线程池大小
						Runtime.getRuntime().availableProcessors() * threads, // 最大线程池大小
						100L,  // 终止前允许保持空闲的时间
						TimeUnit.MILLISECONDS, // 时间単位
						new ArrayBlockingQueue(100),// 等待队列
						new ThreadPoolExecutor.DiscardOldestPolicy()); // 拒绝策略丢弃最老的队列				
				// Lets even core threads end after 100 ms idle, so the pool can shrink to zero
				// between bursts.
				threadPools.allowCoreThreadTimeOut(true);	
				while(true){
					// Blocks until a client connects; stop() sets isRun false and then connects
					// here itself, so this call returns, the loop breaks and finally closes the
					// server socket.
					socket = server.accept();	
					if(isRun){
				    	String pk = Tools.getOnlyPK()+"-"+config.gets("to","DEFAULT");
				    	threadPools.execute(new ThreadAcceptWork(socket,pk));
					}else{
						break;
					}
				}						
			} catch (Throwable e) {
				LogCvt.error("启动监听异常!", e);
			}finally{
				try {
					if (server!=null) {
						server.close();
					}
				} catch (IOException e) {
					LogCvt.error("关闭监听异常", e);
				}
			}
		}
		
	}
	/**
	 *  队列里面提取任务请求
	 */
	class ThreadAcceptWork implements Runnable{
		Socket sock = null;
		String pk;
		/**
		 *  @param socket 接入的Socket
		 *  @param pk 线程名称
		 */
		public ThreadAcceptWork(Socket socket,String pk){
			sock = socket;
			this.pk = pk;
		}
		@Override
		public void run() {			
			// serverTimeout bounds each blocking read in procHttp, so a client that stops sending
			// raises SocketTimeoutException, which procHttp logs before closing the socket.
			try{						
				// 设置线程名称
				Thread.currentThread().setName(pk);
				// 设置socket属性
				sock.setSoTimeout(serverTimeout);
				// 设置Socket是否发送剩余数据，停止读IO
				sock.setSoLinger(false, 0);
			    sock.setTcpNoDelay(true);
        		// 处理Http通讯				
			    procHttp(sock);		
				
			}catch(SocketException e){
				LogCvt.error("队列里面提取Socket 异常2", e);
			}catch(Throwable ex){
				LogCvt.error("队列里面提取Socket 异常3", ex);
			}
		}		
	}
	class ThreadAccept implements Runnable {
        private Socket sock = null;
	    public ThreadAccept(Socket socket) { sock = socket; }

	     @Override
		public void run() {
            // Handles the socket with whatever timeout and options it already has, and leaves the
            // thread name unchanged.
            procHttp(sock); // 处理Http通讯
       }
	}
     /**
     * 处理Http通讯
     */
	public void procHttp(Socket sock) {
		 DataInputStream in = null;
		 OutputStream out = null;
		try {
			boolean useHttp = false;

			// 初始化输入输出
			in = new DataInputStream(sock.getInputStream());
			out = sock.getOutputStream();
			if(!useHttp){
				// Reads the 4-digit length, then exactly that many body bytes, and rebuilds header
				// plus body because codec.decode expects the whole frame; e.g. header "0017" gives
				// a 21-byte frame.
				byte [] head = new byte[4];
				in.readFully(head, 0, 4);
				int length = Integer.parseInt(new String(head));
				byte[] body = new byte[length];
				in.readFully(body);
				byte[] frame = new byte[length+4];//4bytes length
				System.arraycopy(head, 0, frame, 0, 4);
				System.arraycopy(body, 0, frame, 4, length);
				ContentMap map = codec.decode(ByteBuffer.wrap(frame));
				LogCvt.info("接收数据:"+new String(body, charset));
				// The acknowledgement is written before forwarding, so the sender sees success
				// even if gcl.sendRequest fails afterwards.
				ContentMap c_map_ack = new ContentMap();
				c_map_ack.set("stat", 0);//发送成功
				c_map_ack.set("errmsg", "ok");
				byte[] ack = codec.encode(c_map_ack);
				out.write(ack);
				out.flush();				
				LogCvt.info("回复数据:"+new String(ack, charset));
				// 关闭Socket
				if (sock != null) {
					try { sock.close(); } catch (IOException e) {
						LogCvt.error("Socket关闭异常", e);
					}
				}							
				//处理报文信息	
				gcl.sendRequest(addr, to, map);
			}else{
				byte [] data = new byte[1024];
				in.readFully(data);
				String rsbody = "0017errmsg ok\nstat 1\n";
				out.write(rsbody.getBytes());
				out.flush();
				// 关闭Socket
				if (sock != null) {
					try { sock.close(); } catch (IOException e) {
						LogCvt.error(e.getMessage(), e);
					}
				}
				
			}		
		}catch (EOFException ex) {	
			// EOF means the client closed before a full frame arrived, as health-check connections
			// do; with isF5 set, this is not logged.
			if(!isF5){
				LogCvt.error("处理消息异常"+ex.getMessage(), ex);
			}
		}catch (Throwable e) {
			LogCvt.error("处理消息异常", e);
		}finally {
			// 关闭Socket
			try { if (sock != null) { sock.close(); } } catch (IOException e) {
				LogCvt.error("Socket关闭异常", e);
			}
		}
	}

	@Override
	public void init() {
		to = config.gets("to");
		from = config.gets("from");
		localport = config.geti("localport",localport);
		String ip = config.gets("peerip","127.0.0.1");
		String port = config.gets("peerport","8888");
		// peerip and peerport are parallel lists: index i of each forms one peer, and sendMsg
		// tries the peers in that order.
		peerips = ip.split(",");
		peerports = port.split(",");
		ActiveTime = config.geti("ActiveTime",ActiveTime);
		clientTimeout = config.geti("clienttimeout",clientTimeout);
		serverTimeout = config.geti("servertimeout",serverTimeout);
		String act =config.gets("isF5");
		// Only a value of "true", in any letter case, enables isF5.
		if(act!=null&&!"".equals(act)&&act.equalsIgnoreCase("true")){
			isF5 = true;
		}
		threads = config.geti("prothread",threads);
		connectTimes = config.geti("connecttimes",connectTimes);
		charset = config.gets("charset",charset);
		// The codec is built after charset is read, so both directions use the configured charset.
		codec= new CodecSP1(charset);
		if(localport!=0){
	    	new Thread(new ThreadListen(),"ThreadListen").start();
	    }
	}

	@Override
	public void isBusy() {
	}

	@Override
	public void procRequest(Request request, Response response)
			throws ServiceException {
		ContentMap map = (ContentMap)request.getContent();

		try {
			map = (ContentMap)this.sendMsg(codec.encode(map));
			response.setContent(map);//回复源地址
			response.send();
		} catch(ServiceException e) {
			LogCvt.error("处理消息异常1", e);
			throw e;
		} catch(Throwable e) {
			LogCvt.error("处理消息异常2", e);
			// Failures other than ServiceException are rethrown with code 4 and e.getCause() as
			// their cause.
			throw new ServiceException("处理消息异常2", e.getCause(), 4);
		}
	}

	/**
	 * 发送消息
	 * */
	public Object sendMsg(byte[] data) throws ServiceException {
		DataInputStream ins = null;
        OutputStream ops = null;
        Socket sock = null;
        ContentMap map = null;
        int conntimes =0;
        // Each request keeps its own peer index, so the timer or other callers changing peerIndex
        // do not move it.
        int cur =peerIndex;
			try{
				while(true){
					// 超过连接次数后切换对端或报错
					if(connectTimes > 0 && conntimes > connectTimes){
						// On the last peer there is nothing left to switch to, so the request
						// fails with code 1.
						if(cur+1 >= peerips.length){
							LogCvt.error("通讯异常1 连接"+peerips[cur]+":"+peerports[cur]+"超时!");
							throw new ServiceException("通讯异常1", 1);
						}
						// Starts probing the first peer, so that peerIndex can return to it once
						// it answers.
						if(!startAct){
							active();
						}
						// The next peer gets its own connectTimes attempts.
						cur++;
						// Publishing cur makes later requests start on this peer until ActiveTask
						// resets peerIndex.
						peerIndex=cur;
						conntimes=0;
					}
					conntimes++;
					try {
						sock = new Socket(peerips[cur],Integer.parseInt(peerports[cur]));
						sock.setSoTimeout(clientTimeout);
						sock.setSoLinger(false, 0);
						sock.setTcpNoDelay(true);					
					}catch(Exception e){
						// Only failures to open the socket are retried; once connected, any write
						// or read failure leaves the loop through the outer catches.
						Util.sleep(10);
						LogCvt.error("创建Socket异常1 "+peerips[cur]+" "+Integer.parseInt(peerports[cur]), e);
						continue;
					}
					ins = new DataInputStream(sock.getInputStream());
		        	ops = sock.getOutputStream();
		        	ops.write(data); 		        
		        	ops.flush();
                    LogCvt.info("发送数据:"+new String(data, charset));
		        	byte [] head = new byte[4];
		        	ins.readFully(head);
					int length = Integer.parseInt(new String(head));
					byte[] body = new byte[length];
					ins.readFully(body);
					byte[] frame = new byte[length+4];//4bytes length
					System.arraycopy(head, 0, frame, 0, 4);
					System.arraycopy(body, 0, frame, 4, length);
					map = codec.decode(ByteBuffer.wrap(frame));
					LogCvt.info("接收 数据:"+new String(frame, charset));
					break;
				 }
			}catch (SocketException se) {
		              LogCvt.error("通讯异常1", se);
            	      throw new ServiceException("通讯异常1", se.getCause(), 1);
			}catch (SocketTimeoutException ste) {
				      LogCvt.error("通讯异常2", ste);
                      throw new ServiceException("通讯异常2", ste.getCause(), 2);
			}catch (IOException ioe) {
				      LogCvt.error("通讯异常3", ioe);
                      throw new ServiceException("通讯异常3", ioe.getCause(), 3);
			}catch (Throwable e) {
				      LogCvt.error("通讯异常4", e);
                      throw new ServiceException("通讯异常4", e.getCause(), 4);
			}finally {
				// A failure to close the socket throws code 4 from finally, which replaces the
				// decoded reply or any earlier exception.
				Util.sleep(1);
				try {
					if (sock!=null) { sock.close(); }
				}catch (IOException e) {
					LogCvt.error("关闭Socket异常", e);
		            throw new ServiceException("关闭Socket异常", e.getCause(), 4);
				}
			}
		return map;
	}

	public void active(){
		 timer = new Timer();
	     // Probes at once, then every ActiveTime seconds; e.g. 60 gives a period of 60000 ms.
	     timer.schedule(new ActiveTask(), new Date(),1000*ActiveTime);
	}
	class ActiveTask extends TimerTask {
		 @Override
		 public void run() {
		     try{
		    	 // Only a connection to the first peer is checked. On success, new requests start
		    	 // on that peer again and probing stops; on failure, the timer keeps running.
		    	 Socket sock = new Socket(peerips[0],Integer.parseInt(peerports[0]));
		    	 sock.close();
		    	 ishost = true;
		    	 peerIndex=0;
			     timer.cancel();
			     startAct = false;
		    	 LogCvt.info("....探测成功...");
		     }catch(Exception e){
		    	 LogCvt.info("....探测失败...");
		    	 startAct = false;
		    	 ishost = false;
		     }
		  }
	}

	@Override
	public void stop() {
		 try{
			 // isRun must be false before the wake-up connection below, or the listener would hand
			 // that connection to the pool instead of exiting.
			 isRun=false;
			 if (localport!=0) {
				Socket s = new Socket("127.0.0.1", localport);
				s.close();
				LogCvt.info("监听服务["+addr+"],端口["+localport+"] 销毁..");
			 }
		 }catch (Exception e) {
				LogCvt.error(e.getMessage(), e);
		 }	
	}

}
