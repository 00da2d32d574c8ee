package com.solvetec.gcl.content.jxfbx;

import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.converter.XML2Jason;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.gcl.content.cxml.ContentXmlCodec;
import com.solvetec.platform.Config;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 *  名称：HxmlBody.java
 *	描述：hxml的主体类,存放xml类数据
 *	内部变量也可以设置成str类型,用于保存xml串
 */
public class HxmlBody {
	
	/**
	 * This map is filled only by setAll and setVal; toString and toString(cfg) never read it.
	 */
	protected HashMap<String,Object> bodyVal=new HashMap<String,Object>();
	protected String bodyxml;
	protected Element bodyroot;//xml的root节点
	protected boolean isStr=false;	//是否由xml串设置
	public HxmlBody(){}

	public String getBodyxml() {
        return bodyxml;
    }

	public void setBodyxml(String bodyxml,Config cfg) throws Exception{
        isStr=true;
        this.bodyxml = bodyxml;
		// bodyxml and isStr are set before parsing, so a parse failure leaves them set beside the
		// previous root. The bytes use the cfg charset, which the decoder reads them with.
		bodyroot=((ContentXml)ContentXmlCodec.getInstance().decode(bodyxml.getBytes(cfg.gets("charset",ContentCodec.DEFAULT_CHARSET)), cfg).content).getRoot();
    }
	public HxmlBody(String bodyxml,Config cfg) throws Exception{
		this.setBodyxml(bodyxml, cfg);
        isStr=true;
    }
	
    @Override
    public String toString() {//返回字符串
        return bodyxml;
    }
	public Element getRoot(){
		return bodyroot;
	}
    
	public void setAll(HashMap<String,Object> inmap)throws Exception{
		// This replaces all earlier values.
		bodyVal.clear();
		bodyVal.putAll(inmap);
	}
	/**
	 * 解析xml串并把转换得到的键值加入body
	 * @param key xml串
	 * @param cfg
	 * @throws Exception
	 */
	public void setVal(String key,Config cfg)throws Exception{
		// Despite its name, key holds XML text. Converted values are merged without clearing, and
		// later keys overwrite earlier ones.
		ContentXmlCodec codec=new ContentXmlCodec();
		ParseResult<ContentXml> result = (ParseResult<ContentXml>) codec.decode(key.getBytes(), cfg);
		XML2Jason xml2json = new XML2Jason();
		ContentMap map = (ContentMap)xml2json.convert(result.content);
		bodyVal.putAll(map.getValues());
	}

	public String toString(Config cfg) throws Exception {
		// This needs a parsed root and changes the declared encoding of that shared document.
		Document document = getRoot().getDocument();
		String charset = cfg.gets("charset",ContentCodec.DEFAULT_CHARSET);
		document.setXMLEncoding(charset);

		OutputFormat format = OutputFormat.createPrettyPrint();// 美化格式
		format.setEncoding(charset);
		format.setIndent("\t");	// 缩进
		ByteArrayOutputStream out = new ByteArrayOutputStream();  
		XMLWriter writer = new XMLWriter(out, format);
		writer.write(getRoot().getDocument());
		writer.flush();
		writer.close();
		// The writer encoded with charset, and toString decodes with it too.
		return out.toString(charset);
	}
}
