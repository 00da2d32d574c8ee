/*
 * Holds an hxml message as a fixed-width head plus an XML body. getBytes and encode both go
 * through the shared ContentHxmlCodec instance, so they give the same bytes for the same cfg.
 */
package com.solvetec.gcl.content.jxfbx;

import com.solvetec.gcl.content.Content;
import com.solvetec.platform.Config;

/**
 *  名称：ContentHxml.java
 *	描述：hxml数据对象
 *	hxml数据定义：
 *	head头 长度为8 左填充"0" 默认数据为"06921007"
 *	body为xml格式数据
 */
public class ContentHxml extends Content {
    /**
     * Each row holds name, byte length, fill side, fill character and default value. Both the
     * codec's decode and HxmlHead.toString walk these rows in order, so changing a length changes
     * both the cut and the padding.
     */
    final static String[][] headFields={
	    	{"Head", "8", "L", "0","06921007"}
    };
    private HxmlHead head=new HxmlHead();	//报文头
    private HxmlBody body=new HxmlBody();				//报文xml信息
    
    
	public HxmlHead getHead() {
		return head;
	}
	public void setHead(HxmlHead head) {
		this.head = head;
	}
	public HxmlBody getBody() {
		return body;
	}
	public void setBody(HxmlBody body) {
		this.body = body;
	}
	
    @Override
    public String getType() {
        return "my/jxfbx";
    }

    public String getHeadVal(String key) throws Exception {
        return this.getHead().getVal(key);
    }

    public String getBodyVal() throws Exception {
        return this.getBody().toString();
    }


    @Override
	public byte[] getBytes(Config cfg) throws Exception {
		return ContentHxmlCodec.getInstance().encode(this, cfg);
	}

	public byte[] encode(Config config) throws Exception {
		return ContentHxmlCodec.getInstance().encode(this, config);
	}

	

}
