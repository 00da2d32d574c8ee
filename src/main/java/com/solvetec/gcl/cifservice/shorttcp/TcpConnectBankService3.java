/*
 * Relays TCP short-connection traffic in both directions through the gcl service layer. When
 * localport is non-zero, init starts a listener that hands each accepted socket to a thread pool.
 * There, procHttp reads one framed message, decodes it, forwards it with gcl.sendRequest, then
 * encodes and writes the reply before closing. In the other direction, procRequest encodes and
 * frames a request's content, and sendMsg opens a new socket to peerip:peerport, retrying only the
 * connect, then sends once and decodes one reply. Every codec copies ppEntity, which init fills
 * before starting the listener.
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
import com.solvetec.platform.utils.Util;

import edu.emory.mathcs.backport.java.util.concurrent.ArrayBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.dom4j.Node;

/**
 * 短链接公共服务类：
 * 	本层面只负责客户端连接失败重试。每次连接成功后才发送请求。请求失败不进行重试
 */
public class TcpConnectBankService3 extends GCLService {
	/**
	 * Zero means init starts no listener and stop sends no wake-up connection.
	 */
	protected int localport = 0;
	protected String peerip = "127.0.0.1";
	protected int peerport = 8888;
	/**
	 * Outgoing sockets use this as both the connect and read timeout in milliseconds. The connect
	 * falls back to 10000 when it is zero or less.
	 */
	protected int clientTimeout = 10000;
	/**
	 * Bounds connect attempts in sendMsg at connectTimes + 1, e.g. 3 allows 4 tries. Zero or
	 * negative retries without limit.
	 */
	protected int connectTimes = 3;
	protected int serverTimeout = 10000;
	/**
	 * Core pool size. The pool maximum is availableProcessors() times this value.
	 */
	protected int threads = 100; 	// 多线程处理
	protected String to;
	/**
	 * Shared framing settings, parsed once in init and attached to each codec by getInstance.
	 */
	protected PackPropertyEntity ppEntity = new PackPropertyEntity();
	protected String conn_mode="short mode"; 	//短链接
	protected String charset = "GBK";

	protected ThreadPoolExecutor threadPools = null;
	/**
	 * Set only when config isF5 equals "true" ignoring case. When set, procHttp drops IOExceptions
	 * without logging them.
	 */
	protected boolean isF5 = false;
	
	/**
	 * Cleared by stop. The accept loop checks it only after accept returns, so the loop ends on
	 * the next incoming connection.
	 */
	private boolean isRun = true;
	
	/**
	 * Binds localport, builds the worker pool and dispatches each accepted socket until isRun is
	 * false or an error occurs. A bind failure lands in the catch, and no pool work follows.
	 */
	class ThreadListen implements Runnable {
		public void run() {
			ServerSocket server = null;
			try {
				server = new ServerSocket(localport);
				// Core size is threads and the maximum is processors × threads, with a queue of
				// 100. When both are full, the oldest queued connection is discarded without being
				// handled and its socket closed. Core threads also time out after 100 ms idle.
				threadPools = new ThreadPoolExecutor(
						threads,
						Runtime.getRuntime().availableProcessors() * threads,
						100,
						TimeUnit.MILLISECONDS,
						new ArrayBlockingQueue(100),
						new CloseDiscardedPolicy());
				threadPools.allowCoreThreadTimeOut(true);

				while (true) {
					Socket socket = server.accept();
					// Checking after accept keeps the wake-up connection from stop from being
					// dispatched to a worker.
					if(!isRun){
						break;
					}
					// Unique id with the configured "to" suffix, or "DEFAULT"; used as the worker
					// thread name.
					String pk = Tools.getOnlyPK()+"-"+config.gets("to", "DEFAULT");
					threadPools.execute(new ThreadAcceptWork(socket, pk));
				}
			} catch (Throwable ex) {
				LogCvt.error("启动监听异常",ex);
			}finally{
				try {
					if (server != null) {
						server.close();
					}
				} catch (IOException e) {
					LogCvt.error("关闭监听异常",e);
				}
			}
		}
	}
	
