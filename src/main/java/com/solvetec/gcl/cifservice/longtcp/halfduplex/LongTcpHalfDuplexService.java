/*
 * Bridges GCL requests to a remote peer over one long-lived outbound TCP socket, and can also
 * accept inbound connections on localport. init reads the settings and pack layout into a
 * CommonCodec, starts the listener, connects and then starts a one-second timer. Outgoing requests
 * go through send, which registers a Message in c_map under the frame's first four characters,
 * writes the frame through sendMsg and blocks on the message's queue until a listener worker or
 * the timer fills in the response. The role setting decides two things: whether the timer sends
 * keep-alive frames, and whether inbound frames are new requests to forward ("active mode") or
 * replies to match against c_map.
 */
package com.solvetec.gcl.cifservice.longtcp.halfduplex;

import com.solvetec.gcl.GCLService;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.cifservice.common.CommonCodec;
import com.solvetec.gcl.cifservice.common.PackPropertyEntity;
import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.platform.logback.LogCvt;
import com.solvetec.platform.pubfunc.Tools;

import edu.emory.mathcs.backport.java.util.concurrent.ArrayBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.BlockingDeque;
import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingDeque;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 长连接半双工通讯服务
 * localport 不为 0 时启动监听,保活报文为 packLen 个 "0"
 */
public class LongTcpHalfDuplexService extends GCLService
{
	
	/**
	 * Shared by every thread; init gives it ppEntity before any thread starts, so encoding,
	 * framing and reading all follow the pack_property layout.
	 */
	CommonCodec codec=null;
	private int          localport                = 0;
	private String       peerip                   = "127.0.0.1";
	private int          peerport                 =8888;
	private int          threads                   =100;
	/**
	 * Milliseconds of the last inbound frame or sent keep-alive; starting at 0 makes the first
	 * timer tick send a keep-alive in active role.
	 */
	private long         recvtime                 =0;
	/**
	 * frequency is the keep-alive interval and timeout the reply deadline, both in milliseconds;
	 * AutoTask checks them once a second, so either can fire up to about a second late.
	 */
	private long         frequency                =10000;
	private long         timeout                  =10000;
	/**
	 * Written by whichever thread connects or drops the socket and read by sendMsg outside the
	 * lock, hence volatile.
	 */
	private volatile boolean iscon                =false;
	private PackPropertyEntity ppEntity=new PackPropertyEntity();
	ThreadPoolExecutor   threadPools              =null;
	private String       role                     ="active mode";
	private String       conn_mode                ="long mode";
    private Socket       c_sock                   =null;
    /**
     * Besides holding pending requests, this table is the monitor send waits on while its key is
     * taken.
     */
    private Hashtable<String, Message> c_map      =new Hashtable<String,Message>();
	String to,from;
	/**
	 * Keep-alive frame content, built in init as packLen zeros; whole inbound frames are compared
	 * against it.
	 */
	String  active="";
	private boolean isRun                         = true;	 

