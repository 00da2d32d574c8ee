package com.solvetec.gcl.content.hconverter;

/**
 *  名称：HConverter.java
 *	描述：转换器
 *	类型：JAVA
 */
public interface HConverter {
}