	/**
	 * 处理请求
	 * 
	 * @param sock
	 */
	public void procHttp(Socket sock) {
		byte[] data;
		// Each call builds its own codec and runs one read-decode-forward-encode-write cycle on
		// the socket. Every exception is logged rather than thrown, and the finally block closes
		// the socket in all cases.
		try {
			CommonCodec codec = getInstance();

			DataInputStream read = new DataInputStream(sock.getInputStream());
			DataOutputStream write = new DataOutputStream(sock.getOutputStream());
			data = codec.readContent(read);
			LogCvt.info("接收数据:" + new String(data,charset));
			
			// Request mode (flag 1) is set before decoding the incoming bytes.
			setRequestFields(codec);
			Content content = codec.deCode(data);

			//发送及接收返回
			Response response = gcl.sendRequest(addr, to, content);
			// Switches the codec to reply mode (flag 2) with the PkgID taken from the incoming
			// request, before the reply is encoded.
			setResponseFields(codec, content);
			
			data = codec.enCode(response.getContent());

			//组报文(添加报文头或长度特征等数据)
			data = codec.wirteContent(data);
			write.write(data);
			write.flush();
			write.close();
			read.close();
			LogCvt.info("回复数据:"+ new String(data,charset));
		} catch (IOException ex) {
			// With isF5 set, read or write failures such as a peer closing early go unlogged.
			if(!isF5){
				LogCvt.error("处理消息异常"+ ex.getMessage(), ex);
			}
		} catch (ServiceException e) {
			LogCvt.error("监听异常2", e);
		} catch (Throwable ex) {
			LogCvt.error("监听异常3", ex);
		} finally{
			try {
				if (sock != null) {
					sock.close();
				}
			} catch (IOException e) {
				LogCvt.error("Socket关闭异常",e);
			}
		}
	}

	/**
	 * Wraps one accepted socket for the pool. close() only closes that socket.
	 */
	class ThreadAcceptWork implements Runnable, Closeable {
		Socket sock = null;
		String pk;
		
		public ThreadAcceptWork(Socket socket,String pk) {
			sock = socket;
			this.pk=pk;
		}

		public void close() throws IOException {
			sock.close();
		}

		public void run() {
			try {
				// Renames the pooled thread to this connection's pk. The name stays after the task
				// ends.
				Thread.currentThread().setName(pk);
				// Applied before procHttp reads, so a silent client times out after serverTimeout
				// milliseconds instead of holding a worker.
				sock.setSoTimeout(serverTimeout);
				sock.setSoLinger(false, 0);
				sock.setTcpNoDelay(true);

				procHttp(sock);
			} catch (SocketException e) {
				LogCvt.error("队列里取Socket异常2", e);
			} catch (Throwable ex) {
				LogCvt.error("队列里取Socket异常3", ex);
			}
		}
	}

	/**
	 * Runs procHttp on its socket without setting any timeout or TCP option.
	 */
	class ThreadAccept implements Runnable {
		private Socket sock;

		public ThreadAccept(Socket socket) {
			sock = socket;
		}
		public void run() {
			procHttp(sock);
		}
	}
	
	/**
	 * 调用银行请求发送
	 */
	public Content sendMsg(CommonCodec codec,byte[] data,Content content) throws ServiceException {
		// Connects with retries, sends the already framed data once, reads one framed reply and
		// decodes it with the given codec. The socket is always closed in finally.
		DataInputStream ins = null;
		DataOutputStream ops = null;
		Socket sock = null;
		int conntimes = 0;
		Content result = null;
		try {
			while(true){
				// Checked before incrementing. With connectTimes 3, conntimes goes 1 through 4
				// over four attempts, then the fifth pass sees 4 > 3 and throws code 1.
				if(connectTimes > 0 && conntimes > connectTimes){
					LogCvt.error("通讯异常1 连接"+peerip+":"+peerport+"超时!");
					throw new ServiceException("通讯异常1",1);
				}
				conntimes++;
				try {
					sock = new Socket();
					// When clientTimeout is zero or less, connect waits 10000 ms but the read
					// timeout below becomes 0, which waits without limit.
					sock.connect(new InetSocketAddress(peerip, peerport),clientTimeout <= 0 ? 10000 : clientTimeout);
					sock.setSoTimeout(clientTimeout);
					sock.setSoLinger(false, 0);
					sock.setTcpNoDelay(true);
					break;
				} catch (Throwable e) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e1) {
						LogCvt.error("创建连接异常1",e1);
					}
				}
			}

