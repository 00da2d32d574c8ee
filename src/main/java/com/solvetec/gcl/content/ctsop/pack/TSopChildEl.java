/*
 * Holds what sits beneath one element: an optional list of child TSopElement objects and an
 * optional TSopField. It carries them through length counting, writing to and reading from a
 * ByteBuffer, and conversion to and from a Map. Byte work always takes the children first and the
 * field second, so getTotalLength, toBytes and parseBytes agree on the layout. A child whose isLen
 * is -1 or whose type is null or empty takes the caller's value. Byte parsing, and map parsing
 * through a foreach name, treat the first child as a template: it is removed and parsed copies are
 * appended in its place.
 */
package com.solvetec.gcl.content.ctsop.pack;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TSopChildEl implements Serializable {
    /**
     * When true, toChildMap emits a list even if there is only one child.
     */
    private boolean          isList     = false;		//是否是list
    /**
     * May stay null until addTSopElement or setChildElement; during parsing its first entry serves
     * as the template.
     */
    private List<TSopElement> childElement;		//子对象
    private String           name;				//子对象名称---REQUEST
    private TSopField field;			//字段对象

    public boolean getIsList() {
        return isList;
    }
    public void setIsList(boolean isList) {
        this.isList = isList;
    }
    public List<TSopElement> getChildElement() {
        return childElement;
    }
    public void setChildElement(List<TSopElement> childElement) {
        this.childElement = childElement;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public TSopField getField() {
        return field;
    }
    public void setField(TSopField field) {
        this.field = field;
    }
    /**
     * Writes into the existing field object, so a field must already be set.
     */
    public void setTSopField(String val) {
        this.field.setValue(val);
    }
    
    public void addTSopElement(TSopElement tSopElement){
        if (this.childElement==null) {
            this.childElement=new ArrayList<TSopElement>();
        }
        getChildElement().add(tSopElement);
    }
    public String getTSopFieldVal(){
        return getField().getValue();
    }
    
    /**
     * The sum of all child lengths plus the field length; any positive foreachC counts each listed
     * child once, e.g. two 4-byte children with foreachC 3 give 8.
     */
    public int getTotalLength(int isLen,String foreachElName,int foreachC,String type) {
        int result=0;
        result+=getChildElementLen(isLen,foreachElName,foreachC,type);      //在此要给是否可以多个量包子对象
        result+=getFieldLen(isLen,type);
        
        return result;
    }

    private int getChildElementLen(int isLen,String foreachElName,int foreachC,String type) {
        int result=0;

        if (childElement==null) {
            return result;
        }
        // A zero or negative foreachC counts no child bytes, which matches toBytesByChilds writing
        // none.
        if (foreachC<=0) {
            return result;
        }
        
        Iterator<TSopElement> iter = this.childElement.iterator();
        TSopElement tElement=null;
        int isLenI=-1;
        String typeI=null;
        while (iter.hasNext()) {
            tElement=iter.next();
            // -1 means inherit: with a parent isLen of 1, a child holding -1 uses 1, while a child
            // holding 0 keeps 0.
            isLenI=(tElement.getIsLen()==-1)?isLen:tElement.getIsLen();
            // A child type that is null or empty falls back to the caller's type; any other value
            // overrides it for that child and what it passes down.
            typeI=(tElement.getType()!=null&&!"".equals(tElement.getType()))?tElement.getType():type;
            result+=tElement.getTotalLength(isLenI,typeI);
        }
        return result;
    }

    private int getFieldLen(int isLen,String type) {
        int result=0;
        if (this.field==null) {
            return result;
        }
        result+=getField().getTotalLength(isLen,type);
        return result;
    }

    /**
     * Children are written before the field, the same order getTotalLength counts in, so a buffer
     * sized from that total fits the output.
     */
    public void toBytes(ByteBuffer byteBuffer,int isLen,String foreachElName,int foreachC,String type) {
        toBytesByChilds(byteBuffer,isLen,foreachElName,foreachC,type);
        toBytesByFields(byteBuffer,isLen,type);

    }
    public void toBytesByChilds(ByteBuffer byteBuffer,int isLen,String foreachElName,int foreachC,String type) {
        if (childElement==null) {
            return ;
        }
        if (foreachC<=0) {
            return ;
        }
        
        Iterator<TSopElement> iter = this.childElement.iterator();
        TSopElement tElement=null;
        int isLenI=-1;
        String typeI=null;
        while (iter.hasNext()) {
            tElement=iter.next();
            isLenI=(tElement.getIsLen()==-1)?isLen:tElement.getIsLen();
            typeI=(tElement.getType()!=null&&!"".equals(tElement.getType()))?tElement.getType():type;
            tElement.toBytes(byteBuffer,isLenI,typeI);
        }

    }
    public void toBytesByFields(ByteBuffer byteBuffer,int isLen,String type) {
        if (field==null) {
            return ;
        }
        field.toBytes(byteBuffer,isLen,type);
    }

    /**
     * Reads in the same children-then-field order that toBytes writes.
     */
    public void parseBytes(ByteBuffer byteBuffer,int isLen,String foreachElName,int foreachC,String type) {
        parseChildBytes(byteBuffer,isLen,foreachElName,foreachC,type);
        parseFields(byteBuffer,isLen,type);
    }

    public void parseChildBytes(ByteBuffer byteBuffer,int isLen,String foreachElName,int foreachC,String type) {
        // No foreachC check is made here: with foreachC 0 the template is still removed and no
        // copies are added.
        if (childElement==null) {
            return;
        }
        parseChildElBytes(byteBuffer,isLen,foreachElName,foreachC,type);
    }

    void parseChildElBytes(ByteBuffer byteBuffer,int isLen,String foreachElName,int foreachC,String type) {
        // Only the first child is used, as a template; the list must not be empty here, or get(0)
        // throws IndexOutOfBoundsException.
        TSopElement tElement=getChildElement().get(0);
        int isLenI=(tElement.getIsLen()==-1)?isLen:tElement.getIsLen();
        String typeI=(tElement.getType()!=null&&!"".equals(tElement.getType()))?tElement.getType():type;
        parseChildForeachElBytes(tElement,byteBuffer,isLenI,foreachElName,foreachC,typeI);
    }

    void parseChildForeachElBytes(TSopElement tElement,ByteBuffer byteBuffer,int isLenI,String foreachElName,int foreachC,String type) {
        // The template is dropped so only parsed copies remain; each copy reads the next bytes,
        // e.g. foreachC 3 turns [T] into [c1, c2, c3] filled from three consecutive runs of the
        // buffer.
        childElement.remove(0);
        TSopElement elCopy=null;
        for (int i = 0; i < foreachC; i++) {
            // Each copy shares the template's parent element, so the copies sit at the same level
            // as the template.
            elCopy=tElement.copy(tElement.getSuperTEl());
            elCopy.parseBytes(byteBuffer,isLenI,type);
            childElement.add(elCopy);
        }
    }

    public void parseFields(ByteBuffer byteBuffer,int isLen,String type) {
        if (field==null) {
            return;
        }
        field.parseBytes(byteBuffer,isLen,type);
    }
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Map<String,Object> toMap() {
        Map<String,Object> map=new HashMap<String,Object>();
        toChildMap(map);
        toFieldsMap(map);
        return map;
    }
    
    /**
     * Same as toMap(), but writes into the caller's map so entries accumulate there.
     */
    public void toMap(Map<String,Object> map){
        toChildMap(map);
        toFieldsMap(map);
    }
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void toFieldsMap(Map<String,Object> map) {
        if (field==null) {
            return;
        }
        field.toMap(map);
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void toChildMap(Map<String,Object> map) {
        if (childElement==null||childElement.isEmpty()) {
            return;
        }
        
        Iterator<TSopElement> iter = this.childElement.iterator();
        TSopElement tElement=null;
        // A single child on a non-list holder is nested under its own name, except REQUEST or
        // RESPONSE, whose entries are merged straight into this map; e.g. a lone REQUEST child
        // with keys a and b leaves a and b at the top level.
        if (childElement.size()==1&&!isList) {
        	tElement=childElement.get(0);
        	if ("REQUEST".equalsIgnoreCase(tElement.getName())
        			||"RESPONSE".equalsIgnoreCase(tElement.getName())) {
        		map.putAll(tElement.toMap());
        	}else {
        		map.put(tElement.getName(), tElement.toMap());
        	}
        	return;
        }
        // Otherwise every child's map goes into one list, stored under the name of the last child
        // visited.
        iter = this.childElement.iterator();
        List list=new ArrayList();
        while (iter.hasNext()) {
            tElement=iter.next();

            list.add(tElement.toMap());
        }
        map.put(tElement.getName(), list);
    }
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void parseMap(Map<String,Object> map,String foreachElName,int foreachC)  throws Exception{
        if (map==null||map.isEmpty()) {
            return;
        }
        parseFieldsMap(map);
        parseChildMap(map,foreachElName,foreachC);
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void parseFieldsMap(Map<String,Object> map){
        if (map==null||map.isEmpty()) {
            return;
        }
        if (field==null) {
            return;
        }
        field.parseMap(map);
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void parseChildMap(Map<String,Object> map,String foreachElName,int foreachC)  throws Exception{
        if (map==null||map.isEmpty()) {
            return;
        }
        if (childElement==null||childElement.isEmpty()) {
            return;
        }
        parseChildElMap(map,foreachElName,foreachC);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    void parseChildElMap(Map<String,Object> map,String foreachElName,int foreachC)  throws Exception{
        // A template with a foreach element is filled in place from the sub-map under its name, or
        // from the whole map when that value is absent or not a map; no copies are made.
        TSopElement tElement=childElement.get(0);
        if (tElement.getForeachEl()!=null){
            Object objc =map.get(tElement.getName());
            Map<String,Object> childMap=null;
            if (objc instanceof Map) {
                childMap =(Map<String,Object>)objc;
            }
            if (childMap==null) {
                childMap=map;
            }
            tElement.parseMap(childMap);
        }else{
            parseChildForeachElMap(tElement,map,foreachElName,foreachC);
        }
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    void parseChildForeachElMap(TSopElement tElement,Map<String,Object> map,String foreachElName,int foreachC)  throws Exception{
        // With a foreach name, the template is replaced by one parsed copy per entry: a list of
        // two maps yields two copies, a single map yields one, and a missing or non-map value
        // yields one copy parsed from a shallow copy of the whole map.
        if (foreachElName!=null) {
            childElement.remove(0);
            List<HashMap<String,Object>> listH=null;
            Object objc =map.get(foreachElName);
            if (objc instanceof List) {
                listH=(List<HashMap<String, Object>>)objc;
            }else{
                if (objc instanceof Map) {
                    listH=new ArrayList<HashMap<String,Object>>();
                    listH.add((HashMap<String,Object>) map.get(foreachElName));
                }
            }
            
            if (listH==null) {
                listH=new ArrayList<HashMap<String,Object>>();
                HashMap<String,Object> mapT=new HashMap<String,Object>();
                mapT.putAll(map);
                listH.add(mapT);
            }
            TSopElement elCopy=null;
            for (int i = 0; i < listH.size(); i++) {
                elCopy=tElement.copy(tElement.getSuperTEl());
                elCopy.parseMap(listH.get(i));
                childElement.add(elCopy);
            }
        } else {
            // Without a foreach name the template is filled in place, like the foreach-element
            // case above.
            Object objc =map.get(tElement.getName());
            Map<String,Object> childMap=null;
            if (objc instanceof Map) {
                childMap=(Map<String,Object>)objc;
            }
            if (childMap==null) {
                childMap=map;
            }
            tElement.parseMap(childMap);
        }
    }

    /**
     * Each child is deep-copied with superEl as its parent, and the field gets its own copy. A
     * null child list stays null, and isList and name carry over.
     */
    public TSopChildEl copy(TSopElement superEl) {
        TSopChildEl tSopChildEl=new TSopChildEl();
        if (getChildElement()!=null) {
            List<TSopElement> list=getChildElement();
            List<TSopElement> destList=new ArrayList<TSopElement>();
            TSopElement tmp=null;
            for (int i = 0; i < list.size(); i++) {
                tmp=list.get(i);
                destList.add(tmp.copy(superEl));
            }
            tSopChildEl.setChildElement(destList);
        }
        if (getField()!=null) {
            tSopChildEl.setField(getField().copy());
        }
        tSopChildEl.setIsList(getIsList());
        tSopChildEl.setName(getName());
        return tSopChildEl;
    }
}
