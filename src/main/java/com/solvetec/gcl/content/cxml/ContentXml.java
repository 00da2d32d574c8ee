package com.solvetec.gcl.content.cxml;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.platform.Config;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 *  名称：ContentXml
 *	描述：xml消息
 */
public class ContentXml extends Content {
	
	private Element root;//xml根结点
	
	/**
	 * 消息内容类型
	 *@return String
	 */
	@Override
	public String getType() {
		return "my/xml";
	}
	
	public Element getRoot() {
		return root;
	}
	public void setRoot(Element root) {
		this.root = root;
	}

	/**
	 * 转换值并返回int类型数据
	 *@param v
	 *@return int
	 */
	public int v2i(Object v) {
		// Non-numeric or empty strings make Integer.parseInt throw NumberFormatException; null or
		// any type besides String and Integer yields 0.
		if(v instanceof String) {
			return Integer.parseInt((String) v);
		} else if(v instanceof Integer) {
			return (Integer) v;
		} else {
			return 0;
		}
	}
	
	/**
	 * 转换值并返回double类型数据
	 *@param v
	 *@return double
	 */
	public double v2d(Object v) {
		// Same rule as v2i: bad strings throw, Integer is widened, and null or any other type
		// yields 0.
		if(v instanceof String) {
			return Double.parseDouble((String) v);
		} else if(v instanceof Integer) {
			return (Integer) v;
		} else if(v instanceof Double) {
			return (Double) v;
		} else {
			return 0;
		}
	}

	/**
	 * 按xpath读取节点列表
	 *@param xpath
	 *@param CName 非空时节点列表不能为空
	 *@return List
	 */
	public List<?> getList(String xpath,String CName) throws Exception {
        List<?> obj;
		// A blank CName accepts an empty list; a non-blank CName requires at least one matching
		// node.
		obj=root.selectNodes(xpath);
        if (obj == null) {
        	throw new Exception("8888,找不到["+xpath+"]该节点");
        }
        if(CName==null || CName.trim().equals("")){
		}else{
    		if (obj.size() == 0) {
            	throw new Exception("8888,[2000],读取上送域错误["+CName+"]");
            }
		}        	
		return obj;
	}
	
	/**
	 * 按xpath读取节点文本
	 *@param xpath
	 *@param CName 非空时节点文本不能为空
	 *@return String
	 */
	public String getString(String xpath,String CName) throws Exception {
		Node obj;
		// A missing node always throws, whatever CName is; CName only adds the non-empty-text
		// check. The text comes back trimmed.
		obj=root.selectSingleNode(xpath);
        if (obj == null) {
        	throw new Exception("8888,找不到["+xpath+"]该节点");
        }
        if(CName==null || CName.trim().equals("")){
        	
    	}else{    		
    		if (obj.getText().trim().equals("")) {
            	throw new Exception("8888,[2000],读取上送域错误["+CName+"]");
            }
    	}
		return obj.getText().trim();
	}
	
	/**
	 * 按xpath读取节点并返回double类型数据
	 *@param xpath
	 *@param CName 非空时节点文本不能为空
	 *@return double
	 */
	public double getDouble(String xpath,String CName) throws Exception {
		Node obj;
		obj=root.selectSingleNode(xpath);
        if (obj == null) {
        	throw new Exception("8888,找不到["+xpath+"]该节点");
        }
        if(CName==null || CName.trim().equals("")){
        	
    	}else{
    		if (obj.getText().trim().equals("")) {
            	throw new Exception("8888,[2000],读取上送域错误["+CName+"]");
            }
    	}
		// With a blank CName an empty node text still reaches Double.parseDouble and throws
		// NumberFormatException.
		return v2d(obj.getText().trim());
	}
	
	/**
	 * 按xpath读取节点并返回int类型数据
	 *@param xpath
	 *@param CName 非空时节点文本不能为空
	 *@return int
	 */
	public int getInt(String xpath,String CName) throws Exception {
		Node obj;
		obj=root.selectSingleNode(xpath);
        if (obj == null) {
        	throw new Exception("8888,找不到["+xpath+"]该节点");
        }
        if(CName==null || CName.trim().equals("")){
        	
    	}else{
    		if (obj.getText().trim().equals("")) {
            	throw new Exception("8888,[2000],读取上送域错误["+CName+"]");
            }
    	}
		// With a blank CName an empty node text still reaches Integer.parseInt and throws
		// NumberFormatException.
		return v2i(obj.getText().trim());
	}

    /**
     *打包处理
     *@param cfg 传进来的参数
     *@return byte[]
     *@throws Exception( 一般错误) 
     */
	public byte[] encode(Config cfg) throws Exception {
        String xmlHead=null;//是否添加xml头
        String xmlCharset=null;//xml的编码格式
        if(cfg !=null && cfg.get("pack_property")!=null){//cfg不为空并且有pack_property这个参数
        	//获取pack_property参数下的xmlHead的值
            xmlHead=((Element)cfg.get("pack_property")).elementText("xmlHead");
            //获取pack_property参数下的xmlCharset的值
            xmlCharset=((Element)cfg.get("pack_property")).elementText("xmlCharset");
        }
        if(xmlCharset==null){
            xmlCharset=ContentCodec.DEFAULT_CHARSET;
        }
        // Only the exact value "false" drops the XML declaration; a missing or any other xmlHead
        // keeps it.
        if("false".equals(xmlHead)){
			// replaceFirst removes only the first line break in the output.
			String xml = root.asXML().replaceFirst("\n", "");
            // The cfg "charset" wins over xmlCharset for the bytes, and the declaration below
            // names the same charset.
            return xml.getBytes(cfg != null ? cfg.gets("charset", xmlCharset) : xmlCharset);
		}else{
			Document doc=root.getDocument();
            // This changes the document that root belongs to, so the new encoding stays after
            // encode returns.
            doc.setXMLEncoding(cfg != null ? cfg.gets("charset", xmlCharset) : xmlCharset);//加入xml的编码格式
            String xml = doc.asXML().replaceFirst("\n", "");
            return xml.getBytes(cfg != null ? cfg.gets("charset", xmlCharset) : xmlCharset);
		}	
	}

    /**
     * 解包处理
     *@param inBytes 打包文件
     *@param cfg 传进来的参数
     *@return 消息编解码结果
     *@throws Exception( 一般错误) 
     */
	public ParseResult<? extends Content> decode(byte[] inBytes, Config cfg)
			throws Exception {
		// Decoding builds a new ContentXml; this instance's root is left unchanged.
		return new ContentXmlCodec().decode(inBytes, cfg);
	}

    /**
     *返回xml文件 
     *@param cfg 传进来的参数
     *@return byte[]
     *@throws Exception( 一般错误) 
     */
	@Override
	public byte[] getBytes(Config cfg) throws Exception {
		// Unlike encode, cfg must not be null here, and root.asXML() writes no XML declaration.
		return getRoot().asXML().getBytes(cfg.gets("charset",ContentCodec.DEFAULT_CHARSET));
	}
}
