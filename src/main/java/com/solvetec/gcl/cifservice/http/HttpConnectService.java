/*
 * Bridges HTTP traffic and the GCL bus in both directions. When a local port is configured, init
 * starts a listener thread that hands each accepted socket to a pool worker. The worker skips the
 * HTTP header lines, reads and decodes the body with the codec, forwards it to the configured
 * destination through gcl.sendRequest, and writes the encoded reply back as an HTTP/1.0 response.
 * Outbound, procRequest encodes and frames a request and POSTs it to peerip through sendMsg. init
 * must run first, since it builds the codec that both paths share.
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

import edu.emory.mathcs.backport.java.util.concurrent.ArrayBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpConnectService extends GCLService{
	/**
	 * Built in init from the config and the pack_property settings; both the listener workers and
	 * sendMsg use this one instance.
	 */
	CommonCodec codec = null;
	private int localport = 0;
	private String peerip = "127.0.0.1";
	private int peerport = 8888;
	private int clientTimeout = 10000;
	private int connectTimes = 3;
	private int serverTimeout = 10000;
	private int threads = 100;
	/**
	 * Destination that inbound messages are forwarded to; read from config key "to" with no
	 * default.
	 */
	private String to ;
	private PackPropertyEntity ppEntity = new PackPropertyEntity();
	private String conn_mode = "short mode";
	ThreadPoolExecutor threadPools = null;
	private String charset = "GBK";
	/**
	 * Cleared by stop; the listener checks it after each accept returns.
	 */
	private boolean isRun = true;

	/**
	 * Runs on its own thread and blocks on accept, so one thread owns the ServerSocket for the
	 * whole life of the service.
	 */
	class ThreadListen implements Runnable {
		public void run() {
			ServerSocket server = null;
			try {
				server = new ServerSocket(localport);
				// Pool holds up to processors*threads workers; once 100 tasks are queued and it is
				// full, the oldest queued connection task is discarded and its socket closed.
				threadPools = new ThreadPoolExecutor(threads,
						Runtime.getRuntime().availableProcessors() * threads,
						100L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(
								100), new CloseDiscardedPolicy());
				// Lets even core threads end after the 100 ms keep-alive, so an idle pool shrinks
				// to zero threads.
				threadPools.allowCoreThreadTimeOut(true);
				while (true) {
					try {
						Socket socket = server.accept();
						// Checked after accept rather than before it, so the dummy connection
						// opened by stop wakes the blocked accept and the loop then exits, closing
						// the server in finally.
						if (!isRun) {
							break;
						}
						// Names the worker thread with a key from Tools.getOnlyPK, a hyphen and
						// the "to" setting (or DEFAULT), so log lines from one connection can be
						// matched.
						String pk = Tools.getOnlyPK()+"-"+config.gets("to","DEFAULT"); 
						threadPools.execute(new ThreadAcceptWork(socket,pk));
					} catch (Exception ex) {
						LogCvt.error(ex.getMessage(),ex);
					}
				}
			} catch (Throwable t) {
				LogCvt.error("启动监听异常", t);
			}finally{
				try{
					if(server != null){
						server.close();
					}
				}catch(IOException ie){
					LogCvt.error("关闭监听异常", ie);
				}
			}
		}
	}

	/**
	 * Runs one accepted connection on a pool thread. It is Closeable, so the task can be closed
	 * without being run, which closes its socket.
	 */
	class ThreadAcceptWork implements Runnable, Closeable {
		Socket sock = null;
		String pk = null;
		public ThreadAcceptWork(Socket socket,String pk) {
			sock = socket;
			this.pk = pk;
		}
		public void close() throws IOException {
			sock.close();
		}
		public void run() {
			try {
				Thread.currentThread().setName(pk);
				// Reads on the accepted socket fail with a timeout after serverTimeout ms, so a
				// stalled client cannot hold a worker indefinitely.
				sock.setSoTimeout(serverTimeout);
				sock.setSoLinger(false, 0);
				// Turns off Nagle's algorithm so the short header lines and body go out without
				// delay.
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
	 * Serves one request per connection: the socket is always closed in finally, so keep-alive is
	 * never supported.
	 */
	public void procHttp(Socket sock) {
		try {
			DataInputStream indata = new DataInputStream(sock.getInputStream());
			StringBuffer sBuf = new StringBuffer();
			try{
				byte b;
				// Reads one byte at a time up to each line feed. Each header line is collected and
				// then thrown away, and a line that is blank after trim ends the header section.
				// Because trim strips the trailing carriage return, "\r\n" counts as blank.
				while ((b = indata.readByte())!=-1){
					if(b == 0x0a){
						if(sBuf.toString().trim().equals("")){
							break;
						}
						sBuf = new StringBuffer();
					}else{
						sBuf.append((char)b);
					}
				}
			}catch(Exception e){
				LogCvt.error("监听读取报文异常", e);
			}
			// The body is not sized from Content-Length; the codec reads it from the stream using
			// its own framing rules.
			byte data[] = codec.readContent(indata);
			LogCvt.info("["+Thread.currentThread().getName()+"]服务器接收数据:\n["+new String(data,charset)+"]");
			Content content = codec.deCode(data);
			// Synchronous: the worker waits on the bus for the reply before writing anything back.
			Response resp = gcl.sendRequest(addr, to, content);
			byte replyData[] = codec.enCode(resp.getContent());
			// autoFlush is true, so each println is flushed before the raw body bytes are written
			// at the end.
			PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
			out.println("HTTP/1.0 200 OK");
			out.println("Content-Type:text/html;charset="+charset);
			// Uses the encoded byte count, not the character count, so it stays correct for
			// multi-byte text in the configured charset.
			out.println("Content-Length:"+replyData.length);
			out.println("");
			sock.getOutputStream().write(replyData);
			LogCvt.info("["+Thread.currentThread().getName()+"]服务器响应数据:\n["+new String(replyData,charset)+"]");
			
		} catch (IOException ex) {
			LogCvt.error("监听异常1", ex);
		}catch(ServiceException se){
			LogCvt.error("监听异常2", se);
		}catch (Throwable ex) {
			LogCvt.error("监听异常3", ex);
		}finally{
			try{
				if(sock != null){
					sock.close();
				}
			}catch(IOException ie){
				LogCvt.error("Socket关闭异常", ie);
			}
		}
	}

	@Override
	public void init() {
		to = config.gets("to");
		localport = config.geti("localport", localport);
		peerip = config.gets("peerip", peerip);
		peerport = config.geti("peerport", peerport);
		clientTimeout = config.geti("clienttimeout", clientTimeout);
		serverTimeout = config.geti("servertimeout", serverTimeout);
		threads = config.geti("prothread", threads);
		conn_mode = config.gets("conn_mode", conn_mode);
		connectTimes = config.geti("connecttimes", connectTimes);
		charset = config.gets("charset", charset);
		String dataType = config.getnode("pack_property").selectSingleNode("dataType").getText();
		String isFirst = config.getnode("pack_property").selectSingleNode("isFirst").getText();
		String packStart = config.getnode("pack_property").selectSingleNode("packStart").getText();
		String packLen = config.getnode("pack_property").selectSingleNode("packLen").getText();
		String packFill = config.getnode("pack_property").selectSingleNode("packFill").getText();
		String mode = config.getnode("pack_property").selectSingleNode("mode").getText();
		String lib = config.getnode("pack_property").selectSingleNode("lib").getText();
		// lenCode and packMiddle are optional: a read failure or an empty value leaves "0". The
		// other pack_property fields are read without a fallback.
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
		// parseInt throws NumberFormatException for a non-numeric dataType, packStart, packMiddle,
		// packLen or lenCode, so init fails there.
		ppEntity.setDatatype(Integer.parseInt(dataType));
		ppEntity.setFirst(Boolean.parseBoolean(isFirst));
		ppEntity.setStart(Integer.parseInt(packStart));
		ppEntity.setMiddle(Integer.parseInt(packMiddle));
		ppEntity.setLen(Integer.parseInt(packLen));
		ppEntity.setFill(packFill);
		ppEntity.setMode(mode);
		ppEntity.setLib(lib);
		ppEntity.setConn(conn_mode);
		ppEntity.setLencode(Integer.parseInt(lencode));
		codec = new CommonCodec(config);
		codec.setPpEntity(ppEntity);
		// A localport of 0, the default, starts no listener; the service then only sends outbound.
		if (this.localport != 0)
		{
			new Thread(new ThreadListen(),"ThreadListen").start();
		}
	}

	@Override
	public void isBusy() {
	}

	@Override
	public void procRequest(Request request, Response response)
			throws ServiceException {

		try {
			// Sets the request flag before enCode is called, and wirteContent then frames the
			// encoded bytes before they are sent.
			codec.setReqFlag(1);
			byte data[] = codec.enCode(request.getContent());
			data = codec.wirteContent(data);
			response.setContent(sendMsg(data));
			response.send();
		} catch(ServiceException se){
			LogCvt.error("消息处理异常1",se);
			throw se;
		}catch (Throwable e) {
			LogCvt.error("消息处理异常2", e);
			throw new ServiceException("消息处理异常", e.getCause(), 4);
		}
	

	}

	/**
	 * peerip is used as the whole URL string, while peerport only appears in the timeout log
	 * message.
	 */
	public Content sendMsg(byte[] data) throws ServiceException {
		
		Content content = null;
		int conntimes = 0;
		HttpURLConnection connection = null;
		DataOutputStream out = null;
		DataInputStream in = null;
		try {
			// A connectTimes of 0 or less retries without limit. Otherwise there are connectTimes
			// + 1 attempts; with 3, conntimes runs 1 to 4. Only failures while building the URL or
			// opening the connection are retried, each after a 10 ms pause; I/O errors after that
			// leave through the catches.
			while(connectTimes <= 0 || conntimes <= connectTimes)
			{
				conntimes++;
				URL url = null;
				try{
					url  = new URL(peerip);
					connection = (HttpURLConnection)url.openConnection();
					connection.setConnectTimeout(clientTimeout);
					connection.setReadTimeout(clientTimeout);
				}catch(Exception ie){
					ie.printStackTrace();
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						LogCvt.error("创建连接异常1", e);
					}
					continue;
				}
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "text/xml");
				connection.setRequestProperty("Content-Length", data.length+"");
				out = new DataOutputStream(connection.getOutputStream());
				out.write(data);
				LogCvt.info("发送请求数据:\n["+new String(data,charset)+"]");
				
				in = new DataInputStream(connection.getInputStream());
				byte rdata[] = codec.readContent(in);
				LogCvt.info("接收响应数据:\n["+new String(rdata,charset)+"]");
				content = codec.deCode(rdata);
				return content;
			}
			// Reached only when every attempt failed before the request was written.
			LogCvt.error("通讯异常1 连接"+peerip+":"+peerport+"超时!");
			throw new ServiceException("通讯异常1", 1);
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
			throw e;
		} catch (Throwable e) {
			LogCvt.error("通讯异常2", e);
			throw new ServiceException("通讯异常2", e.getCause(), 2);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				LogCvt.error("关闭流异常", e);
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

	}

	@Override
	public void stop() {
		try {
			this.isRun = false;
			if(localport != 0 ){
				// Connects to the local port only to unblock the listener's accept call after
				// isRun has been cleared.
				Socket s = new Socket("127.0.0.1", this.localport);
				s.close();
				LogCvt.info("监听服务[" + this.addr + "],端口[" + this.localport + "] 销毁..");
			}
		} catch (Exception e) {
			LogCvt.error(e.getMessage(), e);
		}
	}
}
