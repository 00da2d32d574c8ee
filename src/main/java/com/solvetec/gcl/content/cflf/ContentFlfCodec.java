/*
 * Turns FLF wire bytes into a ContentFlf and back, using one shared instance. Decode cuts the text
 * into head, body and foot by their brace markers. It slices head and foot by the byte widths in
 * ContentFlf's tables and splits the body on colons. Encode renders body and foot first, because
 * their byte lengths plus the fixed head length set the head's MesgLen before the head is
 * rendered. Each step reads the charset from the config and falls back to DEFAULT_CHARSET.
 */
package com.solvetec.gcl.content.cflf;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.gcl.content.converter.FLF2XML;
import com.solvetec.gcl.content.converter.XML2FLF;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.platform.Config;

/**
 * Flf报文编解码对象. 
 */
public class ContentFlfCodec extends ContentCodec {
	
	static ContentFlfCodec inst = new ContentFlfCodec(); 
	
	public static ContentFlfCodec getInstance(){
		return inst;
	}
	
	@Override
	public ParseResult<? extends Content> decode(byte[] inBytes, Config cfg)
			throws Exception
	{
		ParseResult<ContentFlf> result = new ParseResult<ContentFlf> ();
		result.content = new ContentFlf();
		// The whole input is reported as consumed, including any bytes after the foot.
		result.nConsume= inBytes.length;

		String recvstr  = new String( inBytes,cfg.gets("charset",DEFAULT_CHARSET) );
		
		
		// The head runs from the first "{1:" to the first "}" inclusive; arr_head must hold at
		// least 82 bytes, or the copy loop throws.
		String recv_head = recvstr.substring(recvstr.indexOf(ContentFlf.perfix_head) , recvstr.indexOf(ContentFlf.suffix_head) + 1);
		err("报文头："+recv_head.length());
		byte[] arr_head  = recv_head.getBytes(cfg.gets("charset",DEFAULT_CHARSET) );
		
		FLFHead hd = new FLFHead();
		int idx = 0;
		// Fields are cut by byte width in table order, so under a multi-byte charset a width
		// counts bytes, not characters.
		for(int i=0; i < ContentFlf.headFields.length; i++){
			int curlen = Integer.parseInt( ContentFlf.headFields[i][1] ) ;
			byte[] b = new byte[curlen];
			System.arraycopy(arr_head, idx, b, 0, curlen);
			hd.setVal(ContentFlf.headFields[i][0], new String(b,cfg.gets("charset",DEFAULT_CHARSET)));
			idx += curlen;
		}
		err(hd.getAll());
		result.content.setHead( hd );
		
		// Drops everything up to the head's closing brace, so the following indexOf calls find the
		// body's markers rather than the head's.
		recvstr = recvstr.substring(recvstr.indexOf(ContentFlf.suffix_head)+1);
		String recv_body = recvstr.substring(recvstr.indexOf(ContentFlf.perfix_body) , recvstr.indexOf(ContentFlf.suffix_body) + 1);
		err("报文体："+recv_body.length());
		FLFBody bd = new FLFBody();
		// Strips "{2:" and the closing "}", leaving ":key:value:key:value...".
		recv_body = recv_body.substring(ContentFlf.perfix_body.length(), recv_body.length() - ContentFlf.suffix_body.length());
		
		// Keys and values must not contain ":" or "}", otherwise the key/value pairing shifts. The
		// limit -1 keeps a trailing empty value, e.g. ":0320:".
		String [] str_arr_body = recv_body.split(ContentFlf.separator_body, -1);
		
		// body is ":key:value:key:value...", so element 0 is empty
		for(int i=1; i < str_arr_body.length;){
			// Java evaluates arguments left to right, so the first i++ reads the key and the
			// second reads the value; for example ":0250:X" stores FLF_0250 = X.
			bd.setVal(ContentFlf.CONTENTFLF_PERFIX_ + str_arr_body[i++], str_arr_body[i++]);
		}
		err(bd.getAll());
		result.content.setBody( bd );
		
		recvstr = recvstr.substring(recvstr.indexOf(ContentFlf.suffix_body)+1);
		// The foot is located the same way, in the text left after the body's closing brace.
		String recv_foot = recvstr.substring(recvstr.indexOf(ContentFlf.perfix_foot) , recvstr.indexOf(ContentFlf.suffix_foot) + 1);
		err("报文尾："+recv_foot.length());
		
		byte[] arr_foot  = recv_foot.getBytes(cfg.gets("charset",DEFAULT_CHARSET) );
		FLFFoot ft = new FLFFoot();
		idx = 0;
		for(int j=0; j < ContentFlf.footFields.length; j++){
			int curlen = Integer.parseInt( ContentFlf.footFields[j][1] ) ;
			byte[] b = new byte[curlen];
			System.arraycopy(arr_foot, idx, b, 0, curlen);
			ft.setVal(ContentFlf.footFields[j][0], new String(b,cfg.gets("charset",DEFAULT_CHARSET)));
			idx += curlen;
		}
		err(ft.getAll());
		result.content.setFoot( ft );
		return result;
	}
	
