/*
 * Connects the gcl request bus to TCP peers in both directions over short, one-message
 * connections. For outgoing traffic, procRequest encodes and frames the request content with
 * CommonCodec, and sendMsg opens a new connection to peerip:peerport, writes the bytes, reads one
 * framed reply and decodes it. For incoming traffic, init starts ThreadListen when localport is
 * nonzero; each accepted socket goes to a pooled ThreadAcceptWork, which runs procHttp to decode
 * the message, forward it to the target in to, and write back a reply. init must run first because
 * it builds the codec and pack properties that both paths share.
 */
package com.solvetec.gcl.cifservice.shorttcp;

import com.solvetec.gcl.GCLService;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.cifservice.common.CloseDiscardedPolicy;
import com.solvetec.gcl.cifservice.common.CommonCodec;
import com.solvetec.gcl.cifservice.common.PackPropertyEntity;
import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.platform.logback.LogCvt;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.utils.DateUtil;
import com.solvetec.platform.utils.TraceByte;
import com.solvetec.platform.utils.Util;

import edu.emory.mathcs.backport.java.util.concurrent.ArrayBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.dom4j.Node;

public class TcpConnectBankService1 extends GCLService {
	/**
	 * Built in init from config and ppEntity, then shared by the outgoing path and all listener
	 * workers.
	 */
	CommonCodec codec = null;
	private int localport = 0;// 监听端口(为0不监听,其他为监听该端口)
	private String peerip = "127.0.0.1";// 目的地址
	private int peerport = 8888;// 目的端口
	
	private int clientTimeout = 10*1000;// TCP读取超时
	/**
	 * Checked after each failed connect in sendMsg; zero or a negative value means connecting is
	 * retried without limit.
	 */
	private int connectTimes = 3;//连接次数,连接不上，则返回机构超时.
	
	
	/**
	 * Read timeout set on each accepted socket by ThreadAcceptWork.
	 */
	private int serverTimeout = 10*1000;// TCP读取超时
	/**
	 * Core pool size for inbound workers; the pool may grow to the processor count times this
	 * value.
	 */
	private int threads = 100;// 监听线程个数
	/**
	 * Target address that procHttp forwards inbound messages to.
	 */
	private String to;
	private PackPropertyEntity ppEntity = new PackPropertyEntity();
	private String conn_mode = "short mode";//连接模式
	private String charset = "GBK";
	ThreadPoolExecutor threadPools = null;
	/**
	 * When true, procHttp does not log IOExceptions from inbound connections.
	 */
	boolean isF5 = false;
	/**
	 * Cleared by stop; the accept loop checks it only after accept returns.
	 */
	private boolean isRun = true;
	/**
	 * Compared case-insensitively with "true"; together with an XML codec it makes procHttp
	 * acknowledge at once and forward without waiting for a result.
	 */
	private String reply = "false";//是否监听回复消息
	/**
	 * Runs on its own thread, started by init, and owns both the server socket and the worker
	 * pool.
	 */
	class ThreadListen implements Runnable {

		public void run() {
			ServerSocket server = null;
			try {
				// The pool is created only here, so it exists only while listening.
				server = new ServerSocket(localport);
				// Core size is threads and the maximum is cores*threads, with 100 ms keep-alive
				// and a queue of 100. When all are full, the oldest queued connection is discarded
				// (its socket closed) rather than rejected.
				threadPools = new ThreadPoolExecutor(threads, Runtime
						.getRuntime().availableProcessors() * threads, 100,
						TimeUnit.MILLISECONDS, new ArrayBlockingQueue(100),
						new CloseDiscardedPolicy());
				// Core threads also expire after the keep-alive, so an idle pool can shrink to
				// zero threads.
				threadPools.allowCoreThreadTimeOut(true);// 核心线程超时等待
				while (true) {
					Socket s = server.accept();
					// The loopback connection that stop makes wakes accept. That socket is not
					// dispatched, and the finally block closes the server.
					if(!isRun)
						break;
					// A unique id plus the configured to value, or DEFAULT, which becomes the
					// worker thread's name for log tracing.
					String pk = Tools.getOnlyPK() + "-" +config.gets("to","DEFAULT");
					threadPools.execute(new ThreadAcceptWork(s, pk));
				
				}
			} catch (Throwable ex) {
				// Any error, including a failure to bind the port, ends the listener for good.
				LogCvt.error("启动监听异常", ex);
			} finally {
				try {
					if (server != null)
						server.close();
				} catch (IOException e) {
					LogCvt.error("关闭监听异常", e);
				}
			}
		}

	}
	/**
	 * Wraps one accepted socket as a pool task; close closes that socket.
	 */
	class ThreadAcceptWork implements Runnable, Closeable {
	    Socket sock = null;
	    String pk;
	    public ThreadAcceptWork(Socket sock,String pk) {
		this.sock = sock;
		this.pk = pk;
	    }

