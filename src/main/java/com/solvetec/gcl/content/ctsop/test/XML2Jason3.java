/*
 * Converts XML content into a ContentMap, one entry per direct child of the root. Children with
 * non-blank leading text become strings; other children become nested HashMaps built by
 * getMapChileElements, which recurses through getElementObject. Repeated root-level names are
 * gathered into a Vector, and a "recordIdx" attribute is added to the key. An element marked
 * notnull="y" with at most one node and blank text stops the conversion with a
 * NullPointerException carrying "8888," and its desc or path.
 */
package com.solvetec.gcl.content.ctsop.test;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.converter.Convertor;
import com.solvetec.gcl.content.cxml.ContentXml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Text;
import org.dom4j.Node;

public class XML2Jason3 implements Convertor{
	final static String NOTNULL = "notnull";
	final static String FLAG = "y";
	  
	@SuppressWarnings("unchecked")
	public Content convert(Content c) throws Exception {
		ContentXml c_xml = (ContentXml)c;
        ContentMap c_jason = new ContentMap();
        return listRootElements(c_xml.getRoot(),c_jason);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private ContentMap listRootElements( Element root,ContentMap c_jason) throws Exception{
		Iterator<Element> it = root.elementIterator();	
		HashMap map = null;
		while (it.hasNext()) {
			Element elem = it.next();
			String eName = elem.getName();
			String att = elem.attributeValue(NOTNULL);
			// The flag is compared after trimming and ignoring case, so " Y " also counts.
			if(elem.nodeCount()<=1 && att!=null && !att.trim().equals("") && att.trim().equalsIgnoreCase(FLAG) && (elem.getText()==null || elem.getText().trim().equals(""))){
				String desc = elem.attributeValue("desc");
				throw new NullPointerException("8888,"+((desc!=null&&!"".equals(desc))?desc:"["+elem.getPath()+"]")+"不能为空");
			}
			// An element with no nodes at all is stored as an empty string.
			if(elem.node(0)!=null){
				// Only a first node of text with non-blank content counts as a leaf; whitespace
				// before child elements sends the element to the map branch.
				if(elem.node(0) instanceof Text && !"".equals(elem.getTextTrim())) {
					String val = elem.getText();
					c_jason.set(eName, val);
				} else {
					// For example, an element named rec with recordIdx="2" gets the key "rec2", so
					// indexed records stay separate.
					if(elem.attributeValue("recordIdx")!=null){
						eName += elem.attributeValue("recordIdx");
					}
					// On the second occurrence of a key the earlier value is wrapped in a new
					// Vector; later occurrences are added to that Vector.
					if(c_jason.getValues().containsKey(eName)){
						if(c_jason.get(eName) instanceof Vector){
							Vector v = (Vector)c_jason.get(eName);
							map = new HashMap();
							v.add(getMapChileElements(elem, map));
							c_jason.set(eName, v);
						}else{
							Vector v = new Vector();
							v.add(c_jason.get(eName));
							map = new HashMap();
							v.add(getMapChileElements(elem, map));
							c_jason.set(eName, v);
						}
					}else{
						map = new HashMap();
						c_jason.set(eName, getMapChileElements(elem, map));
					}
				}
			} else {
				c_jason.set(eName, "");
			}
		}	
		return c_jason;
	}
	@SuppressWarnings({ "unchecked"})
	public  HashMap<String, Object> getMapChileElements(Element parent,HashMap<String, Object> tmp){
		List list = parent.elements();
		List listtmp = null;
		Element eltmp=null;
		Element eltmp2 = null;
		List listRe = null;
		HashMap map = null;
		List<String> eleNames = new ArrayList<String>();
		// A parent with no child elements maps its own name to its text; the loop below then runs
		// zero times.
		if(list.isEmpty())
			tmp.put(parent.getName(), getElementObject(parent));
			for (int i = 0; i < list.size(); i++) {
				eltmp = (Element)list.get(i);
				String name = eltmp.getName();
				// eleNames makes each child name handled once, while selectNodes collects every
				// child with that name.
				if(!eleNames.contains(name)){
					eleNames.add(name);
					List<Node> nodes = parent.selectNodes(((Element)list.get(i)).getName());
					int j = 0;
					// Several same-named children become a list of their maps or texts.
					if(nodes.size()!=1){
						listRe = new ArrayList();
						for(j=0;j<nodes.size();j++){
								eltmp2 =(Element)nodes.get(j);
								listRe.add(getElementObject(eltmp2));
						}
							tmp.put(eltmp.getName(), listRe);
					}else{
						eltmp2 =(Element)nodes.get(0);
						// A parent with type="list" wraps its single compound child's map in a
						// one-element list.
						Attribute attri = eltmp2.getParent().attribute("type");
						listtmp =eltmp2.elements();
						String keyName = null;
						Object value = null;
						if(!listtmp.isEmpty()){  //当子节点下还有子节点时，复合对象处理成map，所有节点名称为map的key
							HashMap maptmp = new HashMap();
							for (j = 0; j < listtmp.size(); j++) {
								eltmp =((Element)listtmp.get(j));
								// Grandchildren with the same name overwrite each other, so the
								// last one wins.
								maptmp.put(eltmp.getName(), getElementObject(eltmp));
							}
							value = maptmp;
							if(attri !=null && "list".equalsIgnoreCase(attri.getValue())){
								listRe = new ArrayList();
								listRe.add(maptmp);
								value = listRe;
							}
							// eltmp now holds the last grandchild, so its parent is the child
							// itself and the key is the child's name.
							keyName = eltmp.getParent().getName();
						}else{
							value=getElementObject(eltmp2);
							keyName = name;
						}
						tmp.put(keyName, value);
					}
				}
			}
			eleNames.clear();
			return tmp;
		}
	
	/**
	 * Recursion ends at elements without child elements, which give their untrimmed text.
	 */
	public Object getElementObject(Element elm){
		if(elm.elements().size()>0){
			HashMap map = new HashMap();
			return getMapChileElements(elm,map);
		}else{
			return elm.getText();
		}
	}
}
