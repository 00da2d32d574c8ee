/*
 * Frames and unframes messages for a socket service, using a layout taken from a
 * PackPropertyEntity: an optional header of start bytes, then a length field of len bytes encoded
 * per lencode, then the body. setPpEntity must run before readContent, wirteContent or procLength,
 * since they read mode, len, con and lib from the fields it fills. Inbound, readContent pulls one
 * frame from a stream and deCode turns it into Content through the codec class named by lib.
 * Outbound, enCode produces bytes and wirteContent puts the length field in front. procLength
 * converts between the value stored in the length field and the body length.
 */
package com.solvetec.gcl.cifservice.cardtest;

import com.solvetec.gcl.cifservice.common.PackPropertyEntity;
import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.platform.Config;
import com.solvetec.platform.logback.LogCvt;
import com.solvetec.platform.utils.Util;

import java.io.DataInputStream;
import java.io.IOException;

public class CodecCardTestSvr {

    /**
     * When true the length field opens the frame and readContent returns only the body; when false
     * a header of start bytes comes first and the whole frame is returned.
     */
    boolean first ;
    
    /**
     * <b>含义</b>长度字段前报头的字节数
     */
    int start;   
    int len;

    
    String fill;               //长度字段填充字符
    
    String lib;    //报文编解码类名
    
    String con;	   //连接模式
    
    String mode;   //报头长度包含的模式信息 C 纯报文，L+C 除报头外全为报文内容，H+L+C报头+报文
    /**
     * Radix for a text length field; encodeHeadLength produces digits only for 10 and 16.
     */
    int type;
    Config cfg;
	/**解码请求报文标记，用来标识待解码报文是否来自CB的请求报文*/
	private int reqFlag=1;
	
    /**
     * <b>含义</b>长度字段存储格式
		1  长度字段按二进制大端存储
		2  长度字段按BCD码存储
		3  长度字段按二进制大端存储
		其他 长度字段按字符串存储，进制由type指定
     */
    private int lencode=0;
	private  PackPropertyEntity ppEntity ;;

    /**
     * When the length field leads the frame, makes readContent return the body as hex text instead
     * of raw bytes.
     */
    private Boolean isHex=false;
    
	/**
	 * 获取 PackPropertyEntity的值
	 * @return
	 */
	public PackPropertyEntity getPpEntity() {
		return ppEntity;
	}
	
	

	/**
	 * 获取解码请求报文标记，用来标识待解码报文是否来自CB的请求报文
	 * @return
	 */
	public int getReqFlag() {
		return reqFlag;
	}
	
	/**
	 * 设置解码请求报文标记，用来标识待解码报文是否来自CB的请求报文
	 */
	public void setReqFlag(int reqFlag) {
		this.reqFlag = reqFlag;
	}


