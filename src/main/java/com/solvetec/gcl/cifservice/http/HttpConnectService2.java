/*
 * Bridges the GCL component bus and plain HTTP/1.0 over raw sockets, in both directions. init
 * copies configuration, including the pack_property node, into a PackPropertyEntity for a
 * CommonCodec, then starts ThreadListen only when localport is non-zero. Inbound, the listener
 * hands each accepted socket to a pooled ThreadAcceptWork, whose procHttp reads the request with
 * readContent, decodes it, forwards it through gcl.sendRequest to the "to" component, then writes
 * the encoded reply as a 200 response and closes the socket. Outbound, procRequest encodes the
 * request and calls sendMsg, which opens a fresh connection with retries, posts the data and
 * decodes the reply read by the same readContent. stop clears isRun and connects to the local port
 * so a blocked accept returns.
 */
package com.solvetec.gcl.cifservice.http;

import com.solvetec.gcl.GCLService;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.cifservice.common.CloseDiscardedPolicy;
import com.solvetec.gcl.cifservice.common.CommonCodec;
import com.solvetec.gcl.cifservice.common.PackPropertyEntity;
import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.gcl.content.Content;
import com.solvetec.platform.logback.LogCvt;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.utils.Util;

import edu.emory.mathcs.backport.java.util.concurrent.ArrayBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * 功能说明： HTTP协议通信
 */
public class HttpConnectService2 extends GCLService{
	
	
	/**
	 * 通讯协议处理
	 */
	CommonCodec codec = null;
	/**
	 * 监听端口
	 */
	private int localport = 0;
	/**
	 * 远程ip
	 */
	private String peerip = "127.0.0.1";
	/**
	 * 远程端口
	 */
	private int peerport = 8888;
	/**
	 * 通讯超时
	 */
	private int clientTimeout = 10000;
	/**
	 * 重连次数
	 */
	private int connectTimes = 3;
	/**
	 * 监听超时
	 */
	private int serverTimeout = 10000;
	/**
	 * 处理线程
	 */
	private int threads = 100;
	/**
	 * 组件定位标签
	 */
	private String to ;
	
	/**
	 * 报文压缩属性
	 */
	private PackPropertyEntity ppEntity = new PackPropertyEntity();
	
	
	/**
	 * 通讯模式：短连接（short mode）,长连接（long mode），循环检查模式
	 */
	private String conn_mode = "short mode";
	
	/**
	 * 初始化线程池
	 */
	ThreadPoolExecutor threadPools = null;
	/**
	 * 默认是GBK
	 */
	private String charset = "GBK" ;
	/**
	 * 监听是否运行
	 */
	private boolean isRun = true;
	

	
	/**
	 * 监听线程
	 *
	 */
	class ThreadListen implements Runnable
	{

		/**
		 * Runs on its own thread for the life of the listener; the pool is built here, so no
		 * worker runs until the server socket is bound.
		 */
		@Override
		public void run() {
			ServerSocket server = null;
			try {
				server = new ServerSocket(localport);
				// Core size is threads and the maximum is processors times threads (100 threads on
				// 4 processors gives 400), with a 100 ms keep-alive and a 100-slot queue; overflow
				// goes to CloseDiscardedPolicy.
				threadPools = new ThreadPoolExecutor(threads,Runtime.getRuntime().availableProcessors()*threads,100, TimeUnit.MILLISECONDS, 
						new ArrayBlockingQueue(100), new CloseDiscardedPolicy());
				// Lets even core threads end after 100 ms idle, so an idle listener holds no
				// worker threads.
				threadPools.allowCoreThreadTimeOut(true);
				while (true) {
					try {
						final Socket client = server.accept();
						// isRun is only checked after accept returns, which is why stop opens a
						// connection to this port.
						if(!isRun){
							break;
						}
						// The key becomes the worker thread name, so log lines from one request
						// share one tag.
						String pk = Tools.getOnlyPK()+ "-" + config.gets("to", "DEFAULT");
						threadPools.execute(new ThreadAcceptWork(client,pk));
					} catch (Exception e) {
						LogCvt.error(e.getMessage(), e);
					}
				}
			} catch (Throwable e) {
				LogCvt.error("启动监听异常", e);
			}finally{
				try {
					if (server != null) {
						server.close();
					}		
				} catch (IOException e) {
					LogCvt.error("关闭监听异常", e);
				}
			}
		}
	}
	
