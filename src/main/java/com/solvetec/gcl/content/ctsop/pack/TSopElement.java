/*
 * Models one message node as an ordered list of child entries, each holding a field or a nested
 * element, and moves its data between a ByteBuffer and a Map. getTotalLength, toBytes and
 * parseBytes each first handle the optional objName entry, then walk childEls in list order.
 * foreachEl and foreachVar are comma lists paired by position: a child named in foreachEl is
 * repeated as many times as the value of the matching foreachVar field in the parent element
 * (superTEl). copy rebuilds the tree so that every copied child points at its new parent.
 */
package com.solvetec.gcl.content.ctsop.pack;

import com.solvetec.gcl.content.ctsop.api.TSopParse;
import com.solvetec.platform.logback.LogCvt;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *		Sop节点对象,映射xml报文下的<Element></Element>
 */
public class TSopElement implements Serializable
{
	/** 父节点*/
	private TSopElement superTEl;
	/** 子字段和Sop子节点集合*/
	private List<TSopChildEl> childEls = new ArrayList<TSopChildEl>();
	/** 节点名*/
	private String name;
	/** 节点类型ROLLBACK：回退节点*/
	private String type;
	/** 交易码配置在节点上*/
	private String jymTag;
	/** 交易码*/
	private String jym;
	/** 成功的标识*/
	private String successTag;
	/**  节点文件*/
	private String filePath;
	/**  交易码域索引*/
	private int indexZ = 9;
	/**  节点列表标识*/
	private String foreachVar;
	/**  节点列表标识*/
	private String foreachEl;
	/**  是否以长度的方式打包*/
	private int isLen = -1;
	/** 长度为0的域名称*/
	private String objName;
	
	/**  获取父节点*/
	public TSopElement getSuperTEl()
	{
		return superTEl;
	}
	
	/**  设置父节点*/
	public void setSuperTEl(TSopElement superTEl)
	{
		this.superTEl = superTEl;
	}

	/** 获取长度为0的域名称*/
	public String getObjName()
	{
		return objName;
	}


	/** 设置长度为0的域名称*/
	public void setObjName(String objName)
	{
		this.objName = objName;
	}

	/**  获取是否以长度的方式打包*/
	public int getIsLen()
	{
		return isLen;
	}


	/**   设置是否以长度的方式打包 */
	public void setIsLen(int isLen)
	{
		this.isLen = isLen;
	}

	/** 获取节点名*/
	public String getName()
	{
		return name;
	}


	/** 设置节点名*/
	public void setName(String name)
	{
		this.name = name;
	}


	/** 获取节点类型*/
	public String getType()
	{
		return type;
	}


	/** 设置type：ROLLBACK*/
	public void setType(String type)
	{
		this.type = type;
	}

	/** 获取节点上面的交易码*/
	public String getJymTag()
	{
		return jymTag;
	}

	/** 设置节点上面的交易码*/
	public void setJymTag(String jymTag)
	{
		this.jymTag = jymTag;
	}

	/** 获取交易码*/
	public String getJym()
	{
		return jym;
	}


	/** 设置交易码*/
	public void setJym(String jym)
	{
		this.jym = jym;
	}

	/** 获取节点文件位置*/
	public String getFilePath()
	{
		return filePath;
	}
	
	/**设置节点文件位置*/

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	/** 获取子节点集合*/
	public List<TSopChildEl> getChildEls()
	{
		return childEls;
	}


	/** 设置子节点集合*/
	public void setChildEls(List<TSopChildEl> childEls)
	{
		this.childEls = childEls;
	}
	
	/**
	 * 添加TField对象
	 * @param tSopField
	 */
	public void addTSopField(TSopField tSopField)
	{
		// The field is wrapped in a new child entry named after the field and appended, so packing
		// follows insertion order.
		TSopChildEl childEl = new TSopChildEl();
		childEl.setName(tSopField.getName());
		childEl.setField(tSopField);
		childEls.add(childEl);
	}
	
	/**
	 * Set field the value
	 * @param name
	 * @param val
	 */
	public void setTSopField(String name, String val)
	{
		TSopChildEl childEl = null;
		for(Iterator<TSopChildEl> iter = childEls.iterator(); iter.hasNext();)
		{
			childEl = iter.next();
			// Names are compared ignoring case and only the first matching child is updated; if
			// nothing matches, the call changes nothing, and a null name throws
			// NullPointerException.
			if(name.equalsIgnoreCase(childEl.getName()))
			{
				childEl.setTSopField(val);
				break;
			}
		}
		
	}
	