	/**
	 * 设置 PackPropertyEntity 的值
	 */
	public void setPpEntity(PackPropertyEntity ppEntity) {
		// Values are copied into fields here, so later changes to the entity take effect only
		// after this is called again.
		this.ppEntity = ppEntity;
		
		  first = this.ppEntity.isFirst();
		  mode = this.ppEntity.getMode();
		  start = this.ppEntity.getStart();
		  len = this.ppEntity.getLen();
	      fill = this.ppEntity.getFill();
	      lib=this.ppEntity.getLib();
	      con=this.ppEntity.getConn();
	      type=this.ppEntity.getDatatype();
	      lencode = this.ppEntity.getLencode();
	}
	public CodecCardTestSvr(){
		cfg=new Config();		
	}
	public CodecCardTestSvr(Config cfg,Boolean isHex){
		this.cfg=cfg;
		this.isHex=isHex;
	}
	/**
	 * 数据转换
	 * @param type 处理类型， write 写数据时使用，read 读数据时使用
	 * @param length 例如 全文10字节，mode= lc+3
	 * 如果type=write,处理返回13
	 * 如果type=read,处理返回7
	 * @return
	 */
	public int procLength(String type,int length){
		
		// Example with len=4 and start=6: reading with L+C turns a field value of 14 into a
		// 10-byte body, and H+L+C turns 30 into 20.
		if ("read".equalsIgnoreCase(type)) {
			
			if(mode.equalsIgnoreCase("H+L+C")){
				
				//头+长度+内容
				return length-start-len;
			}else if (mode.equalsIgnoreCase("L+C")) {
				
				//长度+内容
				return length-len;
			}else if (mode.equalsIgnoreCase("C")) {
				
				//纯内容
				return  length;
			}else {
				// Extended modes carry an adjustment after the first two characters: "E+5" adds 5
				// to the field value and "E-3" subtracts 3; other text after "E" yields 0.
				if (mode.startsWith("E") && mode.length()>2) {
					int iLen = Integer.parseInt(mode.substring(2));
					
					if (mode.startsWith("E+")) {
						
						//增加iLen
						return length + iLen;
					}else if (mode.startsWith("E-")) {
						
						//减去iLen
						return length - iLen;
					}else {
						//后续扩展其他模式
						return 0;
					}

				}else {
					
					return 0;
				}
			}
		}else {
			// Writing handles only L+C and C; every other mode yields 0 here, e.g. L+C with len=4
			// turns a 10-byte body into 14.
			if (mode.equalsIgnoreCase("L+C")) {				
				//长度+内容
				return length+len;
			}else if (mode.equalsIgnoreCase("C")) {
				
				//纯内容
				return  length;
			}else {
				return 0;
				//TODO:后续扩展其他模式
			}
		}
	}
	
	
	/**
     * 
     * <b>函数名称</b>：decodeHeadLength<br>
     * <b>函数描述</b>:按字节长度解析报文
     *
     * @param blen
     * @return int
     */
    private int decodeHeadLength(byte[] blen){
         int length=0;
         // Modes 1 and 3 both parse the hex text of the raw bytes in base 16, so bytes 0x01 0x2C
         // give 300.
         if(lencode==1 || lencode==3){
            // 按大端存储，直接解析成int值
            length=Integer.parseInt(Util.hex(blen),16);	
         }
         else if(lencode==2){
                StringBuffer sb=new StringBuffer(blen.length*2);
                //BCD码，每个半字节一位十进制数
                for(int i=0;i<blen.length;i++){
                    // Each byte holds two decimal digits, high nibble first: bytes 0x01 0x23 give
                    // "0123", which parses as 123.
                    sb.append((blen[i]>>>4)&0x0f).append(blen[i]&0x0f);
                }
                length=Integer.parseInt(sb.toString(),10);
         }
         else{
        	 // Text mode decodes with the platform default charset, trims padding spaces, then
        	 // parses in radix type, so "  42" with type 10 gives 42.
        	 String sLen = new String(blen);
        	 sLen=sLen.trim();
        	 length=Integer.parseInt(sLen, type);
         }
         //如果是纯内容的情况下 上面得到的长度 作为内容实际长度
        return length;
         
    }
	/**按lencode编码报文长度字段
	 * @param contentlen 需要写入长度字段的长度值
	 * @return
	 */