	/**
	 * 监听处理线程等待服务端消息到来（短连接）
	 *
	 */
	class ThreadAcceptWork implements Runnable, Closeable
	{
		Socket sock = null;
		String pk = null;
		public ThreadAcceptWork(Socket socket,String pk)
		{
			sock = socket;
			this.pk = pk;
		}
		public void close() throws IOException {
			sock.close();
		}
		public void run() {
			try {
				Thread.currentThread().setName(pk);
				// serverTimeout bounds each blocking read on the accepted socket, so a silent
				// client cannot hold a worker forever.
				sock.setSoTimeout(serverTimeout);
				sock.setSoLinger(false, 0);
		        sock.setTcpNoDelay(true);//是否启用/禁用 TCP_NODELAY（启用/禁用 Nagle 算法）
				procHttp(sock);
			} catch (SocketException e) {
				LogCvt.error("队列里取Socket异常2", e);
			} catch(Throwable ex){
				LogCvt.error("队列里取Socket异常3", ex);
			}
		}
	}
	
	
	/**
	 * The socket is closed in the finally block whatever happens; failures are only logged and no
	 * error status is sent to the client.
	 */
	public void procHttp(Socket sock) {		
		try {			
			//接收请求
			InputStream indata = sock.getInputStream();
			byte[] data = readContent(indata);
			LogCvt.info("["+Thread.currentThread().getName()+"]服务器接收数据:\n["+new String(data,charset)+"]");
			//协议解析
			Content content = codec.deCode(data);
			//组件数据传输
			Response resp = gcl.sendRequest(addr, to, content);
			//相应客户端
			data = codec.enCode(resp.getContent());			
			PrintWriter out = new PrintWriter(sock.getOutputStream(),true);
			out.println("HTTP/1.0 200 OK");
			out.println("Content-Type:text/html;charset=" + charset);
			// Content-Length is the byte length of the encoded reply, not its character count.
			out.println("Content-Length:" + data.length);
			out.print("\r\n");
			out.flush();
			// The body goes straight to the socket stream after the header text is flushed, so the
			// encoded bytes are not re-encoded by the writer.
			sock.getOutputStream().write(data);
			LogCvt.info("["+Thread.currentThread().getName()+"]服务器响应数据:\n["+new String(data,charset)+"]");
		} catch (IOException ex) {
			LogCvt.error("监听异常1", ex);
		} catch (ServiceException e) {
			LogCvt.error("监听异常2", e);
		} catch(Throwable e){
			LogCvt.error("监听异常3", e);
		}finally{
			try {
				if (sock != null) {
					sock.close();
				}
			} catch (IOException e) {
				LogCvt.error("Socket关闭异常", e);
			}
		}
	}
	
	/**
	 * 读取网络数据
	 * @param indata
	 * @return
	 * @throws IOException
	 */
    public  byte[] readContent(InputStream indata) throws IOException{
		// Header lines are read until one equals "\r\n"; "Content-Length: 42\r\n" splits on the
		// first colon to " 42\r\n", which trims to 42. A failure while parsing headers is logged
		// and the body read still runs with the length found so far.
		int contentLength = 0;
		try{
			String line = null;
			do{
				line = readLine(indata, 0);
				if (line.startsWith("Content-Length")) {
					contentLength = Integer.parseInt(line.split(":")[1].trim());
				}
				System.out.print(line);
			}
			while(!line.equals("\r\n"));
		}
		catch(Exception e){
			LogCvt.error("监听读取报文异常",e);
		}
		byte[] data = "".getBytes();
		if (contentLength > 0) {
			data = readBytes(indata, contentLength);
		}
		// Without a Content-Length, if bytes are waiting, the next byte is taken as a length: a
		// byte of 5 reads 5 more bytes. A zero byte or no waiting data leaves the body empty.
		if(contentLength==0&&indata.available()>0){
			int i = indata.read();
			if (i > 0) {
				data = readBytes(indata, i);
			}
		}
		return data;
    }
    
