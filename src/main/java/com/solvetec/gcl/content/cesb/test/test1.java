/*
 * Exercises the ESB codec by hand. main decodes the sample document from getXml and reads the same
 * head and ext_attributes values twice, once through the ESB2Jason map and once straight from the
 * entity. It then builds a response tree on a copy of the request and prints it encoded. The other
 * methods are alternative ways to reach a ContentEsb: from a file, from bytes or a string through
 * ContentEsbCodec, from a ContentXml root by calling the head and body packagers directly, and
 * from a ContentMap through Jason2ESB.
 */
package com.solvetec.gcl.content.cesb.test;

import com.solvetec.gcl.content.cesb.ContentEsb;
import com.solvetec.gcl.content.cesb.ContentEsbCodec;
import com.solvetec.gcl.content.cesb.ContentEsbFactory;
import com.solvetec.gcl.content.cesb.entity.EsbBase;
import com.solvetec.gcl.content.cesb.entity.EsbBody;
import com.solvetec.gcl.content.cesb.entity.EsbHead;
import com.solvetec.gcl.content.cesb.entity.EsbResponse;
import com.solvetec.gcl.content.cesb.pack.EsbPackageBody;
import com.solvetec.gcl.content.cesb.pack.EsbPackageHead;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.converter.ESB2Jason;
import com.solvetec.gcl.content.converter.Jason2ESB;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.platform.Config;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class test1 {
	public static void main(String[] args) {
		try {
			test1 t = new test1();
			String str = t.getXml();
			
			// decode returns a wrapper whose content field holds the parsed object, and the cast
			// expects a ContentEsb. getBytes uses the platform default charset.
			ContentEsb requestEsb = (ContentEsb)ContentEsbCodec.getInstance().decode(str.getBytes(), new Config()).content;
			
			ESB2Jason e2j = new ESB2Jason();
			// The converted map exposes head and body under the keys ESB_HEAD and ESB_BODY, which
			// are read just below.
			ContentMap map = (ContentMap)e2j.convert(requestEsb);
			
			EsbHead head = (EsbHead)map.get("ESB_HEAD");
			EsbBody body = (EsbBody)map.get("ESB_BODY");
			
			//<INM-TELLER-ID>811777777SJ0</INM-TELLER-ID>
			String INM_TELLER_ID = body.getExtAttributes().getElementsText("INM-TELLER-ID");
			// Values are fetched by child element name: the teller id comes from ext_attributes
			// and the service id from the head, both present in the sample document.
			String service_id = head.getElementsText("service_id");
			System.out.println("INM_TELLER_ID===" + INM_TELLER_ID);
			System.out.println("service_id===" + service_id);
			
			// Reading the same fields directly from the decoded entity lets the two printouts be
			// compared.
			head = requestEsb.getHead();
			body = requestEsb.getBody();
			
			//<INM-TELLER-ID>811777777SJ0</INM-TELLER-ID>
			INM_TELLER_ID = body.getExtAttributes().getElementsText("INM-TELLER-ID");
			service_id = head.getElementsText("service_id");
			String service_sn = head.getElementsText("service_sn");
			System.out.println("INM_TELLER_ID===" + INM_TELLER_ID);
			System.out.println("service_id===" + service_id);
			System.out.println("service_sn===" + service_sn);
			
			// Re-encodes the decoded request to show the round trip.
			System.out.println("requestEsb====" + new String(requestEsb.getBytes(new Config())));
			
			
			// The response tree is built in memory: a response element holding three child
			// entries.
			EsbResponse response = new EsbResponse();
			response.setName("response");
			
			List<EsbBase> responseEls = new ArrayList<EsbBase>();
			responseEls.add(new EsbBase("TRXTYPE", "123421"));
			responseEls.add(new EsbBase("RETCODE", "123421"));
			responseEls.add(new EsbBase("BNKNBR", "123421"));
			response.setElements(responseEls);
			
			// processes carries three attributes and a nested element, also named processes, whose
			// children come from ContentEsbFactory.getResponseEl.
			EsbBase processesEsbEl = new EsbBase();
			processesEsbEl.setName("processes");
			processesEsbEl.addAtt("currentprocess", "1");
			processesEsbEl.addAtt("nextprocess", "1");
			processesEsbEl.addAtt("total", "1");
			EsbBase processEl = new EsbBase();
			processEl.setName("processes");
			processEl.addAtt("id", "1");
			processEl.setElements(ContentEsbFactory.getResponseEl("0", "0", "OK", "1", "1"));
			processesEsbEl.addChildElement(processEl);

			// The response starts from a copy of the request; the head then gets the processes
			// element and the body gets the response part, which getElementByEsbBody writes after
			// request and ext_attributes.
			ContentEsb responseEsb = requestEsb.copy();
			
			responseEsb.getHead().addChildElement(processesEsbEl);
			responseEsb.getBody().setResponse(response);
			System.out.println(responseEsb.toString());
			
			
			// Encodes the finished response for printing.
			byte[] by = responseEsb.getBytes(new Config());
			System.out.println(new String(by));
			
		} catch (Exception e) {
			// Any failure is only printed, so main returns without rethrowing.
			e.printStackTrace();
		}
	}

	/**
	 * This is an ordinary method, not a constructor, because it declares a void return type. It
	 * reads a document from one file, decodes it, prints it and writes the re-encoded form to a
	 * second file.
	 */
	public void test1() {
		try {
			String filePath = "D:\\demo.txt";
			String filePath1 = "D:\\demo1.xml";
			StringBuffer strb = new StringBuffer();

			FileInputStream fis = new FileInputStream(filePath);
			byte[] by = new byte[fis.available()];
			fis.read(by);
			fis.close();
			strb.append(new String(by));
			System.out.println(strb.toString());

			ContentEsb esb = (ContentEsb)ContentEsbCodec.getInstance()
					.decode(strb.toString().getBytes(), new Config())
					.content;
			System.out.println(esb);

			// PrintWriter creates or truncates the second file, which then receives the encoded
			// bytes as text.
			PrintWriter pw = new PrintWriter(filePath1);
			by = ContentEsbCodec.getInstance().encode(esb, new Config());
			pw.println(new String(by));
			pw.flush();
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getXml() {
		StringBuffer strb = new StringBuffer(1024);
		// The sample uses the default names Service, Service_Header and Service_Body, with request
		// and ext_attributes inside the body, matching the fixed names the packagers look for;
		// most request fields are empty.
		strb.append("<Service><Service_Header><requester_id>0036</requester_id>")
			.append("<branch_id>811777777</branch_id><channel_id>03</channel_id>")
			.append("<version_id>01</version_id><service_time>20130830165127</service_time>")
			.append("<service_sn>1590036000009000346</service_sn>")
			.append("<service_id>00010000507600</service_id></Service_Header>")
			.append("<Service_Body><request><PAY-CRD-NO></PAY-CRD-NO><PAY-UNIT-TEST></PAY-UNIT-TEST>")
			.append("<PAYG-ACCT-NO></PAYG-ACCT-NO><PERSON-ID-NO></PERSON-ID-NO><COLA-CRD-NO></COLA-CRD-NO>")
			.append("<COLABK-NO></COLABK-NO><COLA-ACCT-NO></COLA-ACCT-NO><AUTH-NO></AUTH-NO>")
			.append("<TRS-AMT></TRS-AMT><SEC-MT-CON></SEC-MT-CON><COLA-NETN-FLG></COLA-NETN-FLG>")
			.append("<DSCRP-COD></DSCRP-COD><PAY-NETN-FLG></PAY-NETN-FLG><DRGN-CRD-TX-DATE></DRGN-CRD-TX-DATE>")
			.append("<GCRD-TX-DATE></GCRD-TX-DATE><DRGN-CRD-TX-SQ-NO></DRGN-CRD-TX-SQ-NO><GCRD-TX-SQ-NO></GCRD-TX-SQ-NO>")
			.append("<ATM-POS-TER-NO></ATM-POS-TER-NO><ATM-NO></ATM-NO><COLA-ISSUE-NUM></COLA-ISSUE-NUM>")
			.append("<PAY-ISSUE-NUM></PAY-ISSUE-NUM><TX-TM></TX-TM><CURR-COD>01</CURR-COD><CURR-IDEN>0</CURR-IDEN>")
			.append("<SVC></SVC><SETTLE-OPUN-COD></SETTLE-OPUN-COD><ATM-TX-SQ-NO></ATM-TX-SQ-NO>")
			.append("<CUST-NAME></CUST-NAME><OUT-AFPAY-BAL></OUT-AFPAY-BAL><PAYEE-NAME></PAYEE-NAME>")
			.append("<OUT-AFCOLA-BAL></OUT-AFCOLA-BAL><TFT-CERT-TYP>01</TFT-CERT-TYP><TFT-CERT-ID></TFT-CERT-ID>")
			.append("<REMARK></REMARK></request><ext_attributes><INM-TELLER-ID>811777777SJ0</INM-TELLER-ID>")
			.append("<INM-TERM-TYP>S</INM-TERM-TYP><INM-LAN-ID>01</INM-LAN-ID>")
			.append("<T_KEY_LABEL>X0CS0036</T_KEY_LABEL></ext_attributes></Service_Body></Service>");
		return strb.toString();
	}

	public ContentEsb getEsbBybyteXml(byte[] by) throws Exception {
		ContentEsb esb = (ContentEsb)ContentEsbCodec.getInstance()
				.decode(by, new Config())
				.content;
		return esb;
	}

	public ContentEsb getEsbByStrXml(String str) throws Exception {
		// String.getBytes uses the platform default charset, so the decoding of non-ASCII content
		// depends on it.
		ContentEsb esb = (ContentEsb)ContentEsbCodec.getInstance()
				.decode(str.getBytes(), new Config())
				.content;

		return esb;
	}

	public ContentEsb getEsbByDocXml(ContentXml c_xml) {
		ContentEsb esb = new ContentEsb();

		// Repeats what EsbPackage.getCEsbByRootEL does, starting from the root of a ContentXml.
		Element rootEl = c_xml.getRoot();
		EsbPackageHead esbPackageHead = new EsbPackageHead();
		// A missing Service_Header or Service_Body gives null, since the packagers return null for
		// a null element.
		EsbHead head = esbPackageHead.decode(rootEl
				.element("Service_Header"));

		// 解码EsbBody
		EsbPackageBody esbPackageBody = new EsbPackageBody();
		EsbBody body = esbPackageBody.decode(rootEl
				.element("Service_Body"));

		esb.setRootElementName(rootEl.getName()); // 得到根标签的标签名
		esb.setHead(head);
		esb.setBody(body);

		return esb;
	}

	public ContentEsb getEsbByMap(ContentMap c_map) throws Exception {
		Jason2ESB j2e = new Jason2ESB();
		// This is the reverse of the ESB2Jason step in main, and the cast expects a ContentEsb
		// result.
		return (ContentEsb)j2e.convert(c_map);
	}
}