	@Override
	public void init()
	{
		to=config.gets("to");
		from=config.gets("from");
    	localport=config.geti("localport",localport);
    	peerip=config.gets("peerip", peerip);
    	peerport=config.geti("peerport", peerport);
    	threads=config.geti("prothread", threads);
    	role=config.gets("role", role);
    	frequency=config.geti("frequency",(int)frequency);
    	timeout=config.geti("timeout",(int)timeout);
    	conn_mode=config.gets("conn_mode", conn_mode);
		//设置打包参数
		String dataType=config.getnode("pack_property").selectSingleNode("dataType").getText();
		String isFirst=config.getnode("pack_property").selectSingleNode("isFirst").getText();
		String packStart=config.getnode("pack_property").selectSingleNode("packStart").getText();
		String packLen=config.getnode("pack_property").selectSingleNode("packLen").getText();
		String packFill=config.getnode("pack_property").selectSingleNode("packFill").getText();
		String mode=config.getnode("pack_property").selectSingleNode("mode").getText();
		String lib=config.getnode("pack_property").selectSingleNode("lib").getText();
			String packMiddle="0";
			try {
				// packMiddle is optional: a missing node throws and is caught, and an empty value
				// also falls back to 0.
				packMiddle=config.getnode("pack_property").selectSingleNode("packMiddle").getText();
			} catch (Exception e) {
				packMiddle="0";
			}
			if(packMiddle==null||packMiddle.equals(""))
				packMiddle="0";
			ppEntity.setMiddle(Integer.parseInt(packMiddle));
    	ppEntity.setDatatype(Integer.parseInt(dataType));
    	ppEntity.setFirst(Boolean.parseBoolean(isFirst)); 
    	ppEntity.setStart(Integer.parseInt(packStart));
    	ppEntity.setLen(Integer.parseInt(packLen));
    	ppEntity.setFill(packFill);
    	ppEntity.setMode(mode);
    	ppEntity.setLib(lib);
    	ppEntity.setConn(conn_mode);
    	// Order below matters: the listener starts first, initSocket then blocks retrying until
    	// the peer accepts, and only afterwards does the timer start, so no keep-alive or timeout
    	// check runs before the first connection.
    	codec=new CommonCodec();
    	codec.setPpEntity(ppEntity);
    	//初始化活报文
    	while(active.length()<ppEntity.getLen())
    	{
    		// For example packLen 4 gives the keep-alive "0000".
    		active=active+"0";
    	}
		//启动监听
		if(this.localport!=0)
			new Thread(new ThreadListen(),"ThreadListen").start();
		//  建立连接
		initSocket();
		//启动定时
		new InitThread().start();
		
	}
	/*   （non Javadoc）
     * @see com.solvetec.gcl.GCLService#procRequest(com.solvetec.gcl.Request, com.solvetec.gcl.Response)
     */
    @Override
    public void procRequest(Request request, Response response) throws ServiceException
    {
		try
		{
			send(request,response);//发送数据
		}
		catch (Throwable ex)
		{
			LogCvt.error("消息处理异常2",ex);
			// The ServiceException carries the cause of the caught error, not the error itself, so
			// an error raised without a cause is rethrown with a null cause.
			throw new ServiceException("消息处理异常", ex.getCause(), 4);
		}
	}
	@Override
	public void isBusy()
	{
		
	}
	/**
	 * The key is cut from codec.enCode's output before wirteContent is applied to it.
	 */
	public void send(Request request, Response response) throws Exception
	{
		//计算包体长度
		byte[] data=codec.enCode(request.getContent());
		//获取BANK no
		String bankNo=new String(data).substring(0,4);
		//放入队列
		Message msg=new Message();
		msg.setRequest(request);
		msg.setResponse(response);
		// One queue per request, so only this request's reply or timeout can wake it.
		BlockingDeque block=new LinkedBlockingDeque();
		msg.setBlock(block);
		// Pending requests are keyed by the first four characters of the encoded frame. A second
		// request with the same four characters waits until the earlier entry is removed.
		synchronized(c_map)
		{
			while(c_map.containsKey(bankNo))
				c_map.wait();
			// Set after the wait, so the timeout counts from registration rather than from when
			// send was entered.
			msg.setCurrtime(System.currentTimeMillis());
			c_map.put(bankNo,msg);
		}
		try
		{
			//打包字符串
			data=codec.wirteContent(data);
			sendMsg(data);
			// Blocks this request thread until ThreadMsgProc, in passive role, gets a reply whose
			// first four characters match bankNo and adds the message to block, or until AutoTask
			// adds it with the "timeout" content once timeout ms have passed.
			Message message=(Message)block.take();
			if(message.getResponse()!=null)
				message.getResponse().send();
			else
				response.send();
		}
		finally
		{
			synchronized(c_map)
			{
				// Runs even when sendMsg throws, so the key is freed and notifyAll wakes any send
				// waiting for it.
				c_map.remove(bankNo);
				c_map.notifyAll();
			}
		}
	}
	public boolean testRemoteSocket()
	{
		try
		{

				// Probes the line with one byte of urgent data; any error, including a null
				// c_sock, counts as a broken line.
				c_sock.sendUrgentData(0xFF);

		} 
		catch (IOException e1)
		{
			LogCvt.error("测试线路异常",e1);
			return false;
		}
		catch (Throwable ex)
		{
			LogCvt.error("测试线路异常",ex);
			return false;
		}
		return true;
	}
	