	/** 添加Sop Element对象*/
	public void addTSopElement(TSopElement tSopElement)
	{
		// The wrapper takes the element's name, but the added element's superTEl is not set here,
		// so its foreach counts come from whatever parent it already had.
		TSopChildEl tSopChildEl = new TSopChildEl();
		tSopChildEl.setName(tSopElement.getName());
		tSopChildEl.addTSopElement(tSopElement);
		childEls.add(tSopChildEl);
	}
	
	/** 删除Sop子对象*/
	public void removeTSopElement(String name)
	{
		TSopChildEl childEl = null;
		for(int i = 0; i < childEls.size(); i++)
		{
			childEl = childEls.get(i);
			if(name.equalsIgnoreCase(childEl.getName()))
			{
				childEls.remove(childEl);
				// Stepping i back rechecks the entry that slid into this slot, so every matching
				// entry is removed; for example, two adjacent children named "A" are both dropped.
				i--;
			}
		}
	}
	
	/** 查找节点*/
	public TSopChildEl getChildEl(String name)
	{
		TSopChildEl childEl = null;
		for(int i = 0; i < childEls.size(); i++)
		{
			childEl = childEls.get(i);
			if(name.equalsIgnoreCase(childEl.getName()))
			{
				// This returns the first child whose name matches ignoring case, or null when none
				// does.
				return childEl;
			}
		}
		return null;
	}
	/**  获取交易码域索引*/
	public int getIndexZ()
	{
		return indexZ;
	}

	/**  设置交易码域索引 */
	public void setIndexZ(int indexZ)
	{
		this.indexZ = indexZ;
	}

	/** 获取成功的标识*/
	public String getSuccessTag()
	{
		return successTag;
	}

	/** 设置成功的标识*/
	public void setSuccessTag(String successTag)
	{
		this.successTag = successTag;
	}
	/**返回foreachvar*/
	public String getForeachVar()
	{
		return foreachVar;
	}
	/**设置foreachvar*/
	public void setForeachVar(String foreachVar)
	{
		this.foreachVar = foreachVar;
	}
	/**返回foreachEl */
	public String getForeachEl()
	{
		return foreachEl;
	}
	/**设置foreachEl */
	public void setForeachEl(String foreachEl)
	{
		this.foreachEl = foreachEl;
	}
	/** 获取字段值*/
	public String getTSopFieldVal(String name)
	{
		TSopChildEl childEl = null;
		for(Iterator<TSopChildEl> iter = childEls.iterator(); iter.hasNext();)
		{
			childEl = iter.next();
			if(name.equalsIgnoreCase(childEl.getName()))
			{
				// Child elements call this on their parent to read foreach counts, so the count
				// field must be a direct child of the parent; with no match the result is null.
				return childEl.getTSopFieldVal();
			}
		}
		return null;
	}

	/** 获得打包时计算的总长度 */
	public int getTotalLength(int isLen, String type)
	{
		int result = 0;
		// The order here (objName entry first, then each child with the same foreach lookup)
		// matches toBytes, so the sum equals the bytes that toBytes writes.
		result += getObjNameLength(isLen, type);
		TSopChildEl childEl;
		for(Iterator<TSopChildEl> iter = childEls.iterator(); iter.hasNext();)
		{
			childEl = iter.next();
			result += getTotalLengthByChild(isLen, childEl, type);
		}
		return result;
	}
	/** 根据子节点获得Foreach节点，特殊处理*/
	public int getTotalLengthByChild(int isLen, TSopChildEl childEl, String type)
	{
		String foreachElName = null;
		String foreachVarC = null;
		if (foreachEl != null && !"".equals(foreachEl))
			foreachElName = foreachEl;
		if (foreachVar != null && !"".equals(foreachVar))
			foreachVarC = foreachVar;
		// Example: with foreachEl "A,B" and foreachVar "CntA,CntB", a child named "b" matches
		// index 1, and a parent field CntB of "3" makes it count 3 repetitions; a child in neither
		// list counts once.
		if (foreachElName != null && foreachVarC != null)
		{
			String[] foreachElNames = foreachElName.split(",");
			String[] foreachVarCs = foreachVarC.split(",");
			int j = -1;
			for (int i = 0; i < foreachElNames.length; i++)
			{
				if (foreachElNames[i].equalsIgnoreCase(childEl.getName()))
				{
					j = i;
					break;
				}
			}
			if (j != -1)
			{
				int foreachC = 0;
				TSopElement superTEl = this.getSuperTEl();
				// With no parent the repeat count stays 0. A missing or empty count value also
				// gives 0.
				if (superTEl != null)
				{
					String countVal = superTEl.getTSopFieldVal(foreachVarCs[j]);
					if (countVal != null && !"".equalsIgnoreCase(countVal))
					{
						foreachC = Integer.parseInt(countVal);
					}
				}
				childEl.setIsList(true);
				// The whole comma list is passed on here, not only the matched name.
				return childEl.getTotalLength(isLen, foreachElName, foreachC, type);
			}
			else
			{
				return childEl.getTotalLength(isLen, null, 1, type);
			}
		}
		else
		{
			return childEl.getTotalLength(isLen, null, 1, type);
		}
	}
	
