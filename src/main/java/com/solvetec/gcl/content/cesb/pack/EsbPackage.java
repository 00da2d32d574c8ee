/*
 * Converts in both directions between dom4j elements and the EsbBase entity tree. Decoding sends
 * an element through getEsbBaseEntity, which copies its name, trimmed text and attributes and then
 * recurses into the children through getEsbElementEntityList until the depth limit. Encoding takes
 * the mirror path through getElementByEsbBase, getElementByEsbAtts and
 * getElementByEsbElementEntityMap. A head is copied to full depth, while a body keeps only its own
 * name, text and attributes and gets its request, ext_attributes and response parts as separately
 * built children. getRootEl and getCEsbByRootEL wrap these per-part conversions into a whole
 * ContentEsb root, and the class keeps no state between calls.
 */
package com.solvetec.gcl.content.cesb.pack;

import com.solvetec.gcl.content.cesb.ContentEsb;
import com.solvetec.gcl.content.cesb.entity.EsbBase;
import com.solvetec.gcl.content.cesb.entity.EsbBody;
import com.solvetec.gcl.content.cesb.entity.EsbExtAttributes;
import com.solvetec.gcl.content.cesb.entity.EsbHead;
import com.solvetec.gcl.content.cesb.entity.EsbRequest;
import com.solvetec.gcl.content.cesb.entity.EsbResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class EsbPackage {

	public EsbHead getEsbHeadByElem(Element elem) {
		EsbHead head = new EsbHead();
		// depthCount 0 means no depth limit, so every nested element under the head is copied.
		this.getEsbBaseEntity(head, elem, 0);
		return head;
	}

	public EsbBody getEsbBodyByElem(Element elem, String request_elem_name,
			String extAttributes_elem_name, String response_elem_name) {
		EsbBody body = new EsbBody();
		// With depthCount 1 the walk stops at the root (depth 1 >= 1), so the body gets only its
		// own name, text and attributes; its parts are filled in below.
		this.getEsbBaseEntity(body, elem, 1);

		// A missing child gives null from element(), and getEsbBaseEntity returns null for a null
		// element, so an absent request or ext_attributes part is stored as null.
		body.setRequest(this.getEsbRequestByElem(this.getElementByElemName(
				elem, request_elem_name)));
		body.setExtAttributes(this
				.getEsbExtAttributesByElem(this.getElementByElemName(elem,
						extAttributes_elem_name)));
		// The response part is usually absent from a request; getEsbResponseByElem returns null in
		// that case.
		body.setResponse(this.getEsbResponseByElem(this.getElementByElemName(
				elem, response_elem_name)));
		return body;
	}

	public Element getElementByElemName(Element elem, String elemName) {
		// Returns the first direct child with that name, or null when there is none.
		return elem.element(elemName);
	}

	public EsbRequest getEsbRequestByElem(Element elem) {
		EsbRequest request = new EsbRequest();
		// The passed instance is filled in and returned, so the cast holds for non-null input;
		// null input gives null.
		request = (EsbRequest) this.getEsbBaseEntity(request, elem, 0);
		return request;
	}

	public EsbResponse getEsbResponseByElem(Element elem) {
		if (elem == null) {
			return null;
		}
		EsbResponse response = new EsbResponse();
		response = (EsbResponse) this.getEsbBaseEntity(response, elem, 0);
		return response;
	}

	public EsbExtAttributes getEsbExtAttributesByElem(Element elem) {
		EsbExtAttributes esbExtAttributes = new EsbExtAttributes();
		esbExtAttributes = (EsbExtAttributes) this.getEsbBaseEntity(
				esbExtAttributes, elem, 0);
		return esbExtAttributes;
	}

	/**
	 * Children receive their parent's depth plus one; with depthCount 0 the walk covers the whole
	 * subtree. Returns an empty list, never null, when there are no children.
	 */
	public List<EsbBase> getEsbElementEntityList(Element elem, int depthCount,
			int depth) {
		List<EsbBase> entityList = new ArrayList<EsbBase>();

		if (elem.elements() == null || (elem.elements()).isEmpty()) {
			// 如果没有，则直接返回空
			return entityList;
		}

		List<Element> childElems = elem.elements();
		Element element = null;
		for (int i = 0; i < childElems.size(); i++) {
			element = childElems.get(i);
			// Each child is a plain EsbBase, not a subtype, and sits one level deeper than its
			// parent; list order follows document order.
			entityList.add(this.getEsbBaseEntity(null, element, depthCount, depth + 1));
		}
		return entityList;
	}

	public EsbBase getEsbBaseEntity(Element elem, int depthCount) {
		return this.getEsbBaseEntity(null, elem, depthCount);
	}

	public EsbBase getEsbBaseEntity(EsbBase esbBase, Element elem,
			int depthCount) {
		// The walk starts at depth 1, which is the root itself.
		return this.getEsbBaseEntity(esbBase, elem, depthCount, 1);
	}

	public EsbBase getEsbBaseEntity(EsbBase esbBase, Element elem,
			int depthCount, int depth) {
		if (elem == null) {
			return null;
		}
		if (esbBase == null) {
			// Callers that need a subtype pass their own instance; nested children always arrive
			// as null and become plain EsbBase.
			esbBase = new EsbBase();
		}

		// 设置当前节点
		esbBase.setName(elem.getName());
		// Text is trimmed, so whitespace around values or between child elements is dropped.
		esbBase.setText(elem.getText().trim());

		// 设置节点属性
		esbBase.setAtts(this.getEsbAtts(elem));

		// 递归查找判断终止条件
		if (depthCount != 0) { // 限制递归深度
			// Example: with depthCount 2 the root is at depth 1 and its children at depth 2 stop
			// here, so grandchildren are not read. A negative depthCount stops at the root.
			if (depth >= depthCount) {
				return esbBase;
			}
		}

		// 获取所有子节点，递归
		List<EsbBase> fieldChild = this.getEsbElementEntityList(elem,
				depthCount, depth);
		// A leaf gets an empty list rather than null.
		esbBase.setElements(fieldChild);
		return esbBase;
	}

	public HashMap<String, String> getEsbAtts(Element elem) {
		List<?> list = elem.attributes();
		if (list == null || list.isEmpty()) {
			// With no attributes the result is null rather than an empty map; getElementByEsbAtts
			// accepts both.
			return null;
		}
		// A LinkedHashMap keeps the document's attribute order, so re-encoding writes the
		// attributes back in the same order.
		HashMap<String, String> map = new LinkedHashMap<String, String>();
		Attribute attr = null;
		for (int i = 0; i < list.size(); i++) {
			attr = (Attribute) list.get(i);
			map.put(attr.getName(), attr.getValue());
		}
		return map;
	}

	public Element getElementByEsbHead(EsbHead head) {
		// depthCount 0 writes the full child list.
		return this.getElementByEsbBase(head, 0);
	}

	public Element getElementByEsbBody(EsbBody body,
			String request_elem_name, String extAttributes_elem_name,
			String response_elem_name) {

		// get EsbBase
		Element elem = this.getElementByEsbBase(body, 1);

		// get EsbRequest
		if (body.getRequest() != null) {
			// The body element was built with depthCount 1, so only these parts become its
			// children, each written in full, in the order request, ext_attributes, response; null
			// parts are left out.
			elem.add(this.getElementByEsbRequest(body.getRequest()));
		}

		// get EsbExtAttributes
		if (body.getExtAttributes() != null) {
			elem.add(this.getElementByEsbExtAttributes(body.getExtAttributes()));
		}

		// get EsbResponse
		if (body.getResponse() != null) {
			elem.add(this.getElementByEsbResponse(body.getResponse()));
		}
		return elem;
	}

	public Element getElementByEsbRequest(EsbRequest request) {
		return this.getElementByEsbBase(request, 0);
	}

	public Element getElementByEsbExtAttributes(
			EsbExtAttributes extAttributes) {
		return this.getElementByEsbBase(extAttributes, 0);
	}

	public Element getElementByEsbResponse(EsbResponse response) {
		return this.getElementByEsbBase(response, 0);
	}

	public Element createElementByEsbBase(EsbBase esbBase) {
		// Builds an empty element named after the entity; text, attributes and children are added
		// by the caller.
		return this.createElement(esbBase.getName());
	}

	public Element getElementByEsbElementEntityMap(Element elem,
			List<EsbBase> list, int depthCount, int depth) {
		if (list == null || list.isEmpty()) {
			return elem;
		}

		Iterator<EsbBase> iter = list.iterator();
		EsbBase entry = null;
		Element childElem = null;
		while (iter.hasNext()) {
			entry = iter.next();
			// Each entry becomes a new element named after it and is appended in list order.
			childElem = this.getElementByEsbBase(entry, null, depthCount, depth); // 创建一个子节点
			elem.add(childElem);
		}

		return elem;
	}

	public Element getElementByEsbBase(EsbBase esbBase, int depthCount) {
		return this.getElementByEsbBase(esbBase, null, depthCount);
	}

	public Element getElementByEsbBase(EsbBase esbBase, Element elem,
			int depthCount) {
		// The walk starts at depth 1 for the root.
		return this.getElementByEsbBase(esbBase, elem, depthCount, 1);
	}

	public Element getElementByEsbBase(EsbBase esbBase, Element elem,
			int depthCount, int depth) {

		if (elem == null) {
			// 如果节点为空，创建根节点
			elem = this.createElementByEsbBase(esbBase);
		}

		// Null text is skipped, so the element keeps whatever text it already had.
		if (esbBase.getText() != null) {
			elem.setText(esbBase.getText());
		}

		this.getElementByEsbAtts(esbBase, elem);

		// 获取所有子节点
		List<EsbBase> childElemMap = esbBase.getElements();

		// 递归查找判断终止条件
		if (depthCount > 0) { // 限制递归深度
			// Only a positive depthCount limits the walk here; 0 or less writes every child. With
			// 1 the element keeps its text and attributes but gets no children.
			if (depth >= depthCount) {
				return elem;
			}
		}

		// 为elem设置子节点
		this.getElementByEsbElementEntityMap(elem, childElemMap, depthCount,
				depth);
		return elem;
	}

	public void getElementByEsbAtts(EsbBase esbBase, Element elem) {
		HashMap<String, String> atts = esbBase.getAtts();
		// A null or empty map adds nothing.
		if (atts == null || atts.isEmpty()) {
			return;
		}
		Iterator<Map.Entry<String, String>> iter = atts.entrySet().iterator();
		Map.Entry<String, String> entry = null;
		while (iter.hasNext()) {
			entry = iter.next();
			// Attributes are added in the map's iteration order.
			elem.add(this.createAttribute(elem, entry.getKey(),
					entry.getValue()));
		}
	}

	public Element createElement(String name) {
		// Uses dom4j's shared default factory.
		return DocumentFactory.getInstance().createElement(name);
	}

	public Attribute createAttribute(Element elem, String name, String value) {
		return DocumentFactory.getInstance()
				.createAttribute(elem, name, value);
	}

	/**
	 * 从CESB实体中(ContentEsb)创建xml的根节点
	 * 
	 * @param contentEsb
	 * @return
	 */
	public Element getRootEl(ContentEsb contentEsb) {
		// 创建根节点/或是使用原本的根节点
		if (contentEsb.getRootElementName() == null
				|| "".equals(contentEsb.getRootElementName())) {
			// Missing or empty names get defaults written back into contentEsb itself, so encoding
			// changes the caller's object.
			contentEsb.setRootElementName("Service");
		}

		Element rootEl = DocumentHelper.createElement(contentEsb
				.getRootElementName());

		// 编码EsbHead
		EsbPackageHead esbPackageHead = new EsbPackageHead();
		// 如果没有EsbHead标签名，则设置默认名称为：Service_Header
		if (contentEsb.getHead().getName() == null
				|| "".equals(contentEsb.getHead().getName())) {
			// The head must be non-null, as getName is called on it; the same holds for the body
			// below.
			contentEsb.getHead().setName("Service_Header");
		}
		Element headEl = esbPackageHead.encode(contentEsb.getHead());

		// 编码EsbBody，如果没有EsbBody标签名，则设置默认名称为：Service_Body
		EsbPackageBody esbPackageBody = new EsbPackageBody();
		if (contentEsb.getBody().getName() == null
				|| "".equals(contentEsb.getBody().getName())) {
			contentEsb.getBody().setName("Service_Body");
		}
		Element bodyEl = esbPackageBody.encode(contentEsb.getBody());
		// The head is added before the body, giving Service_Header then Service_Body under the
		// default names.
		rootEl.add(headEl);
		rootEl.add(bodyEl);

		return rootEl;
	}

	/**
	 * 从根标签创建CESB实体（ContentEsb）
	 * 
	 * @param rootEl
	 * @return
	 */
	public ContentEsb getCEsbByRootEL(Element rootEl) {
		ContentEsb c_esb = new ContentEsb();

		// 解码EsbHead
		EsbPackageHead esbPackageHead = new EsbPackageHead();
		// The lookups use these fixed names whatever names were used at encoding; a missing part
		// decodes to null because decode checks for null.
		EsbHead head = esbPackageHead.decode(rootEl
				.element("Service_Header"));

		// 解码EsbBody
		EsbPackageBody esbPackageBody = new EsbPackageBody();
		EsbBody body = esbPackageBody.decode(rootEl
				.element("Service_Body"));

		// The root name is kept so that re-encoding reproduces it instead of the default.
		c_esb.setRootElementName(rootEl.getName()); // 得到根标签的标签名
		c_esb.setHead(head);
		c_esb.setBody(body);

		return c_esb;
	}

}
