/*
 * Opens a TCP connection to a local port and sends a newline-separated XML message as UTF-8. It
 * reads the reply line by line until a line contains the closing Message tag or the stream ends,
 * then prints the collected text. Any I/O failure, including a connect failure or a read timeout,
 * is printed instead of thrown.
 */
package com.solvetec.gcl.content.jxfbx.test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class TestClient {
	
	
	public static void main(String[] args) {
		
		Socket sk = null; 
		try {
			
			// Connects to the loopback address on port 18899. If nothing is listening there, an
			// IOException is thrown and handled by the last catch.
			sk = new Socket("127.0.0.1",18899);
			OutputStream os = sk.getOutputStream();
			// Sets a 1000*10 = 10,000 ms read timeout. If the server sends nothing for 10 seconds,
			// readLine throws SocketTimeoutException, which is an IOException.
			sk.setSoTimeout(1000*10);
			// Turning linger off lets close return at once instead of waiting for unsent data.
			sk.setSoLinger(false, 0);
			// Disables Nagle's algorithm so the single write below goes out without being held
			// back for batching.
			sk.setTcpNoDelay(true);
			sk.setReuseAddress(true);
			
			

			// Each tag ends in a newline. The Chinese text in DigestValue and RowDigestValue
			// becomes multi-byte sequences when encoded as UTF-8 below.
			String msg= "<Message>\n"+
					"<Head>\n"+
					"<_TransactionId>921007</_TransactionId>\n"+
					"<_ChannelTransCode>echannel.AccountingInterface</_ChannelTransCode>\n"+
					"<IBSTrsTimestamp>2014-06-1610:35:21296</IBSTrsTimestamp>\n"+
					"<ChannelId>tbs</ChannelId>\n"+
					"<_locale>zh_CN</_locale>\n"+
					"<CifType>2</CifType>\n"+
					"<LoginType>S</LoginType>\n"+
					"<AuthMedium>P</AuthMedium>\n"+
					"<AccessIP>10.0.119.27</AccessIP>\n"+
					"<Confirm>1</Confirm>\n"+
					"</Head>\n"+
					"<Body>\n"+
					"<_TransDeptId>12449</_TransDeptId>\n"+
					"<_TellerId>124443</_TellerId>\n"+
					"<_Count>2</_Count>\n"+
					"<BusiCode>MB0001</BusiCode>\n"+
					"<DebitProperties>1</DebitProperties>\n"+
					"<DebitAcNo>6226820012400000202</DebitAcNo>\n"+
					"<DebitCheckAcNameFlag>1</DebitCheckAcNameFlag>\n"+
					"<DebitCheckPayFlag>1</DebitCheckPayFlag>\n"+
					"<DebitVouProFlag>0</DebitVouProFlag>\n"+
					"<I1DBCFLG>1</I1DBCFLG>\n"+
					"<CreditProperties>3</CreditProperties>\n"+
					"<CreditAcNo>1244901511102210000001</CreditAcNo>\n"+
					"<CreditCheckAcNameFlag>1</CreditCheckAcNameFlag>\n"+
					"<CreditVoucherType>233</CreditVoucherType>\n"+
					"<CreditVoucherNo>2337710085</CreditVoucherNo>\n"+
					"<I1BKTAFG>1</I1BKTAFG>\n"+
					"<DigestCode>888</DigestCode>\n"+
					"<DigestValue>柜面绑定手机银行卡</DigestValue>\n"+
					"<I1BKTRSR>1</I1BKTRSR>\n"+
					"<I1BKTCFG>1</I1BKTCFG>\n"+
					"<Amount>20.0</Amount>\n"+
					"<Currency>01</Currency>\n"+
					"<CTFlag>2</CTFlag>\n"+
					"<I1BKDZFG>2</I1BKDZFG>\n"+
					"<I1BKTZXX>1</I1BKTZXX>\n"+
					"<I1BKBTTP>AA</I1BKBTTP>\n"+
					"<I1BKGCFG>3</I1BKGCFG>\n"+
					"<RowCounter>2</RowCounter>\n"+
					"<List>\n"+
					"<Map>\n"+
					"<RowNo>001</RowNo>\n"+
					"<RowAttribute>NYYY40</RowAttribute>\n"+
					"<RowProperties>1</RowProperties>\n"+
					"<RowAcNo>6226820012400000202</RowAcNo>\n"+
					"<AcSubjectCurrency>01</AcSubjectCurrency>\n"+
					"<RowDCFlag>D</RowDCFlag>\n"+
					"<RowCTFlag>3</RowCTFlag>\n"+
					"<RowCRFlag>0</RowCRFlag>\n"+
					"<RowCurrency>01</RowCurrency>\n"+
					"<RowAcmout>20.0</RowAcmout>\n"+
					"<RowDigestCode>888</RowDigestCode>\n"+
					"<RowDigestValue>柜面绑定手机银行卡</RowDigestValue>\n"+
					"<TransTarget>Z002</TransTarget>\n"+
					"</Map>\n"+
					"<Map>\n"+
					"<RowNo>002</RowNo>\n"+
					"<RowAttribute>NYYY40</RowAttribute>\n"+
					"<RowProperties>3</RowProperties>\n"+
					"<RowAcNo>1244901511102210000001</RowAcNo>\n"+
					"<AcSubjectCurrency>01</AcSubjectCurrency>\n"+
					"<RowDCFlag>C</RowDCFlag>\n"+
					"<RowCTFlag>3</RowCTFlag>\n"+
					"<RowCRFlag>0</RowCRFlag>\n"+
					"<RowCurrency>01</RowCurrency>\n"+
					"<RowAcmout>20.0</RowAcmout>\n"+
					"<RowDigestCode>888</RowDigestCode>\n"+
					"<RowDigestValue>柜面绑定手机银行卡</RowDigestValue>\n"+
					"<TransTarget>Z001</TransTarget>\n"+
					"</Map>\n"+
					"</List>\n"+
					"</Body>\n"+
					"</Message>\n"; 
			// Setting UTF-8 explicitly makes the sent bytes independent of the platform default
			// charset; the reader below decodes the reply with the same charset.
			os.write((msg).getBytes("utf-8"));
			os.flush();
			InputStream is = sk.getInputStream();
			StringBuffer sb = new StringBuffer();
			
			// readLine strips line terminators, so the reply's lines are joined without newlines
			// in the printed result.
			BufferedReader din = new BufferedReader(
        			new InputStreamReader(is,"utf-8")); 
			String line = null;
			while((line=din.readLine())!=null)
			{	
				sb.append(line);
				// The loop stops at the first line containing </Message> rather than waiting for
				// the server to close the connection. Later lines are not read.
				if(line.indexOf("</Message>")!=-1)
					break;
			}
			System.out.println(sb.toString());
			// In java.net.Socket, closing the input stream also closes the socket.
			is.close();
			os.close();
			sk.close();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}
}