	/**  0长度域的长度*/
	public int getObjNameLength(int isLen, String type)
	{
		int result = 0;
		String objName = null;
		if (this.objName != null && !"".equals(this.objName))
			objName = this.objName;
		if (objName != null && isLen == 1)
		{
			// The entry is counted only when isLen is 1, using the platform default charset; for
			// any other isLen this adds 0.
			return objName.getBytes().length;
		}
		return result;
	}
	
	/** 前台报文打包*/
	public void toBytes(ByteBuffer byteBuffer, int isLen, String type)
	{
		LogCvt.debug("=================" + name + ":toBytes=============");
		// The objName entry is written ahead of every child, in the same position that
		// getTotalLength counts it.
		toObjNameBytes(byteBuffer, isLen, type);
		
		TSopChildEl childEl;
		for(Iterator<TSopChildEl> iter = childEls.iterator(); iter.hasNext();)
		{
			childEl = iter.next();
			toChildBytes(byteBuffer, isLen, childEl, type);
		}
		
	}

	/**  根据Foreach打包*/
	public void toChildBytes(ByteBuffer byteBuffer, int isLen, TSopChildEl childEl, String type)
	{
		String foreachElName = null;
		String foreachVarC = null;
		if (foreachEl != null && !"".equals(foreachEl))
			foreachElName = foreachEl;
		if (foreachVar != null && !"".equals(foreachVar))
			foreachVarC = foreachVar;
		if (foreachElName != null && foreachVarC != null)
		{
			String[] foreachElNames = foreachElName.split(",");
			String[] foreachVarCs = foreachVarC.split(",");
			int j = -1;
			for (int i = 0; i < foreachElNames.length; i++)
			{
				if (foreachElNames[i].equalsIgnoreCase(childEl.getName()))
				{
					j = i;
					break;
				}
			}
			if (j != -1)
			{
				int foreachC = 0;
				TSopElement superTEl = this.getSuperTEl();
				if (superTEl != null)
				{
					String countVal = superTEl.getTSopFieldVal(foreachVarCs[j]);
					if (countVal != null && !"".equalsIgnoreCase(countVal))
					{
						foreachC = Integer.parseInt(countVal);
					}
				}
				childEl.setIsList(true);
				// This uses the same name match and parent count as getTotalLengthByChild, so the
				// computed and written lengths agree; a non-numeric count throws
				// NumberFormatException.
				childEl.toBytes(byteBuffer, isLen, foreachElName, foreachC, type);
			}
			else
			{
				childEl.toBytes(byteBuffer, isLen, null, 1, type);
			}
		}
		else
		{
			childEl.toBytes(byteBuffer, isLen, null, 1, type);
		}
	}
	
	/** 长度为0的域会打包*/
	TSopChildEl toObjNameBytes(ByteBuffer byteBuffer, int isLen, String type)
	{
		String objName = null;
		if (this.objName != null && !"".equals(this.objName))
			objName = this.objName;
		if (objName != null)
		{
			TSopChildEl el = new TSopChildEl();
			TSopField field = new TSopField();
			field.setValue(objName);
			field.setName("ObjName");
			el.setName(field.getName());
			el.setField(field);
			// The temporary entry is named "ObjName" and written once with a null type; it is
			// returned but never added to childEls, so lookups and toMap do not see it.
			el.toBytes(byteBuffer, isLen,null,1,null);
            return el;
		}
		return null;
	}

	/** 后台交易返回数据*/
	public void parseBytes(ByteBuffer byteBuffer, int isLen, String type)
	{
		LogCvt.debug("=================" + name + ":parseBytes=============");
		parseChildBytes(byteBuffer, isLen, type);
	}
	