	    public void close() throws IOException {
	    	sock.close();
	    }

	    public void run() {
			try {
				// Pool threads are reused, so the name stays until the next task renames the
				// thread.
				Thread.currentThread().setName(pk);
				sock.setSoTimeout(serverTimeout);
				// Turning linger off makes close return immediately, and no-delay sends small
				// replies without batching.
				sock.setSoLinger(false, 0);
				sock.setTcpNoDelay(true);
				TcpConnectBankService1.this.procHttp(sock);
			} catch (SocketException e) {
				LogCvt.error("队列里取Socket异常2", e);
		    } catch (Throwable ex) {
				LogCvt.error("队列里取Socket异常3", ex);
		    }
		}
	}
	/**
	 * Runs procHttp on a socket without setting timeouts, linger or a thread name.
	 */
	class ThreadAccept implements Runnable {
		private Socket sock;
		

		public ThreadAccept(Socket sock) {
			this.sock = sock;
		}

		public void run() {
			procHttp(sock);
		}

	}
	
	// 有报文,adpter解包成功，将请求交给处理器去处理，处理器返回消息结果，adpter再打包
	public void procHttp(Socket sock) {
		// Handles exactly one framed message per connection and closes the socket in finally on
		// every path.
		Response response = null;
		DataInputStream din = null;
		DataOutputStream out = null;
		try{
            din = new DataInputStream(sock.getInputStream());
			out = new DataOutputStream(sock.getOutputStream());
			// Reads one frame whose length layout is set by ppEntity.
			byte[] data = codec.readContent(din);
			LogCvt.info("接收数据:" + toString(data));
			Content content = codec.deCode(data);
			// The acknowledgment path casts to ContentXml, so it runs only when the configured
			// codec lib ends with ContentXmlCodec.
			if (reply.equalsIgnoreCase("true")&& codec.getPpEntity().getLib().trim().endsWith("ContentXmlCodec")) {// 接受到银行的请求，立即响应银行。
				ContentXml resopnse = (ContentXml) content;
				Node  bodyNode = resopnse.getRoot().selectSingleNode("BODY");
				// The message must contain HEAD/TIMESTAMP; the original value is saved because
				// setReponseContent overwrites it.
				String sorceTime = resopnse.getRoot().selectSingleNode("HEAD/TIMESTAMP").getText();
				// With BODY detached, the acknowledgment carries only the header plus the result
				// fields.
				resopnse.getRoot().remove(bodyNode);
				setReponseContent(resopnse);
				data = codec.enCode(resopnse);
				data = codec.wirteContent(data);
				out.write(data);
				out.flush();
				LogCvt.info("回复数据:" + toString(data));
				//关闭通讯
				try {
					// Closing here ends the peer's wait before the message is forwarded; the
					// finally block closes the socket again.
					if (sock != null)
						sock.close();
				} catch (IOException e) {
					LogCvt.error("Socket关闭异常", e);
				}
				// Returns the message to its received form before forwarding. add appends BODY
				// after the root's other children, so its position can differ from the original.
				removeElements(resopnse);
				resopnse.getRoot().add(bodyNode);
				resopnse.getRoot().selectSingleNode("HEAD/TIMESTAMP").setText(sorceTime);
				// The returned response is ignored because the peer already has its
				// acknowledgment.
				gcl.sendRequest(addr, to, content);//异步处理
				
				
			} else {
				// Synchronous path: waits for the target's response and sends its content back,
				// framed the same way as inbound data.
				response = gcl.sendRequest(addr, to, content);
				byte[] replyData = codec.enCode(response.getContent());
				replyData = codec.wirteContent(replyData);
				out.write(replyData);
				out.flush();
				LogCvt.info("回复数据:" + toString(replyData));
			}
	     
		} catch (IOException ex) {
	        if(!isF5){
                    LogCvt.error("处理消息异常" + ex.getMessage(), ex);
            }
		 } catch (ServiceException e) {
			LogCvt.error("监听异常2", e);
		 } catch (Throwable e) {
			LogCvt.error("监听异常3", e);
		 }finally{
		     try {
                if (sock != null)
                    sock.close();
            } catch (IOException e) {
                LogCvt.error("Socket关闭异常", e);
            }
		 }
	}
	/**
	 * Appends RESULTCODE "000", RESULTINFO and MSGCOUNT "0" to the root, and restamps
	 * HEAD/TIMESTAMP with the current time as yyyyMMddHHmmss.
	 */
	private void setReponseContent(ContentXml content) throws Exception{
		content.getRoot().addElement("RESULTCODE");
		content.getRoot().addElement("RESULTINFO");
		content.getRoot().addElement("MSGCOUNT");
		content.getRoot().selectSingleNode("RESULTCODE").setText("000");
		content.getRoot().selectSingleNode("RESULTINFO").setText("成功");
		content.getRoot().selectSingleNode("MSGCOUNT").setText("0");
		content.getRoot().selectSingleNode("HEAD/TIMESTAMP").setText((DateUtil.getCurDate(System.currentTimeMillis(), "yyyyMMddHHmmss")));
	}
	/**
	 * Undoes setReponseContent by removing the first child with each of the three names.
	 */
	private void removeElements(ContentXml content) throws Exception{
		content.getRoot().remove(content.getRoot().selectSingleNode("RESULTCODE"));
		content.getRoot().remove(content.getRoot().selectSingleNode("RESULTINFO"));
		content.getRoot().remove(content.getRoot().selectSingleNode("MSGCOUNT"));
	}
	/**
	 * Renders bytes for logging in the configured charset. If the text is empty or only
	 * whitespace, for example for an empty array, it falls back to TraceByte's form.
	 */
	public String toString(byte[] data) throws UnsupportedEncodingException {
		String text = new String(data,charset);
		if (null != text && !text.trim().equals("")) {
			return text;
		}
		return TraceByte.toLogStr("", data);
	}


