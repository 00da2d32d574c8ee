package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;

/**
 * 数据接入协议之间的转换转换的接口
 * 通信数据模板(内容)以目录名称为路径名称
 * 方便今后扩展类别.
 * 
 */
public interface Convertor {
	/* 客户端请求发送xml的根节 */
	public static final String sendRootName ="ROOT";
	/**
	 *  >>>>> 本API是提供给系统数据集成开发人员实现协议间转换时
	 *        使用,对业务开发人员屏蔽
	 */
	public Content convert(Content c)throws Exception;
	
}
