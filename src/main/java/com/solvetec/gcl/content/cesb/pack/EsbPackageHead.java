/*
 * Adapts a head element to and from EsbHead through EsbPackage, copying the whole subtree; a null
 * element decodes to null.
 */
package com.solvetec.gcl.content.cesb.pack;

import com.solvetec.gcl.content.cesb.entity.EsbHead;

import org.dom4j.Element;

public class EsbPackageHead {

	public EsbHead decode(Element element) {
		if(element == null){
			return null;
		}
		EsbPackage esbPackage = new EsbPackage();
		return esbPackage.getEsbHeadByElem(element);
	}
	
	public Element encode(EsbHead head) {
		EsbPackage esbPackage = new EsbPackage();
		return esbPackage.getElementByEsbHead(head);
	}

}