	// 初始化
	@Override
	public void init() {
		// Has no default, unlike the other settings.
		to = config.gets("to");
		localport = config.geti("localport", localport);
		peerip = config.gets("peerip", peerip);
		peerport = config.geti("peerport", peerport);
		clientTimeout = config.geti("clienttimeout",clientTimeout);
		serverTimeout = config.geti("servertimeout",serverTimeout);
		threads = config.geti("prothread", threads);
		conn_mode = config.gets("conn_mode", conn_mode);
		connectTimes = config.geti("connecttimes", connectTimes);
		reply = config.gets("reply", reply);
		   // Only the value "true", in any case, sets the flag; other values leave it false.
		   String act = config.gets("isF5");
	        if (act != null && !"".equals(act)) {
	            if (act.equalsIgnoreCase("true")) {
	                isF5 = true;
	            }
	        }
		this.charset =  config.gets("charset",charset);
		// These seven pack_property children are required. A missing node or a non-numeric number
		// makes init throw.
		String dataType = config.getnode("pack_property").selectSingleNode("dataType").getText();
		String isFirst = config.getnode("pack_property").selectSingleNode("isFirst").getText();
		String packStart = config.getnode("pack_property").selectSingleNode("packStart").getText();
		String packLen = config.getnode("pack_property").selectSingleNode("packLen").getText();
		String packFill = config.getnode("pack_property").selectSingleNode("packFill").getText();
		String mode = config.getnode("pack_property").selectSingleNode("mode").getText();
		String lib = config.getnode("pack_property").selectSingleNode("lib").getText();
		// lenCode, packMiddle and rdState are optional, and a missing node falls back to the
		// default. An empty rdState does not: parseBoolean of "" gives false, not true.
		String lencode = "0";
		try{
			lencode = config.getnode("pack_property").selectSingleNode("lenCode").getText();
		}catch(Exception e){
			lencode = "0";
		}
		if(lencode == null || lencode.equals("")){
			lencode = "0";
		}
		String packMiddle = "0";
		try{
			packMiddle = config.getnode("pack_property").selectSingleNode("packMiddle").getText();
		}catch(Exception e){
			packMiddle = "0";
		}
		if(packMiddle == null || packMiddle.equals("")){
			packMiddle = "0";
		}
		String rdState = "true";
		try{
			rdState = config.getnode("pack_property").selectSingleNode("rdState").getText();
		}catch(Exception ex){
			rdState = "true";
		}
		this.ppEntity.setDatatype(Integer.parseInt(dataType));
		this.ppEntity.setFirst(Boolean.parseBoolean(isFirst));
		this.ppEntity.setStart(Integer.parseInt(packStart));
		this.ppEntity.setMiddle(Integer.parseInt(packMiddle));
		this.ppEntity.setLen(Integer.parseInt(packLen));
		this.ppEntity.setFill(packFill);
		this.ppEntity.setMode(mode);
		this.ppEntity.setLib(lib);
		this.ppEntity.setConn(conn_mode);
		this.ppEntity.setLencode(Integer.parseInt(lencode));
		this.ppEntity.setRdState(Boolean.parseBoolean(rdState));
		// Must be ready before the listener starts, because workers use the codec straight away.
		codec = new CommonCodec(config);
		codec.setPpEntity(ppEntity);
		if (localport != 0) {
			new Thread(new ThreadListen(), "ThreadListen").start();// 监听请求线程
		}
	}