	/**
	 *  解析配置文件路径字段
	 */
	public void parseElPath()
	{
		if(getFilePath() == null || "".equals(getFilePath()))
		{
			return;
		}
		else
		{
			try 
			{
				// The file is parsed into this same object; any failure is logged and not
				// rethrown, so the element keeps whatever state it had before.
				TSopParse.loadFile(this.getFilePath()).parseXml(this);
			} 
			catch (Exception e) 
			{
				LogCvt.error("获取Sop节点配置文件错误:"+this.getFilePath(), e);
			}
		}
	}

	/** 处理后台返回的报文，然后把数据放到Sop对象上*/
	public void parseChildBytes(ByteBuffer byteBuffer, int isLen, String type)
	{
		if(childEls == null)
		{
			return;
		}
		// The leading objName entries are read from the buffer before any child, matching the
		// order in which toBytes writes them.
		List<TSopChildEl> listTmp = parseObjNameBytes(byteBuffer, isLen, type);
		TSopChildEl childEl;
		for(Iterator<TSopChildEl> iter = childEls.iterator(); iter.hasNext();)
		{
			childEl = iter.next();
			parseChildElBytes(byteBuffer, isLen, childEl, type);
		}
		if (listTmp != null)
		{
			// The numbered leading entries end up before the original children in a new list that
			// replaces childEls.
			listTmp.addAll(childEls);
			this.setChildEls(listTmp);
		}
	}

	/** 处理后台返回Foreach的数据*/
	void parseChildElBytes(ByteBuffer byteBuffer, int isLen, TSopChildEl childEl, String type)
	{
		String foreachElName = null;
		String foreachVarC = null;
		if (foreachEl != null && !"".equals(foreachEl))
			foreachElName = foreachEl;
		if (foreachVar != null && !"".equals(foreachVar))
			foreachVarC = foreachVar;
		if (foreachElName != null && foreachVarC != null)
		{
			String[] foreachElNames = foreachElName.split(",");
			String[] foreachVarCs = foreachVarC.split(",");
			int j = -1;
			for (int i = 0; i < foreachElNames.length; i++)
			{
				if (foreachElNames[i].equalsIgnoreCase(childEl.getName()))
				{
					j = i;
					break;
				}
			}
			if (j != -1)
			{
				int foreachC = 0;
				TSopElement superTEl = this.getSuperTEl();
				if (superTEl != null)
				{
					String countVal = superTEl.getTSopFieldVal(foreachVarCs[j]);
					if (countVal != null && !"".equalsIgnoreCase(countVal))
					{
						foreachC = Integer.parseInt(countVal);
					}
				}
				childEl.setIsList(true);
				// Unlike the packing path, only the matched name from the list is passed to the
				// child.
				childEl.parseBytes(byteBuffer, isLen, foreachElNames[j], foreachC, type);
			}
			else
			{
				childEl.parseBytes(byteBuffer, isLen, null, 1, type);
			}
		}
		else
		{
			childEl.parseBytes(byteBuffer, isLen, null, 1, type);
		}
	}
	
	/** 长度为0的域解析*/
	List<TSopChildEl> parseObjNameBytes(ByteBuffer byteBuffer, int isLen, String type)
	{
		String objName = null;
		if (this.objName != null && !"".equals(this.objName))
			objName = this.objName;
		if (objName != null)
		{
			List<TSopChildEl> listTmp = new ArrayList<TSopChildEl>();
			TSopChildEl el = null;
			TSopField field = null;
			int i = 0;
			while (byteBuffer.hasRemaining())
			{	
				el = new TSopChildEl();
				field = new TSopField();
                // Each leading entry is named by its position: "0", "1", and so on.
                field.setName(i + "");
				field.parseBytes(byteBuffer, isLen, null);
                el.setName(field.getName());
				el.setField(field);
				listTmp.add(el);
				i++;
				// i is checked after it is incremented, so the loop reads at most 11 entries even
				// if objName never appears.
				if (i > 10) // 退出循环,最多循环11次
					break;
				// Example: with objName "X" and buffer fields "a", " X", the loop reads "0"="a"
				// and "1"=" X" and stops, because the trimmed value matches ignoring case.
				if (objName.equalsIgnoreCase(field.getValue().trim()))
				{
					break;
				}
			}

			return listTmp;
		}
		return null;
	}
	