	/**
     * 建立连接
     * 
     */
    public synchronized void initSocket()
    {
    	
		// Retries with no pause until a connection opens; holding this object's lock meanwhile
		// keeps every sendMsg waiting.
		while(true)
		{
			try
			{
				if(c_sock==null)
				{
					c_sock = new Socket(peerip, peerport);
					c_sock.setKeepAlive(true);
					c_sock.setSoLinger(false, 0);
					c_sock.setTcpNoDelay(true);
					iscon=true;
				}
				else
				{
					// An existing socket is kept while the probe succeeds.
					if(!testRemoteSocket())
					{
						c_sock = new Socket(peerip, peerport);
						c_sock.setKeepAlive(true);
						c_sock.setSoLinger(false, 0);
						c_sock.setTcpNoDelay(true);
					   	iscon=true;	
					}
				}
				break;
			} 
			catch (Exception e)
			{
				iscon=false;
				LogCvt.error("创建连接异常1", e);
			}

		}
    }
    
    /**
     * 
     * @param data
     * @throws ServiceException
     */
	public void sendMsg(byte[] data) throws ServiceException
	{
		DataOutputStream c_ops;
		// While iscon is false another thread is reconnecting; nothing is written and the caller
		// gets the failure.
		if(!iscon)throw new ServiceException("通讯异常4 连接未建立",4);
		// One thread at a time writes a whole frame or drops and reopens the socket.
		synchronized(this)
		{
			try
			{
				 c_ops=new DataOutputStream(c_sock.getOutputStream());
			     LogCvt.info("发送数据:"+new String(data));
			     c_ops.write(data);
			     c_ops.flush();
			} catch (Throwable e)
			{
				//断开连接
				try
				{
					// The socket is rebuilt while this lock is still held (initSocket takes the
					// same monitor again), but the frame is not resent and the caller still gets
					// the exception.
					c_sock.close();
					c_sock=null;
					iscon=false;
					initSocket();
				} catch (IOException e1)
				{ 
					LogCvt.error(e.getMessage(), e);
				}
				LogCvt.error("通讯异常4", e);
				throw new ServiceException("通讯异常4",e.getCause(),4);
			}
		}

	}
	
	
	/**
	 * 初始化任务
	 * 
	 *
	 */
	 class InitThread extends Thread{
		 /**
		  * run returns right after scheduling; the Timer's own thread then runs AutoTask every
		  * 1000 ms, starting now.
		  */
		 public void run(){
			 AutoTask autoTask=new AutoTask();
			 Timer timer=new Timer();
			 timer.schedule(autoTask, new Date(),1000);
		 }
	 }
	 class AutoTask extends TimerTask{
		 public void run()
		 {
			 //当前系统时间
			 long curtime=System.currentTimeMillis();
			 //是否需要发送保活报文
			 if(role.equals("active mode"))
			 {
				// With frequency 10000, a keep-alive goes out once nothing has been received or
				// sent for 10 seconds; resetting recvtime afterwards starts the next interval.
				if(curtime-recvtime>=frequency)
					try
					{
						sendMsg(active.getBytes());
						recvtime=System.currentTimeMillis();
					} catch (ServiceException e)
					{
						e.printStackTrace();
					}
			 }
			 //判断是否超时 
			 Message msg;
			 String tout="timeout";
			 Response response;
			 // c_map is scanned without holding its monitor, so request threads may add or remove
			 // keys meanwhile; the null check covers a key removed after it was listed.
			 Enumeration<String> e =c_map.keys();	 
			 while (e.hasMoreElements())
			 {
				 String key=e.nextElement();
				 msg=c_map.get(key);
				 if(msg!=null)
				 {
					 long msgtime=msg.getCurrtime();
					 // An entry older than timeout gets the decoded "timeout" text as its content and
					 // its caller is woken; the caller then removes it from c_map.
					 if(curtime-msgtime>=timeout)
					 {
						 response=msg.getResponse();
						try
						{
							response.setContent(codec.deCode(tout.getBytes()));
						} catch (Exception e1)
						{
							e1.printStackTrace();
						}
						 msg.setResponse(response);
						 // The message stays in c_map until its woken send removes it, so a later
						 // tick can add it to the queue again; send takes only one.
						 msg.getBlock().add(msg);
					 }
				 }
			 }
				 
		 }
	 }