    /**
     * Expects data that is already encoded and framed, and opens and closes one new connection per
     * call.
     */
    public Content sendMsg(byte[] data) throws ServiceException {
        DataInputStream ins = null;
        DataOutputStream ops = null;
        Socket sock = null;
        Content content = null;
        int conntimes = 0;
        try {
            while (true) {
                // Example with connectTimes 3: the counter reaches 1, 2, 3 and 4 on four failed
                // attempts, and the next check throws, so four connects are tried in all.
                if (connectTimes > 0 && conntimes > connectTimes) {
                    LogCvt.error("通讯异常1 连接" + peerip + ":" + peerport + "超时!");
                    throw new ServiceException("通讯异常1", 1);
                }
                conntimes++;
                try {
                    sock = new Socket();
                    // A non-positive clientTimeout gives a 10000 ms connect timeout, but the read
                    // timeout set below is then zero, which means an unbounded wait.
                    sock.connect(new InetSocketAddress(peerip, peerport), (clientTimeout <= 0 ? 10000
                            : clientTimeout));
                    sock.setSoTimeout(clientTimeout);
                    sock.setSoLinger(false, 0);
                    sock.setTcpNoDelay(true);
                    break;
                } catch (Throwable ex) {
                    // 连接失败,稍候重试
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        LogCvt.error("创建连接异常1", e);
                    }
                    continue;
                }
            }
            ins = new DataInputStream(sock.getInputStream());
            ops = new DataOutputStream(sock.getOutputStream());
            LogCvt.info("发送数据:" + toString(data));
            ops.write(data);
            ops.flush();
            // Reads one framed reply; a read timeout raises SocketTimeoutException.
            byte[] bcontent = codec.readContent(ins);
            LogCvt.info("接收数据:" + toString(bcontent));
            content = codec.deCode(bcontent);
        } catch (SocketException se) {
            LogCvt.error("通讯异常1", se);
            throw new ServiceException("通讯异常1", se.getCause(), 1);
        } catch (SocketTimeoutException ste) {
            LogCvt.error("通讯异常2", ste);
            throw new ServiceException("通讯异常2", ste.getCause(), 2);
        } catch (IOException ioe) {
            LogCvt.error("通讯异常3", ioe);
            throw new ServiceException("通讯异常3", ioe.getCause(), 3);
        } catch (ServiceException e) {
            // Passed on unchanged so the retry-limit error keeps its code 1.
            throw e;
        } catch (Throwable e) {
            LogCvt.error(e.getMessage(), e);
            throw new ServiceException("通讯异常2", e.getCause(), 2);
        } finally {
            Util.sleep(1);
            try {
                if (sock != null)
                    sock.close();
            } catch (IOException e) {
                LogCvt.error("关闭Socket异常", e);
                // Throwing from finally replaces any exception already thrown in the try block.
                throw new ServiceException("关闭Socket异常", e.getCause(), 2);
            }
        }
        return content;
    }

	@Override
	public void isBusy() {
		
	}

	/**
	 * Per-request override of the peer address. It writes the shared fields, so the value stays
	 * for later requests that carry no override.
	 */
	public void initSend(Request request) {
		peerip = request.getCfg().gets("peerip", peerip);
		peerport = request.getCfg().geti("peerport", peerport);
	}

	@Override
	public void procRequest(Request request, Response response)
			throws ServiceException {
		// Errors that are not ServiceExceptions are logged and rethrown as ServiceException code
		// 4.
		try {
			initSend(request);
			byte[] data = this.codec.enCode(request.getContent());
			data = codec.wirteContent(data);
			response.setContent(sendMsg(data));
			response.send();
		} catch (ServiceException e) {
			LogCvt.error("消息处理异常1", e);
			throw e;
		} catch (Throwable ex) {
			LogCvt.error("消息处理异常2", ex);
			throw new ServiceException("消息处理异常", ex.getCause(), 4);
		}
	}

	@Override
	public void stop() {
		try{
			isRun = false;;
			if (localport != 0) {
				// This loopback connection unblocks accept so the listener can see isRun is false
				// and exit.
				Socket s = new Socket("127.0.0.1",localport);
				s.close();
				LogCvt.info("监听服务["+addr+"],端口["+localport+"] 销毁..");
			}
		}catch(Exception e){
			LogCvt.error(e.getMessage(),e);
		}
	}
}