	/** Sop 节点对象转换成map*/
	public Map<String, Object> toMap()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		toMap(map);
		return map;
	}
	
	/** Sop 节点对象转换成map*/
	public void toMap(Map<String, Object> map)
	{
		if(childEls.size() == 1)
		{
			TSopChildEl el = childEls.iterator().next();
			// With exactly one child, its own map is merged first; the loop below then visits that
			// same child again with the shared map.
			map.putAll(el.toMap());
		}
		TSopChildEl childEl;
		for(Iterator<TSopChildEl> iter = childEls.iterator(); iter.hasNext();)
		{
			childEl = iter.next();
			childEl.toMap(map);
		}
	}
	
	/** 解析map中的数据，自动填到对象中*/
	public void parseMap(Map<String, Object> map) throws Exception
	{
		// A null or empty map leaves every child untouched.
		if(map == null || map.isEmpty())
		{
			return;
		}
		parseChildMap(map);
	}
	
	/** 解析子对象*/
	public void parseChildMap(Map<String, Object> map) throws Exception
	{
		TSopChildEl childEl;
		for(Iterator<TSopChildEl> iter = childEls.iterator(); iter.hasNext();)
		{
			childEl = iter.next();
			parseChildElMap(map, childEl);
		}
	}

	/** 解析foreach下的子对象*/
	void parseChildElMap(Map<String, Object> map, TSopChildEl childEl) throws Exception
	{
		String foreachElName = null;
		String foreachVarC = null;
		if (foreachEl != null && !"".equals(foreachEl))
			foreachElName = foreachEl;
		if (foreachVar != null && !"".equals(foreachVar))
			foreachVarC = foreachVar;
		if (foreachElName != null && foreachVarC != null)
		{
			String[] foreachElNames = foreachElName.split(",");
			String[] foreachVarCs = foreachVarC.split(",");
			int j = -1;
			for (int i = 0; i < foreachElNames.length; i++)
			{
				// Unlike the byte paths, j is the first foreach name that exists as any child of
				// this element, whatever childEl's own name is.
				if (getChildEl(foreachElNames[i]) != null)
				{
					j = i;
					break;
				}
			}
			if (j != -1)
			{
				int foreachC = 0;
				TSopElement superTEl = this.getSuperTEl();
				if (superTEl != null)
				{
					String countVal = superTEl.getTSopFieldVal(foreachVarCs[j]);
					if (countVal != null && !"".equalsIgnoreCase(countVal))
					{
						// A count value that is not numeric throws NumberFormatException out of
						// parseMap.
						foreachC = Integer.parseInt(countVal);
					}
					childEl.parseMap(map, foreachElNames[j], foreachC);
				}
				else
				{
					// When a foreach name is matched and there is no parent, no count can be read,
					// so this throws an exception naming the count field and this element.
					throw new Exception(foreachVarCs[j]+ "转换int错误:" +this.getName());
				}
			}
			else
			{
				childEl.parseMap(map, null, 1);
			}
		}
		else
		{
			childEl.parseMap(map, null, 1);
		}
	}
	
	/** 返回Sop的复制对象*/
	public TSopElement copy()
	{
		return copy(null);
	}
	
	/** 返回Sop的复制对象*/
	public TSopElement copy(TSopElement superEl)
	{
		TSopElement tSopElement = new TSopElement();
		List<TSopChildEl> destList = new ArrayList<TSopChildEl>();
		List<TSopChildEl> list = this.getChildEls();
		TSopChildEl tmpc = null;
		for (int i = 0; i < list.size(); i++)
		{
			tmpc = list.get(i);
			// Each child copy is given the new element as its owner, so nested copies link to the
			// copied tree, not to the original.
			destList.add(tmpc.copy(tSopElement));
		}
		tSopElement.setChildEls(destList);
		tSopElement.setFilePath(this.getFilePath());
		tSopElement.setForeachEl(this.getForeachEl());
		tSopElement.setForeachVar(this.getForeachVar());
		tSopElement.setIndexZ(this.getIndexZ());
		tSopElement.setIsLen(this.getIsLen());
		tSopElement.setJym(this.getJym());
		tSopElement.setJymTag(this.getJymTag());
		tSopElement.setName(this.getName());
		tSopElement.setObjName(this.getObjName());
		tSopElement.setSuccessTag(this.getSuccessTag());
		// copy() passes null here, so a top-level copy gets foreach counts of 0 in the byte paths,
		// and parseChildElMap throws for it whenever a foreach name is matched.
		tSopElement.setSuperTEl(superEl);
		tSopElement.setType(this.getType());
		return tSopElement;
	}
	
}