	/**
	 * For example, a 100-byte body and a 36-byte foot give 100+36+82 = 218, which is written into
	 * the 6-wide, zero-filled MesgLen field; a total above six digits makes FLFHead.toString throw
	 * NumberFormatException.
	 */
	public byte[] encode(Content content, Config cfg) throws Exception {
		StringBuffer strBuf = new StringBuffer();
		
		String bodyStr = ((ContentFlf)content).getBody().toString( cfg );
	
		String footStr = ((ContentFlf)content).getFoot().toString( cfg );
		int totalLen = bodyStr.getBytes( cfg.gets("charset",DEFAULT_CHARSET)).length + footStr.getBytes( cfg.gets("charset",DEFAULT_CHARSET)).length + ContentFlf.HEAD_LENGTH_;
		FLFHead head = ((ContentFlf)content).getHead();
		head.setVal(ContentFlf.LENGTH_TAG_, totalLen + "");
		strBuf.append( head.toString( cfg ) );
		strBuf.append( bodyStr ).append( footStr );
		
		return strBuf.toString().getBytes( cfg.gets("charset",DEFAULT_CHARSET));
	}
	
	public void err(Object obj){
	}
	
	/**
	 * Round-trips a sample message: it decodes it, converts it to XML and back, re-encodes it, and
	 * prints the XML and the result to stderr.
	 */
	static public void main(String[] args) throws Exception {
		String TestStr = "{1:0000605K50030000000000000000000088078 0713  _61                               }"
		+"{2::0250:张三:0660:1:0620:110101199001011234:0670:1:0630:13800000000:0710:0:"
		+"0320::0300:6200000000000000001:0270:张三:0860:88078:0310:6200000000000000002:0260:张三:"
		+"0870:88138:0680:0:0690:3:0700:1:0330:0000000018002638:0880:0723:0790:153F1A412F818657:1017:1:"
		+"1016:110101199001011234:101H:1:101I:110101199001011234:"
		+"0400:000000002000:0480:5:FILE:"
		+"3220100000200000000000200000033201000002000000000002000000341010000020000000000020000006110100000200000000000200000022101000002000000000002000000}"
		+"{C:0123456789ABCDEF0123456789ABCDEF}";
		
		ContentFlf flf = (ContentFlf)ContentFlfCodec.getInstance().decode(TestStr.getBytes(), new Config()).content;
		
		FLF2XML f2x = new FLF2XML() ;
		ContentXml xml = (ContentXml) f2x.convert( flf );
		
		System.err.println( xml.getRoot().asXML());
		
		XML2FLF x2f = new XML2FLF();
		ContentFlf f = (ContentFlf) x2f.convert( xml );
		byte[] b = ContentFlfCodec.getInstance().encode(f, new Config());
		System.err.println(new String(b));
	}
}