    private byte[] encodeHeadLength(int contentlen) {
         byte[] bLen = new byte[len];
         byte[] bLenByte;
         if(lencode==1){
             bLenByte = new byte[4];
             bLenByte[0] = (byte) ((contentlen >>> 24) & 0xFF);                
             bLenByte[1] = (byte) ((contentlen >>> 16)& 0xFF);                
             bLenByte[2] = (byte) ((contentlen >>> 8)& 0xFF);                
             bLenByte[3] = (byte) (contentlen & 0xFF);
             // Keeps the low-order bytes right-aligned in len bytes: 300 with len=2 gives 0x01
             // 0x2C.
             for(int i=1;i<=bLenByte.length && i<=len ;i++){
                 bLen[len-i]=bLenByte[bLenByte.length-i];
             }
             return bLen;
         } else if(lencode==2){
                String length=String.valueOf(contentlen);
                //奇数长度前面添0
                if(length.length()%2==1){
                    // BCD needs an even digit count, so 123 becomes "0123" and then bytes 0x01
                    // 0x23.
                    length="0"+length;
                }
                 bLenByte = new byte[length.length()/2];
                for(int i=0;i<bLenByte.length;i++){
                    bLenByte[i]=(byte)(((Integer.parseInt(length.substring(i*2, i*2+1))<<4)+Integer.parseInt(length.substring(i*2+1, i*2+2)))&0xff);
                    
                }
                for(int i=1;i<=bLenByte.length && i<=len ;i++){
                    bLen[len-i]=bLenByte[bLenByte.length-i];
                }
                return bLen;
         }  else if(lencode==3){
             for(int i=0;i<len;i++){
                 // Big-endian, least significant byte last; this branch returns through the final
                 // statement.
                 bLen[len-i-1] = (byte) ((contentlen >>> i*8) & 0xFF);   
            }
             
         }
         else{
        	 String length="";
                if(type==16){
                     length=Integer.toHexString(contentlen);
                }
                else if(type==10){
                     length=contentlen+"";
                }
                // Left-pads with fill until there are at least len characters, so 42 with fill "0"
                // and len 4 gives "0042".
                while(length.length()<len){
            	length=fill+length;
                }
                bLen=length.getBytes();
                return bLen;
         }
         return bLen;
    }


	
    /**
     * 函数名称readContent
     * 函数描述：按照配置好的报文格式，通过DataInputStream 读取报文
     * @param in
     * @return
     * @throws IOException
     */
	public  byte[] readContent(DataInputStream in) throws IOException{
		
		if (first) {
			
			byte[] blen = new byte[len];
			in.readFully(blen,0,len);
			int length=decodeHeadLength(blen);
			
			// In long-connection mode a zero length field is a probe, so the raw length bytes are
			// returned as the message and no body is read.
			if(con.equals("long mode") &&  length==0)	{   //长链接探测请求
				
				return blen ;
			}else{
				
				//到目前为止 length获取到了内容长度
				length=procLength("read",length);

				//获取内容，有纯内容 L+C C H+L+C，返回content
				byte[] bcontent =null;
				if(this.isHex){
					StringBuffer strb=new StringBuffer(length);
					// Counts hex characters, not bytes read, so length is treated as the size of
					// the resulting hex text.
					for(int num=0;num<length;){
						String hexTmp=Util.hex(in.readByte());
						strb.append(hexTmp);
						num=num+hexTmp.length();
					}
					bcontent=strb.toString().getBytes();
				}else{
					bcontent=new byte[length];
					in.readFully(bcontent,0,length);	
				}
				return bcontent;
			}

		}else {
			
			//开始获取报文头
			byte[] head = new byte[start];
			// The header is kept so the returned frame holds header, length field and body in wire
			// order.
			in.readFully(head,0,start);
			//根据start,len,type,fill 获取报文长度
			byte[] blen = new byte[len];
			in.readFully(blen,0,len);
			
			int length=decodeHeadLength(blen);
			LogCvt.info("Decode Head: "+length);
			length=procLength("read",length);
						
			byte[] bcontent = new byte[length];
			in.readFully(bcontent,0,length);
			byte[] allcontent=new byte[start + len+ length];
			
			System.arraycopy(head, 0, allcontent, 0, start);
			System.arraycopy(blen, 0, allcontent, start, len);
			System.arraycopy(bcontent, 0, allcontent, start+len, length);
			return allcontent;
		}
	}
	
	public  Content deCode(byte[] data) throws Exception{
		
		// A new codec is created by reflection on each call, so lib must name a ContentCodec with
		// a no-arg constructor; reqFlag is set on it before decoding.
		ContentCodec codec = (ContentCodec) Class.forName(lib).newInstance();
		  //解码请求报文标记，用来标识待解码报文是否来自CB的请求报文
		   codec.setReqFlag(reqFlag);
		   
		ParseResult<?> result=codec.decode(data,cfg);

		return (Content) result.content;
	}
	
	public byte[] enCode(Content msg) throws Exception{

		ContentCodec codec = (ContentCodec) Class.forName(lib).newInstance();
		 //解码请求报文标记，用来标识待解码报文是否来自CB的请求报文
		   codec.setReqFlag(reqFlag);
		byte[] content = codec.encode(msg, cfg);

		return content;
		
	}
	
	/**
	 * 
	 * 函数名称：wirteContent
	 * 函数描述：按照配置好的格式写入报文
	 * @param data 因为报文信息是XML转义转过来的，或者是底层传递过来的报文信息，添加报文头的工作放在此方法中。最后将处理过的报文数据传入。
	 * @return
	 */
	 
	public byte[] wirteContent(byte[] data){
		
		// When the length field is not first, data is returned unchanged, with no header or length
		// added.
		if (first) {
			
			//根据修改后的lenth创建byte数组
			int contentlen=data.length;
			//处理需要写入length的内容长度
			contentlen=procLength("write",contentlen);
			//转换成byte数组
			byte[]  bLength= encodeHeadLength(contentlen);
			// Output is len bytes of length field followed by the data; the field holds the value
			// adjusted by procLength, not the raw data length.
			byte[] bcontent =new byte[data.length+len];			
			System.arraycopy(bLength, 0, bcontent, 0, len);	
			System.arraycopy(data, 0, bcontent, len, data.length);
			return bcontent;
			
		}else {
			
			//TODO:添加报文头
			return data;
		}
		
	}

}