    /**
     * Reads in 8192-byte chunks until length bytes arrive or the stream ends, so an early end
     * returns fewer bytes; a length of 20000 reads 8192, 8192 and then 3616.
     */
    private static byte[] readBytes(InputStream is, int length) throws IOException {
    	ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, 8192));
    	byte[] chunk = new byte[8192];
    	int remaining = length;
    	while (remaining > 0) {
    		int n = is.read(chunk, 0, Math.min(chunk.length, remaining));
    		if (n < 0) {
    			break;
    		}
    		buf.write(chunk, 0, n);
    		remaining -= n;
    	}
    	return buf.toByteArray();
    }
    
    /**
     * With contentLength 0 it reads up to and including the line feed (byte 10), so returned
     * header lines keep their "\r\n" ending. Otherwise it reads contentLength + 1 bytes. Bytes are
     * decoded as GBK regardless of the charset setting, and end of stream throws EOFException.
     */
    private static String readLine(InputStream is, int contentLength) throws IOException{
    	ArrayList lineByteList = new ArrayList();
    	byte readByte ;
    	int total = 0;
    	if(contentLength != 0){
    		do{
    			int r = is.read();
    			if (r == -1) {
    				throw new EOFException();
    			}
    			readByte = (byte)r;
    			lineByteList.add(Byte.valueOf(readByte));
    			total++;
    		}while(total<=contentLength);
    	}else{
    		do{
    			int r = is.read();
    			if (r == -1) {
    				throw new EOFException();
    			}
    			readByte = (byte)r;
    			lineByteList.add(Byte.valueOf(readByte));
    		}while (readByte != 10);
    	}
    	byte[] tmpByteArr = new byte[lineByteList.size()];
    	for(int i =0;i<lineByteList.size();i++){
    		tmpByteArr[i] = (Byte)lineByteList.get(i);
    	}
    	lineByteList.clear();
    	return new String(tmpByteArr,"GBK");
    }
	


	/**
	 * Must run before any request, since procHttp and procRequest both use the codec created here.
	 */
	@Override
	public void init() {
		//定位标签
		to = config.gets("to");
		//服务器监听端口   0不监听
		localport = config.geti("localport",localport);
		//连接IP
		peerip=config.gets("peerip",peerip);
		//连接端口
		peerport=config.geti("peerport",peerport);
		//连接超时
		clientTimeout=config.geti("clienttimeout",clientTimeout);
		//服务器端超时
		serverTimeout=config.geti("servertimeout",serverTimeout);
		//线程数
		threads=config.geti("prothread", threads);
		//连接模式
		conn_mode=config.gets("conn_mode",conn_mode);
		//重连次数
		connectTimes=config.geti("connecttimes", connectTimes);
		//默认字符集
		charset=config.gets("charset", charset);
		//报文压缩属性
		String dataType = config.getnode("pack_property").selectSingleNode("dataType").getText();
		// These pack_property children are read without a guard, unlike lenCode and packMiddle
		// below.
		String isFirst = config.getnode("pack_property").selectSingleNode("isFirst").getText();
		String packStart = config.getnode("pack_property").selectSingleNode("packStart").getText();
		String packLen = config.getnode("pack_property").selectSingleNode("packLen").getText();
		String packFill = config.getnode("pack_property").selectSingleNode("packFill").getText();
		String mode = config.getnode("pack_property").selectSingleNode("mode").getText();
		String lib = config.getnode("pack_property").selectSingleNode("lib").getText();
		// lenCode and packMiddle are optional: a missing node or empty text both fall back to "0".
		String lencode = "0";
		try{
			lencode = config.getnode("pack_property").selectSingleNode("lenCode").getText();
		}catch(Exception e){
			lencode = "0";
		}
		if(lencode==null||lencode.equals("")) lencode="0";
		String packMiddle = "0";
		try{
			packMiddle = config.getnode("pack_property").selectSingleNode("packMiddle").getText();
		}catch(Exception e){
			packMiddle = "0";
		}
		if(packMiddle==null||packMiddle.equals("")) packMiddle="0";
		
		// Numeric fields go through Integer.parseInt, so non-numeric configuration text throws
		// NumberFormatException.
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
		
		// The codec receives the filled entity before the listener starts, so inbound decoding
		// sees the final settings.
		codec = new CommonCodec(config);
		codec.setPpEntity(ppEntity);
		
		// A localport of 0 means outbound only, with no listener thread.
		if(this.localport != 0){
			new Thread(new ThreadListen(),"ThreadListen").start();
		}
	}
		
	
	/**
	 * 短模式连接通讯发送接收信息
	 * @param data
	 * @return
	 * @throws ServiceException
	 */
	public Content sendMsg(byte[] data) throws ServiceException{
		
		// Short mode: each call opens, uses and closes its own socket.
		Socket sock = null;
		Content content = null;
		int conntimes = 0;
		DataOutputStream out = null;
		BufferedReader in = null;
		try{
			while(true)
			{
				// Checked before each attempt, so connectTimes 3 allows four attempts: conntimes
				// reaches 4 after the fourth failure, and 4 > 3 throws. A connectTimes of 0 or
				// less retries without limit.
				if(connectTimes > 0 && conntimes > connectTimes){
					LogCvt.error("通讯异常1 连接"+peerip+":"+peerport+"超时!");
					throw new ServiceException("通讯异常1",1);
				}
				conntimes++;
				try
				{
					sock = new Socket();
					// The connect timeout falls back to 10000 ms when clientTimeout is 0 or less,
					// while setSoTimeout takes the raw value, where 0 means reads wait
					// indefinitely.
					sock.connect(new InetSocketAddress(peerip,peerport),clientTimeout<=0? 10000 : clientTimeout);
					sock.setSoTimeout(clientTimeout);
					sock.setSoLinger(false, 0);
					sock.setTcpNoDelay(true);						
					break;
				}
				catch (Throwable ce)
				{
					try {
						// Waits 10 ms between failed attempts so retries do not spin.
						Thread.sleep(10);
					} catch (InterruptedException e1) {
						LogCvt.error("创建连接异常1",e1);
					}
				}

			}					
			// create output stream
			out = new DataOutputStream(sock.getOutputStream());
			// Content-Length is data.length, the byte count of the already encoded body.
			StringBuffer sb = new StringBuffer();
			sb.append("POST / HTTP/1.0\r\n");
			sb.append("Cookie: \r\n");
			sb.append("Content-Type: application/x-www-form-urlencoded\r\n");
			sb.append("User-Agent:	\r\n");
			sb.append("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*\r\n");
			sb.append("Connection: Keep-Alive\r\n");
			sb.append("Content-Length: " + data.length + "\r\n");
			sb.append("\r\n");
			out.write(sb.toString().getBytes());
			LogCvt.info("发送数据:" + new String(data));
			out.write(data);
			out.flush();

			LogCvt.info("["+Thread.currentThread().getName()+"]发送请求数据:\n" + new String(data,charset));
					
			// 读取服务端响应数据
			data = readContent(sock.getInputStream());
			LogCvt.info("["+Thread.currentThread().getName()+"]服务器响应数据:\n" + new String(data,charset));
			content = codec.deCode(data);

		}catch (SocketException se){
			
			//不是业务异常，当作通讯异常处理
			LogCvt.error("通讯异常1", se);
			// SocketException maps to code 1, timeouts to code 2, and other I/O errors to code 3;
			// the timeout catch must come after this one only because the two types are unrelated.
			throw new ServiceException("通讯异常1",se.getCause(),1);
		}
		catch (SocketTimeoutException ste)
		{	
			LogCvt.error("通讯异常2", ste);
			throw new ServiceException("通讯异常2",ste.getCause(),2);
		}
		catch (IOException ioe)
		{
			LogCvt.error("通讯异常3", ioe);
			throw new ServiceException("通讯异常3",ioe.getCause(),3);
		}
		catch (ServiceException e)
		{
			// Rethrown as-is so the retry-exhaustion code 1 is not rewrapped by the Throwable
			// branch below.
			throw e;
		}
		catch (Throwable t)
		{
			LogCvt.error("通讯异常2", t);
			throw new ServiceException("通讯异常2",t.getCause(),2);
		}finally{

			Util.sleep(1);
			
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e1) {
				LogCvt.error("关闭流异常", e1);
			}
			
			try {
				if (sock != null) {
					sock.close();
				}
			} 
			catch (IOException e) 
			{
				LogCvt.error("关闭Socket异常", e);
				throw new ServiceException("关闭Socket异常",e.getCause(),2);
			}
		}
		return content;
	}


	/**
	 * No busy state is tracked.
	 */
	@Override
	public void isBusy() {
		
	}

	/**
	 * Marks the codec as a request with setReqFlag(1) before encoding, adds the HEAD part, then
	 * sends and hands the decoded reply back through response.send().
	 */
	@Override
	public void procRequest(Request request, Response response)throws ServiceException {
		
		try {
			//打包
			codec.setReqFlag(1);
			byte[] data = codec.enCode(request.getContent());
			//添加HEAD报文
			data = codec.wirteContent(data);
			//发送信息
			Content content = this.sendMsg(data);
			//赋值
			response.setContent(content);
			//返回
			response.send();			
		} catch (ServiceException e) {
			LogCvt.error("消息处理异常1", e);
			throw e;
		}catch(Throwable ex){
			LogCvt.error("消息处理异常2", ex);
			// Anything other than a ServiceException is wrapped with code 4.
			throw new ServiceException("消息处理异常",ex.getCause(),4);
		}
	
	}


	@Override
	public void stop() {
		try {
			isRun = false;
			if(this.localport != 0){
				// The throwaway connection wakes the listener's accept call, so it sees isRun
				// false and closes the server socket.
				Socket s = new Socket("127.0.0.1", localport);
				s.close();
				LogCvt.info("监听服务["+addr+"],端口["+localport+"] 销毁..");
			}
		}
		catch (Exception e) {
			LogCvt.error(e.getMessage(),e);
		}
		
	}
}
