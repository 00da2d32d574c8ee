/*
 * Runs a TCP service that accepts inbound frames and also pushes outbound ones over the same
 * connections. init reads the socket and pack_property settings and builds a CodecCardTestSvr; if
 * localport is nonzero it starts ThreadListen, which hands each accepted socket to a pool task
 * running procHttp. procHttp registers the socket in socketMaps under its remote address and port
 * and puts that key in the request config as pk1. It then loops: read a frame, decode it, send it
 * to the service named by to, and write back any encoded reply. procRequest takes pk1 from a
 * request's config to find the same socket and write a framed message on it, and stop ends the
 * accept loop.
 */
package com.solvetec.gcl.cifservice.cardtest;

import com.solvetec.gcl.GCLService;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.cifservice.common.CloseDiscardedPolicy;
import com.solvetec.gcl.cifservice.common.PackPropertyEntity;
import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.gcl.content.Content;
import com.solvetec.platform.Config;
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
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TcpConnectCardTestSvr extends GCLService {
	/**
	 * Shared by all connection threads; its layout is fixed in init, and it builds a fresh codec
	 * for each encode or decode.
	 */
	CodecCardTestSvr codec=null;
	private int localport=0;
	private String peerip="127.0.0.1";
	private int peerport=8888;
	private int clientTimeout=10*1000;
	private int connectTimes=0;
	private int serverTimeout=10*1000;
	private int threads=100;
	private String  to;
	private PackPropertyEntity ppEntity=new PackPropertyEntity();
	private String conn_mode="short mode";
	private String charset="GBK";
	ThreadPoolExecutor threadPools=null;
	/**
	 * Overwritten on each accept; per-connection work uses the socket handed to its own task
	 * instead.
	 */
	Socket socket =null;
	/**
	 * A connection's loop ends once consecutive failures exceed this value, that is, on the fourth
	 * failure in a row.
	 */
	private int ExceptionCountIsClose=3;//连续异常超过该次数则结束该连接的处理
	/**
	 * Synchronized because pool threads add and remove entries while procRequest threads look them
	 * up.
	 */
	private Map<String, Socket> socketMaps = Collections.synchronizedMap(new HashMap<String, Socket>());
	private boolean isRun = true;
	@Override
	public void init() {
		to=config.gets("to");
		localport=config.geti("localport", localport);
		peerip=config.gets("peerip", peerip);
		peerport=config.geti("peerport", peerport);
		clientTimeout=config.geti("clienttimeout", clientTimeout);
		serverTimeout=config.geti("servertimeout", serverTimeout);
		threads=config.geti("prothread", threads);
		conn_mode=config.gets("conn_mode", conn_mode);
		connectTimes=config.geti("connecttimes", connectTimes);
		charset=config.gets("charset", charset);
		
		
		
		/**isHex
		 * <b>含义</b>接收数据按十六进制字符串读取
		 */
		String isHex = config.getnode("pack_property").selectSingleNode(
				"isHex").getText();
		/**dataType
		 * <b>含义</b>字符串长度字段的进制，10 十进制 16 十六进制
		 */
		String dataType = config.getnode("pack_property").selectSingleNode(
				"dataType").getText();
		
		/**isFirst
		 * <b>含义</b>长度字段是否位于报文开头
		 */
		String isFirst = config.getnode("pack_property").selectSingleNode(
				"isFirst").getText();
		
		/**packStart
		 * <b>含义</b>长度字段前报头的字节数
		 */
		String packStart = config.getnode("pack_property").selectSingleNode(
				"packStart").getText();
		
		/**packLen
		 * <b>含义</b>长度字段的字节数
		 */
		String packLen = config.getnode("pack_property").selectSingleNode(
				"packLen").getText();
		
		/**packFill
		 * <b>含义</b>报头填充位 请根据实际情况填写
		 */
		String packFill = config.getnode("pack_property").selectSingleNode(
				"packFill").getText();
		
		/**mode
		 * <b>含义</b>报头长度包含的模式信息 C 纯报文，L+C 除报头外全为报文内容，H+L+C报头+报文
		 */
		String mode = config.getnode("pack_property").selectSingleNode("mode")
				.getText();

		/**lib
		 * <b>含义</b>报文编解码类名
		 */
		String lib = config.getnode("pack_property").selectSingleNode("lib")
				.getText();
		
		/**lencode
		 * <b>含义</b>长度字段存储格式
		 */
		String lencode="0";
		// Only lenCode has a fallback: if reading it fails it becomes 0, which selects a text
		// length field.
		try{
		 lencode = config.getnode("pack_property").selectSingleNode("lenCode")
		.getText();
		}catch(Exception e){
			lencode="0";
		}
		if(lencode==null ||lencode.equals(""))
			lencode = "0";
		
		// Numeric settings are parsed here, so a non-numeric dataType, packStart, packLen or
		// lenCode makes init throw.
		ppEntity.setDatatype(Integer.parseInt(dataType));
		ppEntity.setFirst(Boolean.parseBoolean(isFirst));
		ppEntity.setStart(Integer.parseInt(packStart));
		ppEntity.setLen(Integer.parseInt(packLen));
		ppEntity.setFill(packFill);
		ppEntity.setMode(mode);
		ppEntity.setLib(lib);
		ppEntity.setConn(conn_mode);
		ppEntity.setLencode(Integer.parseInt(lencode));
	    codec = new CodecCardTestSvr(config,Boolean.valueOf(isHex));

		// Must come before any read or write, since the codec takes its frame layout from this
		// entity.
		codec.setPpEntity(ppEntity);
		
		if(this.localport!=0){
			Thread t=new Thread(new ThreadListen(),"ThreadListen");
			t.start();
		}
	}

	/**
	 * 监听线程构建
	 * 
	 */
	class ThreadListen implements Runnable {
		public ThreadListen() {
		}
		public void run() {
			ServerSocket server = null;
			try {
				server = new ServerSocket(localport);
				// Keeps threads core workers, allows up to processors times threads in total, uses
				// a 100-slot queue and a 100 ms keep-alive; because core timeout is allowed, idle
				// core workers exit as well.
				threadPools=new ThreadPoolExecutor(
						threads, 
						Runtime.getRuntime().availableProcessors()*threads,
						100, 
						TimeUnit.MILLISECONDS, 
						new ArrayBlockingQueue(100),
						new CloseDiscardedPolicy());
				threadPools.allowCoreThreadTimeOut(true);
				while(true){
					socket = server.accept();
					// The flag is checked only after accept returns, so the connection stop makes
					// wakes this loop and is not processed.
					if(isRun == false)break;
					// Thread name built from a generated key and the target service, using DEFAULT
					// when to is unset.
					String pk = Tools.getOnlyPK() + "-" + config.gets("to", "DEFAULT");
					threadPools.execute(new ThreadAcceptWork(socket,pk));
				}
			} catch (Exception e) {
				LogCvt.error("启动监听异常", e);
			}finally{
				try {
					if(server!=null)server.close();
				} catch (IOException e) {
					LogCvt.error("关闭监听异常", e);
				}
			}
		}
	}
	/**
	 * 处理已接入的客户端连接
	 * 
	 */
	
	class ThreadAcceptWork implements Runnable, Closeable { 
		Socket sock = null;
		String pk;
		
		public ThreadAcceptWork(Socket socket, String pk) { 
			sock = socket;
			this.pk = pk;
		} 
		public void close() throws IOException {
			sock.close();
		}
		public void run() { 
			try { 
				Thread.currentThread().setName(pk);
				//关闭SO_LINGER
				sock.setSoLinger(false, 0);
				//禁用Nagle算法
				sock.setTcpNoDelay(true);
				
				procHttp(sock);
			} catch (SocketException e) { 
				LogCvt.error("队列里取Socket异常2", e);
			} catch (Exception ex) { 
				LogCvt.error("队列里取Socket异常3", ex);
			} 
		} 
	} 
	
	class ThreadAccept implements Runnable { 
		private Socket sock; 
		
		public ThreadAccept(Socket socket) { 
			sock = socket;
			
		} 
		
		public void run() { 
			// Runs the connection loop directly, without naming the thread or setting socket
			// options.
			procHttp(sock); 	
		} 
		
	} 

	public void procHttp(Socket sock){
		try {
			DataInputStream din = new DataInputStream(sock.getInputStream());
			DataOutputStream out= new DataOutputStream(sock.getOutputStream());
			int exceptionCount = 0;
			Config cfg=new Config();
			// Remote address and port key the socket, so messages sent later through procRequest
			// reach this connection via pk1.
			String pk = sock.getInetAddress()+":"+sock.getPort();
			cfg.set("pk1", pk);
			socketMaps.put(pk, sock);
			while (true) {
				try {
					byte[] data = codec.readContent(din);
					
					LogCvt.info("接收数据:"+new String(data,charset));
					Content content = codec.deCode(data);
					// Blocks until the target service answers; a reply without content sends
					// nothing back.
					Response response = gcl.sendRequest(addr, to, content, cfg);
					
					if(response.getContent() != null){

						data = codec.enCode(response.getContent());
						
						 data = codec.wirteContent(data);
						 
						out.write(data);
						out.flush();
						LogCvt.info("回复数据:"+new String(data,charset));
					}
					
					// Only consecutive failures count, since a successful round resets the
					// counter. At end of stream readFully throws each time, so a dropped peer ends
					// the loop after four tries.
					exceptionCount = 0;
				} catch (Exception e) {
					
					exceptionCount++;
					
					if(exceptionCount>ExceptionCountIsClose){
						socketMaps.remove(pk);
						break;
					}

				}
			}
		} catch (IOException e) {
			LogCvt.error("监听异常1", e);
			
		} catch (Exception ex) {
			LogCvt.error("监听异常3", ex);
			
		}finally{
			try {
				// Runs on every exit; the socket leaves socketMaps only when the loop ended by the
				// failure count.
				sock.close();
			} catch (IOException e) {
				// 关闭失败时连接已不可用，无需处理
			}
		}
	}
	
	
	public Content sendMsg(byte[] data,String pk1)throws ServiceException {
		DataOutputStream ops=null;
		Content content=null;
		try{ 
			//长连接情况下，没有重置Socket。
			Socket socket = socketMaps.get(pk1);
			// A missing or closed socket is removed from the map and raised as a SocketException,
			// which becomes ServiceException code 1.
			if(socket == null || (socket != null && socket.isClosed())){
				if(socketMaps.containsKey(pk1)){
					socketMaps.remove(pk1);
				}
				throw new SocketException("socket已经关闭或无效");
			}
			ops = new DataOutputStream(socket.getOutputStream());
			LogCvt.info("发送数据:"+new String(data,charset));
			ops.write(data);
			ops.flush();

		}catch(SocketException se){
			LogCvt.error("通讯异常1",se);
			// Codes: 1 for socket errors, 2 for timeouts and anything else, 3 for other I/O
			// errors; only the cause of the caught exception is passed on.
			throw new ServiceException("通讯异常1",se.getCause(),1);
		}catch(SocketTimeoutException ste){
			LogCvt.error("通讯异常2",ste);
			throw new ServiceException("通讯异常2",ste.getCause(),2);
		}catch(IOException ioe){
			LogCvt.error("通讯异常3",ioe);
			throw new ServiceException("通讯异常3",ioe.getCause(),3);
		}catch (Exception e) {
			LogCvt.error("通讯异常2",e);
			throw new ServiceException("通讯异常2",e.getCause(),2);
		}finally{
			Util.sleep(1);
		}
		// content is never assigned, so the caller gets null and procRequest sends a response with
		// no content.
		return content;
	}
	@Override
	public void isBusy() {
		;
	}
	
	public void initSend(Request request){
		// Only updates peerip and peerport from the request config; in this class they appear only
		// in the debug log.
		peerip=request.getCfg().gets("peerip",peerip);
		peerport=request.getCfg().geti("peerport", peerport);
	}

	@Override
	public void procRequest(Request request, Response response)
			throws ServiceException {
		;
		try{
			initSend(request);
			LogCvt.debug("to"+peerip+":"+peerport+"进行消息处理----------");
			Config cfg = request.getCfg();
			String pk1 = cfg.gets("pk1");
			byte[] data = codec.enCode(request.getContent());

			// The encoded bytes get the configured length field, then go out on the inbound
			// connection keyed by pk1 rather than on a new connection to peerip.
			data = codec.wirteContent(data);
			
			response.setContent(sendMsg(data,pk1));
			response.send();
			return;
		}catch(ServiceException e){
			LogCvt.error("消息处理异常1",e);
			throw e;
		}catch(Exception ex){
			LogCvt.error("消息处理异常2",ex);
			// Failures other than ServiceException are wrapped with code 4, keeping only their
			// cause.
			throw new ServiceException("消息处理异常",ex.getCause(),4);
		}
	
	}
	@Override
	public void stop(){
		try{
			isRun = false;
			if(this.localport!=0){
				// A throwaway connection to the local port unblocks accept, so the listener sees
				// isRun false and closes the server socket.
				Socket s = new Socket("127.0.0.1",this.localport);
				s.close();
				LogCvt.info("监听服务["+this.addr+"],端口["+this.localport+"] 销毁..");
			}
		}catch(Exception e){
			LogCvt.error(e.getMessage(), e);
		}
	}
}