	/**
	 * socket 监听
	 */
    class ThreadListen implements Runnable
    {
        /**
         * 初始化ServerSocket
         */
        public  void run()
        {
            ServerSocket server = null;
            try
            {
            	server = new ServerSocket(localport);
                //初始化任务池
            	threadPools=new ThreadPoolExecutor(threads, 
            			                           Runtime.getRuntime().availableProcessors() * threads, 
            			                           100, 
            			                           TimeUnit.MILLISECONDS,
            			                           new ArrayBlockingQueue(100), 
            			                           new ThreadPoolExecutor.DiscardOldestPolicy());
    			// The pool grows from threads to processors times threads workers with 100
    			// connections queued; DiscardOldestPolicy then drops the oldest queued connection,
    			// and this call lets even core workers end after 100 ms idle.
    			threadPools.allowCoreThreadTimeOut(true);
                 while (true)
                 {
                     Socket socket = server.accept();
     				 // stop clears isRun and then makes a throwaway connection so accept returns
     				 // and the loop ends; that connection is never handed to a worker.
     				 if(!isRun)break;
  						//生成pk
     				        String pk= Tools.getOnlyPK()+"-"+config.gets("to","DEFAULT");
						// Each worker keeps its connection until an error, so long-lived peers
						// each occupy one pool thread.
						threadPools.execute(new ThreadMsgProc(socket,pk ));	
     				         
                 }
              
            } catch (Throwable e)
            {
                LogCvt.error("启动监听异常", e);
            } finally
            {
                try
                {
                    if (server != null)
                    {
                        server.close();
                    }
                }catch (IOException e)
                {
                    LogCvt.error("关闭监听异常", e);
                }
            }
        }
    }

    
	class ThreadMsgProc implements Runnable
	{
		Socket sock;
		String pk;
		public ThreadMsgProc(Socket sock,String pk)
		{
			this.sock = sock;
			this.pk=pk;
		}

		public void run()
		{
			// The thread is named after pk so log lines can be traced to one connection.
			Thread.currentThread().setName(pk);
			DataInputStream din = null;
			try
			{
				din = new DataInputStream(sock.getInputStream());
			} catch (IOException e1)
			{
				try
				{
					sock.close();
				} catch (Throwable e2)
				{
					e2.printStackTrace();
				}
				LogCvt.error("监听异常3", e1);
			}
			while (true)
			{
				try
				{
					byte[] data=codec.readContent(din);
					String strdata=new String(data);
					LogCvt.info("接收数据:"+strdata);
					// A frame equal to the keep-alive string is never treated as a request or a
					// reply.
					if(strdata.equals(active))
					{
						 // Active role only records the receipt; passive role answers with its own
						 // keep-alive over c_sock.
						 if(role.equals("active mode"))
							 recvtime=System.currentTimeMillis();
						 else
							 sendMsg(active.getBytes());
						 
					}
					else
					{
						 if(role.equals("active mode"))
						 {
							 recvtime=System.currentTimeMillis();
							 // gcl.sendRequest runs synchronously, and the reply goes out over the
							 // outbound c_sock through sendMsg, not over the accepted socket the
							 // request arrived on.
							 Response response=gcl.sendRequest(from, to, codec.deCode(data));
 	                         byte[] reply=codec.enCode(response.getContent());
 	                         reply=codec.wirteContent(reply);
					         sendMsg(reply);
						 }
						 else
						 {
							String content=new String(data);
							// Replies are matched by the first four characters of the frame as
							// readContent returned it; with no waiting send under that key the
							// reply is logged and dropped.
							String bankNO=content.substring(0, 4);
							Message msg=c_map.get(bankNO);
							recvtime=System.currentTimeMillis();
							if(msg!=null)
							{
								Response response=msg.getResponse();
								response.setContent(codec.deCode(data));
								msg.setResponse(response);
								msg.getBlock().add(msg);
						    }
							else
								LogCvt.error("对象"+bankNO+"不存在");
						 }
					}
				}
				catch(Throwable e)
				{
					// Any read or handling error closes this connection and ends the worker; only
					// if close itself fails does the loop read again.
					try
					{
						sock.close();
						return;					
					}
					catch (Throwable e2)
					{
						LogCvt.error(e2.getMessage(), e2);
						LogCvt.error("监听异常3", e);
					}
					
				}
				
			}
		}

	}

	@Override
	public void stop()
	{
     try
		{
			isRun=false;
			if(localport!=0)
			{
				// Connecting to our own port wakes the blocked accept so the listener sees isRun
				// false and closes.
				Socket s=new Socket("127.0.0.1", localport);
				s.close();
		      LogCvt.info("监听服务["+(addr)+"],端口["+localport+"] 销毁..");
			}
		    if(c_sock!=null)
		    {
		    	c_sock.close();
		    	// Nulling c_sock makes a later initSocket open a fresh connection instead of
		    	// probing the closed one.
		    	c_sock=null;
		    }
		}catch (Exception e)
		{
			LogCvt.error(e.getMessage(), e);
		} 
	}


	

}
