/*
 * Adapts a body element to and from EsbBody by calling EsbPackage with the fixed part names
 * request, ext_attributes and response; a null element decodes to null.
 */
package com.solvetec.gcl.content.cesb.pack;

import com.solvetec.gcl.content.cesb.entity.EsbBody;

import org.dom4j.Element;

public class EsbPackageBody {

	public EsbBody decode(Element element) {
		if(element == null){
			return null;
		}
		EsbPackage esbPackage = new EsbPackage();
		return esbPackage.getEsbBodyByElem(element, "request", "ext_attributes", "response");
	}
	
	public Element encode(EsbBody body) {
		EsbPackage esbPackage = new EsbPackage();
		return esbPackage.getElementByEsbBody(body, "request", "ext_attributes", "response");
	}

}