			ins = new DataInputStream(sock.getInputStream());
			ops = new DataOutputStream(sock.getOutputStream());
			LogCvt.info("发送数据:" + new String(data, charset));
			
			//发送
			ops.write(data);
			ops.flush();
			
			//接收
			byte[] bcontent = codec.readContent(ins);
			LogCvt.info("接收数据:" + new String(bcontent, charset));
			
			// The PkgID comes from the outgoing request content and is set before decoding the
			// reply.
			setResponseFields(codec, content);
			result = codec.deCode(bcontent);
		} catch (SocketException se) {
			// Error codes: SocketException gives 1, SocketTimeoutException 2, other IOException 3,
			// and anything else 2.
			LogCvt.error("通讯异常1", se);
			throw new ServiceException("通讯异常1", se.getCause(),1);
		} catch (SocketTimeoutException ste) {
			LogCvt.error("通讯异常2", ste);
			throw new ServiceException("通讯异常2", ste.getCause(),2);
		} catch (IOException ioe) {
			LogCvt.error("通讯异常3", ioe);
			throw new ServiceException("通讯异常3", ioe.getCause(),3);
		} catch (ServiceException e) {
			// Rethrown unchanged so the retry-exhausted code 1 is not rewrapped by the Throwable
			// branch.
			throw e;
		} catch (Throwable e) {
			LogCvt.error(e.getMessage(), e);
			throw new ServiceException("通讯异常2", e.getCause(),2);
		} finally{
			Util.sleep(1);
			try {
				if (sock != null){
					sock.close();
				}
			} catch (IOException e) {
				LogCvt.error("关闭Socket异常",e);
				// Throwing from finally replaces any pending exception and discards result.
				throw new ServiceException("关闭Socket异常", e.getCause(),2);
			}
		}
		return result;
	}
	
	/**
	 * 发送请求
	 */
	@Override
	public void procRequest(Request request,Response response) throws ServiceException{
		try {
			// Resolves the peer from the request, encodes and frames the content, and sets the
			// decoded reply on the response before sending it.
			CommonCodec codec = getInstance();
			
			//集中设置请求的主机、端口、IP等参数，可以从request中读取
			initSend(request);
			Content content = request.getContent();
			setRequestFields(codec);
			byte[] data = codec.enCode(content);
			
			//组报文(添加报文头或长度特征等数据)
			data = codec.wirteContent(data);
			
			// sendMsg返回接收的返回报文
			response.setContent(sendMsg(codec, data, content));
			response.send();
		} catch (ServiceException e) {
			LogCvt.error("消息处理异常1", e);
			throw e;
		} catch (Throwable ex) {
			LogCvt.error("消息处理异常2", ex);
			// Unexpected failures become ServiceException code 4 carrying the original's cause.
			throw new ServiceException("消息处理异常", ex.getCause(),4);
		}
	}
	
	/**
	 * 为发送准备数据
	 * 
	 * @param request
	 */
	public void initSend(Request request) {
		// Defaults are the current fields, so a request without these keys reuses the last values
		// set, and the values persist for later calls.
		peerip = request.getCfg().gets("peerip", peerip);
		peerport = request.getCfg().geti("peerport", peerport);
	}

	/**
	 * 设置请求字段：在每个请求前调用
	 */
	protected void setRequestFields(CommonCodec commonCodec) {
		commonCodec.setReqFlag(1);
	}
	
	/**
	 * 设置返回字段
	 */	
	protected void setResponseFields(CommonCodec commonCodec,Content content) {
		commonCodec.setReqFlag(2);
		commonCodec.setReqPkgID(getPkgID(content));
	}

	/** 
	 * Description : 解析返回报文，获得报文PkgID
	 * @param content
	 * @return
	 */
	private String getPkgID(Content content){
		// An empty or absent PkgIDName config disables PkgID lookup; an empty string is returned.
		String sPkgIDName = config.gets("PkgIDName","");
		if("".equals(sPkgIDName)){
			return "";
		}
		
		// Only "my/xml" content is searched. Any other type logs an error and returns "".
		if(content.getType() != "my/xml"){
			LogCvt.error("不支持的数据类型:"+content.getType());
			return "";
		}else{
			ContentXml xml = (ContentXml) content;
			// The configured name is evaluated as an XPath against the XML root element.
			Node node = xml.getRoot().selectSingleNode(sPkgIDName);
			if(node == null){
				LogCvt.error("报文中未找到改交易报文的PkgID字段："+sPkgIDName);
				return "";
			}else{
				return node.getText();
			}
		}
	}
	
	/**
	 * 初始化
	 */
	@Override
	public void init() {
		// Reads connection settings, then framing settings from pack_property, and starts the
		// listener last so ppEntity is complete before any connection is served.
		to = config.gets("to");
		localport = config.geti("localport", localport);
		peerip = config.gets("peerip", peerip);
		peerport = config.geti("peerport", peerport);
		clientTimeout = config.geti("clienttimeout", clientTimeout);
		serverTimeout = config.geti("servertimeout", serverTimeout);
		threads = config.geti("prothread", threads);
		conn_mode= config.gets("conn_mode", conn_mode);
		connectTimes = config.geti("connecttimes", connectTimes);
		String act = config.gets("isF5");
		if (act != null && !"".equals(act) && act.equalsIgnoreCase("true")) {
			isF5 = true;
		}
		charset = config.gets("charset", charset);
		
		/*****************拆包参数配置***************************************/
		String dataType = config.getnode("pack_property")
				.selectSingleNode("dataType").getText();
		// dataType, isFirst, packStart, packLen, packFill, mode and lib must be present, or
		// getText on a null node throws and init fails.
		String isFirst = config.getnode("pack_property")
				.selectSingleNode("isFirst").getText();
		String packStart = config.getnode("pack_property")
				.selectSingleNode("packStart").getText();
		String packLen = config.getnode("pack_property").selectSingleNode(
				"packLen").getText();
		String packFill = config.getnode("pack_property").selectSingleNode(
				"packFill").getText();
		String mode = config.getnode("pack_property")
				.selectSingleNode("mode").getText();
		String lib = config.getnode("pack_property").selectSingleNode(
				"lib").getText();
		String lencode = "0";
		// lenCode is optional. A missing node throws inside the try, and both that and an empty
		// value become "0".
		try {
			lencode = config.getnode("pack_property").selectSingleNode(
					"lenCode").getText();
		} catch (Exception e) {
			lencode = "0";
		}
		if (lencode == null || lencode.equals("")) {
			lencode = "0";
		}
		
		String packMiddle = "0";
		try {
			packMiddle = config.getnode("pack_property").selectSingleNode(
					"packMiddle").getText();
		} catch (Exception e) {
			packMiddle = "0";
		}
		if (packMiddle == null || packMiddle.equals("")) {
			packMiddle = "0";
		}
		
		//将报文报头特征和中间特征同时进行赋值
		ppEntity.setDatatype(Integer.parseInt(dataType));
		ppEntity.setFirst(Boolean.parseBoolean(isFirst));
		ppEntity.setStart(Integer.parseInt(packStart));
		ppEntity.setMiddle(Integer.parseInt(packMiddle));
		
		
		// A non-numeric packLen, dataType, packStart, packMiddle or lenCode throws
		// NumberFormatException from init.
		ppEntity.setLen(Integer.parseInt(packLen));
		ppEntity.setFill(packFill);
		ppEntity.setMode(mode);
		ppEntity.setLib(lib);
		ppEntity.setConn(this.conn_mode);
		ppEntity.setLencode(Integer.parseInt(lencode));
		if (localport != 0) {
			new Thread(new ThreadListen(), "ThreadListen").start();
		}
	}
	
	/**
	 * 返回拆包的实例
	 * @return
	 */
	protected CommonCodec getInstance(){
		// A new codec per call keeps request flag and PkgID state separate between concurrent
		// connections; only ppEntity is shared.
		CommonCodec codec = new CommonCodec(config);
		codec.setPpEntity(ppEntity);
		return codec;
	}
	

	/**
	 * 正在发送
	 */
	@Override
	public void isBusy() {
	}
	
	@Override
	public void stop() {
		try {
			// Clears the flag first, then opens a loopback connection so the blocked accept
			// returns and the loop sees isRun false.
			isRun = false;
			if (localport != 0) {
				Socket s = new Socket("127.0.0.1", localport);
				s.close();
				LogCvt.info("监听服务[" + addr + "],端口[" + localport + "] 销毁..");
			}
		} catch (Exception e) {
			LogCvt.error(e.getMessage(), e);
		}
	}
}
