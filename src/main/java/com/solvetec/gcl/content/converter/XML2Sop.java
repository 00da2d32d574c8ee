/*
 * Converts an XML message into a ContentSop by walking it in tiers. Root children that have text
 * or no children are stored as top-level values. Each other root child is a package whose text
 * children are stored under the package name. A package child that holds elements is a function:
 * its grid children are rows, and each field name inside them collects one String array indexed by
 * row. That array is stored under package, function and field name. The verbose flag only switches
 * per-node logging.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.csop.ContentSop;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.platform.logback.LogCvt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Text;

/**
 * XML  =>  SOP
 */

public class XML2Sop implements Convertor {
	
	public Content convert(Content c) throws Exception {
		ContentXml xml = (ContentXml)c;
		ContentSop c_sop = new ContentSop();
		boolean verbose = false;
		
		for (Iterator<Element> it = xml.getRoot().elementIterator(); it.hasNext();) {
			Element element = it.next();
			String eName = element.getName();
			String eText = element.getText();
			int eCount = element.nodeCount();
			if(verbose)LogCvt.info("==> Name="+eName+" Text="+eText+" Count="+eCount);
			if(eCount<0) continue; // 排除空值

			// 对内容位置进行修改, 进行分层解析, 层  >> tier
			// 0-包名 1-函数名	2-GRID名	3-行数据(Record)	4-字段
			// 解析trans-head
			if(eCount==0 || element.node(0) instanceof Text){
				// 顶层数据
				c_sop.put(null, eName, eText);
				continue;
			}
			
			// 包名转换 ==> tier = 0
			if(verbose)LogCvt.info("==> Parse TransPkg:" + eName);
			for (Iterator<Element> tit = element.elementIterator(); tit.hasNext();) {
				Element elementTrans = tit.next();
				String tName = elementTrans.getName();
				String tText = elementTrans.getText();
				int tCount = elementTrans.nodeCount();
				if(verbose)LogCvt.info("====> Name="+tName+" Text="+tText+" Count="+tCount);
				// Function-tier elements with no nodes produce no entry at all.
				if(tCount<=0) continue; // 排除空值

				if(tCount==0 || elementTrans.node(0) instanceof Text)
				{
					c_sop.put(eName, tName, tText);
					continue;
				}
				
				// 函数名转换 ==> tier = 1
				if(verbose)LogCvt.info("======> Parse Trans grid:" + tName);

				// grid转换 ==> tier = 2, 对tier为3和4的数据进行处理
				String gName = null;
				String gText = null;
				String rName = null;
				String rText = null;
				Iterator<Element> git = null;
				int gCount = 0;
				Iterator<Element> rit = null;
				HashMap<String, Object> record = new HashMap<String, Object>();
				String[] data = null;
				int row = 0;
				// 按行收集各字段的数据
				for (git = elementTrans.elementIterator();git.hasNext();){
					Element elementGrid = git.next();
					gName = elementGrid.getName();
					gText = elementGrid.getText();
					gCount = elementGrid.nodeCount();
					if(verbose)LogCvt.info("======> Name="+gName+" Text="+gText+" Count="+gCount);
					rit = elementGrid.elementIterator();
					if(verbose)LogCvt.info("======> row: "+row);
					while(rit.hasNext()){
						Element elementRecord = rit.next();
						rName = elementRecord.getName();
						rText = elementRecord.getText();
						if(verbose)LogCvt.info("======> Name="+rName+" Text="+rText);
						// A field's array is created the first time its name appears and is sized
						// by tCount, the function element's node count. For example, three row
						// elements with no whitespace nodes give arrays of length 3, and a field
						// missing from one row leaves null at that row's index.
						data = record.containsKey(rName)?(String[])record.get(rName):new String[tCount];
						data[row] = rText;
						record.put(rName, data);
					}
					// row advances once per grid child, so index i of every array comes from the
					// i-th grid element.
					row++;
				}
				// 存储队列 - 处理record数据
				Iterator ir = record.entrySet().iterator();
				while(ir.hasNext()){
					Map.Entry entry = (Map.Entry)ir.next();
					String key = entry.getKey().toString();
					Object obj = entry.getValue();
					if(key==null || key.equals("")) continue;
					c_sop.put(eName, tName, key, (String[])obj);
					if(verbose) {
						String v[] = (String[])obj;
						for (int i=0; i<v.length; i++){
							LogCvt.info(eName+"."+tName+"_"+key+"["+i+"]=["+v[i]+"]");
						}
					}
				}
			}
		}
		return c_sop;
    }
}
