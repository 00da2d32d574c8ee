/*
 * Converts between bytes and ContentVlsf through one shared instance made at class load. decode
 * strips an optional leading length field, splits the text into lines of "key value", fills the
 * head until a "content:" line and puts the rest in the body. encode joins the head, body and foot
 * texts, or takes raw data, and can prefix the decimal byte length. Whether these prefix steps run
 * is set by the isFirst entry under pack_property in cfg, which defaults to true.
 */
package com.solvetec.gcl.content.cvlsf;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.platform.Config;
import com.solvetec.platform.pubfunc.Tools;

import java.util.LinkedHashMap;

import org.dom4j.Node;

public class ContentVlsfCodec extends ContentCodec {
	static ContentVlsfCodec inst = null;
	static{
		inst = new ContentVlsfCodec();
	}

	@Override
	public ParseResult<? extends Content> decode(byte[] inBytes,Config cfg) throws Exception 
	{
		ParseResult<ContentVlsf> result = new ParseResult<ContentVlsf>();
		result.content = new ContentVlsf();
		// Set before any prefix is stripped, so the whole input, prefix included, counts as
		// consumed.
		result.nConsume = inBytes.length;

		
		//获得cfg的pack_property.isFirst
		Node pack_property = cfg.getnode("pack_property");
		String isFirst = pack_property == null ? "true" : (pack_property.selectSingleNode("isFirst") == null ? "true" : pack_property.selectSingleNode("isFirst").getText());
		if(!Boolean.parseBoolean(isFirst))
		{
			// pack_property is present here, since a missing node forces isFirst to "true";
			// packLen defaults to 0, and input shorter than packLen makes the array size negative
			// and throws.
			int packLen = Integer.parseInt(pack_property.selectSingleNode("packLen") == null ? "0" : pack_property.selectSingleNode("packLen").getText());
			byte[] tmpInBytes = new byte[inBytes.length - packLen];
			System.arraycopy(inBytes, packLen, tmpInBytes, 0, tmpInBytes.length);
			inBytes = tmpInBytes;
		}
		
		
		String recvstr = new String(inBytes,cfg.gets("charset",DEFAULT_CHARSET));
		
		err(recvstr);
		
		
		LinkedHashMap<String, Object> valMap = new LinkedHashMap<String, Object>();

		
		// Lines split only on \n, so a trailing \r stays in the line. Comparing against "" matches
		// only empty lines, so blank lines are skipped. "content:" in any case closes the head.
		// With the empty foot markers no line closes the body, so the lines left at the end are
		// the body.
		String recvArr[] = recvstr.split(ContentVlsf.Line_separator);
		for(int i=0;i<recvArr.length ;i++){
			String para =  recvArr[i];
			if(para.compareToIgnoreCase(ContentVlsf.perfix_head)==0||para.compareToIgnoreCase(ContentVlsf.suffix_head)==0)
				continue;
			
			if(para.compareToIgnoreCase(ContentVlsf.perfix_body)==0){//content
				// VLSFHead copies the entries, so clearing valMap next does not empty the head.
				result.content.setHead(new VLSFHead(valMap));
				valMap.clear();
			}else if(para.compareToIgnoreCase(ContentVlsf.perfix_foot)==0){
				continue;
			}else if(para.compareToIgnoreCase(ContentVlsf.suffix_foot)==0){
				result.content.setBody(new VLSFBody(valMap));
				valMap.clear();
			}else if(para.compareToIgnoreCase(ContentVlsf.suffix_body)==0){
				continue;
			}else{
				// The key is the text before the first space and the remaining pieces are rejoined
				// with single spaces, so "id 12 34" gives key "id" and value "12 34"; a line with
				// no space gives value "", and a repeated key keeps its last value.
				String[] paraArr =  para.split(ContentVlsf.Para_separator);
				String key = paraArr[0];
				String  val= "";
				if(paraArr.length>1){
					val = paraArr[1];
					for (int j=2;j<paraArr.length;j++) {
						val = val + ContentVlsf.Para_separator + paraArr[j];
					}
				}
				valMap.put(key,  val);
			}
		}
		// Lines after "content:", or every line if none came, end up in the body; foot lines
		// written by encode carry no marker, so they too are read back as body entries.
		if(!valMap.isEmpty())
			result.content.setBody(new VLSFBody(valMap));
		return result;
	}
	@SuppressWarnings("static-access")
	@Override
	public byte[] encode(Content content, Config cfg) throws Exception {
		
		//获得cfg的pack_property.isFirst
		Node pack_property = cfg.getnode("pack_property");
		String isFirst = pack_property == null ? "true" : (pack_property.selectSingleNode("isFirst") == null ? "true" : pack_property.selectSingleNode("isFirst").getText());
		
		byte[] byContent = null;

		if(((ContentVlsf)content).getDataType()==ContentVlsf.BYTETYPE){
			byContent = ((ContentVlsf)content).getData();
		}else{
			StringBuffer strBuf = new StringBuffer();
			String headStr = ((ContentVlsf)content).getHead().toString1(cfg);
			String bodyStr = ((ContentVlsf)content).getBody().toString1(cfg);
			String footStr = ((ContentVlsf)content).getFoot().toString1(cfg);
			strBuf.append(headStr).append(bodyStr).append(footStr);
			// Converted with the configured charset, so the length prefix below counts bytes, not
			// characters.
			byContent = (strBuf.toString().getBytes(cfg.gets("charset",DEFAULT_CHARSET)));		
		}

		if(!Boolean.parseBoolean(isFirst)){
			// Reachable only with pack_property present, since a missing node forces isFirst to
			// "true"; ackPackLen defaults to 8.
			int ackPackLen = Integer.parseInt(pack_property.selectSingleNode("ackPackLen") == null ? "8" : cfg.getnode("pack_property").selectSingleNode("ackPackLen").getText());
			String len = Tools.LeftFill(byContent.length+"", ackPackLen, "0");		//字符长度
			byte[] bcontent = new byte[byContent.length+ackPackLen];
			// Exactly ackPackLen bytes of the filled length text are copied, so that text must be
			// at least ackPackLen bytes long.
			System.arraycopy(len.getBytes(), 0, bcontent, 0, ackPackLen);
			System.arraycopy(byContent, 0, bcontent, ackPackLen, byContent.length);
			return bcontent;
		}else
			return byContent;
	}
	public static ContentVlsfCodec getInstance() {
        return inst;
    }
	public void err(Object obj){
	}
}
