/*
 * Encodes and decodes transaction data as XML, fixed-size fields, JSON or delimited text, chosen
 * by the transaction's build type. Each format walks the transaction's ordered content keys: keys
 * starting with "#" are literal constants, or a "#LENGTH{n}" length prefix of n characters, and
 * other keys name messages. On encoding, doDataLength prepends the zero-padded length and turns
 * the text into bytes unless the data unit is "S". On decoding, a data unit of "B" means the input
 * is a byte array in the receive charset; otherwise it is a String.
 */
package com.velvora.dexpre.parser;

import com.velvora.dexpre.Tools;
import com.velvora.dexpre.bean.Message;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.json.JSONObject;

public class DefaultDataParser extends GenericParser  {

	public Object compositeTransData() throws Exception {
		return this.doComposite() ;
	}
	
	public void decomposeTransData(Object receivedData) throws Exception {
		this.doDecompose(receivedData);
	}

	/**
	 * All constants are appended before the XML document is, so they precede it whatever their
	 * position among the outbound keys.
	 */
	private Object compositeXML() throws Exception {
		StringBuffer sb = new StringBuffer();
		XMLOutputter outputter = new XMLOutputter();
		Format format = Format.getPrettyFormat();
		format.setEncoding(this.transaction.getSendCharSet());
		outputter.setFormat(format);
		Element sRoot = new Element(this.transaction.getRootElementTag());
		Document sDoc = new Document(sRoot);
		// Each message is built under its own root tag and added as a child of the transaction
		// root element.
		for (String cKey : this.transaction.getOutboundContents()) {
			if (cKey.startsWith("#")) {
				// The length key is skipped here because doDataLength prepends the prefix.
				if (!cKey.startsWith("#LENGTH{")) {
					sb.append(cKey.substring(1));
				}
				continue;
			}
			Message msg = this.transaction.getOutboundMessages().get(
					cKey);
			Element xData = new Element(msg.getRootElementTag());
			compositeXML(msg, xData);
			sRoot.addContent(xData);
		}
		
		// The pretty-printed document declares the send charset as its encoding and ends with a
		// newline.
		sb.append(outputter.outputString(sDoc) + "\n");
		
		return doDataLength(sb.toString());
		
	}

	/**
	 * Constants are cut from the front of the text by their length, and the remaining text is
	 * parsed as XML only once, at the first message key. Constants that come after a message still
	 * shorten the text, but the document built earlier is what all messages read from.
	 */
	private void decomposeXML(Object receivedData) throws Exception {

		String messStr = null;
		if (this.transaction.getDataUnit().equals("B")) {
			messStr = new String((byte[]) receivedData,
					this.transaction.getRecvCharSet());
		} else {
			messStr = (String) receivedData;
		}

		Element subXRoot = null;
		for (String cKey : this.transaction.getInboundContents()) {
			if (cKey.startsWith("#")) {
				if(cKey.startsWith("#LENGTH")){
					int len =Integer.parseInt(cKey.replace("#LENGTH{", "").replace("}", ""));
					// With "#LENGTH{6}", the first 6 characters are stored under "LENGTH" and
					// removed before parsing.
					this.transaction.constantsList.put("LENGTH", messStr.substring(0, len));
					messStr = messStr.substring(len);
				}else{
					messStr = messStr.substring(cKey.substring(1).length());
				}
				
				continue;
			}
			if (subXRoot == null) {
				BufferedReader subSr = new BufferedReader(new StringReader(
						messStr));
				SAXBuilder subB = new SAXBuilder();
				// do not resolve external entities in received data
				subB.setFeature("http://xml.org/sax/features/external-general-entities", false);
				subB.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document subDoc = subB.build(subSr);
				subXRoot = subDoc.getRootElement();
			}
			Message msg = this.transaction.getInboundMessages()
					.get(cKey);
			// Each message reads the child of the document root whose tag matches the message's
			// root tag.
			decomposeXML(subXRoot.getChild(msg.getRootElementTag()), msg);
		}
	}

	/**
	 * Constants and fixed-size messages are written in the order of the outbound keys, so a
	 * trailing constant follows the last message.
	 */
	private Object compositeFixSize() throws Exception {
		StringBuffer sb = new StringBuffer();
		Map<String, String> parserInfo = new HashMap<String,String>(8);
		parserInfo.put("charSet", transaction.getSendCharSet());
		parserInfo.put("decimalPoint", transaction.getDecimalPoint());
		parserInfo.put("dataUnit", transaction.getDataUnit());

		// The length key is skipped here and prepended later by doDataLength.
		for (String cKey : transaction.getOutboundContents()) {
			if (cKey.startsWith("#")) {
				if (!cKey.startsWith("#LENGTH{")) {
					sb.append(cKey.substring(1));
				}
				continue;
			}
			Message msg = transaction.getOutboundMessages().get(cKey);
			sb.append(compositeFixSize(msg, parserInfo));

		}
		return doDataLength(sb.toString());
	}

	/**
	 * Every constant is cut from the front of the data wherever it sits in the inbound list, and
	 * only then are all messages decoded together from what remains. In byte mode the cuts count
	 * bytes; otherwise they count characters.
	 */
	private void decomposeFixSize(Object receivedData) throws Exception {

		Object messData = receivedData;
		List<Message> msgList = new ArrayList<Message>();
		for (String cKey : transaction.getInboundContents()) {

			if (cKey.startsWith("#")) {
				if (cKey.startsWith("#LENGTH")) {
					int len = Integer.parseInt(cKey.replace("#LENGTH{", "")
							.replace("}", ""));
					if (transaction.getDataUnit().equals("B")) {
						transaction.constantsList.put("LENGTH", new String(
								Tools.getCutBytes((byte[]) messData, 0, len-1),
								transaction.getRecvCharSet()));

						// The rest of the array, from index len to its last index, becomes the
						// data for the following keys.
						messData = Tools.getCutBytes((byte[]) messData, len,((byte[]) messData).length - 1);
					} else {
						transaction.constantsList.put("LENGTH",
								((String) messData).substring(0, len));
						messData = ((String) messData).substring(len);
					}
				} else {
					// The constant's own length is dropped, in bytes of the receive charset in byte
					// mode.
					if (transaction.getDataUnit().equals("B"))
						messData = Tools.getCutBytes((byte[]) messData, cKey.substring(1)
								.getBytes(transaction.getRecvCharSet()).length, ((byte[]) messData).length - 1);
					else
						messData = ((String) messData).substring(cKey
								.substring(1).length());
				}
			} else {
				// Messages are only collected here; their fields are decoded in list order after
				// all constants are removed.
				msgList.add(transaction.getInboundMessages()
						.get(cKey));
			}
		}
		// The receive charset, decimal point and data unit are handed to the fixed-size decoder
		// under the same keys that the encoder uses.
		Map<String, String> parserInfo = new HashMap<String,String>(3);
		parserInfo.put("charSet", transaction.getRecvCharSet());
		parserInfo.put("decimalPoint", transaction.getDecimalPoint());
		parserInfo.put("dataUnit", transaction.getDataUnit());
		decomposeFixSize(messData, msgList, parserInfo);
	}

	/**
	 * Constants are appended first and all messages are encoded together as one JSON text after
	 * them, so constants precede the JSON whatever their position.
	 */
	private Object compositeJson() throws Exception {
		StringBuffer sb = new StringBuffer();
		List<Message> messageList = new ArrayList<Message>();
		for (String cKey : transaction.getOutboundContents()) {
			if (cKey.startsWith("#")) {
				if(!cKey.startsWith("#LENGTH{")){
					sb.append(cKey.substring(1));
				}
			} else {
				messageList.add(transaction.getOutboundMessages()
						.get(cKey));
			}

		}
		// The messages are passed in outbound key order.
		sb.append(compositeJson(messageList));
		
		return doDataLength(sb.toString());

	}

	/**
	 * Messages are joined by the delimiter, and constants are written as they come. Keys ["#AB",
	 * "M1", "M2"] give "AB", delimiter, M1's fields, delimiter, M2's fields.
	 */
	private Object compositeDelimiter() throws Exception {
		StringBuffer sb = new StringBuffer();
		String delimiter = getDelimiter();

		for (String cKey : transaction.getOutboundContents()) {

			if (cKey.startsWith("#")) {
				if (!cKey.startsWith("#LENGTH{")) {
					sb.append(cKey.substring(1));
				}
				continue;
			}
			Message msg = transaction.getOutboundMessages().get(cKey);
			// The delimiter is added only when something was already written, so the text never
			// starts with one.
			if (!sb.toString().equals("")) {
				sb.append(delimiter);
			}
			sb.append(compositeUnFixSize(msg, delimiter));

		}

		return doDataLength(sb.toString());
	}

	/**
	 * Leading constants and the length prefix are stripped, and then the remaining text is
	 * tokenized once for all messages in inbound order.
	 */
	private void decomposeDelimiter(Object receivedData) throws Exception {
		String messStr = null;
		if (transaction.getDataUnit().equals("B")) {
			messStr = new String((byte[]) receivedData,
					transaction.getRecvCharSet());
		} else {
			messStr = (String) receivedData;
		}

		List<Message> msgList = new ArrayList<Message>();
		String delimiter = getDelimiter();
		for (String cKey : transaction.getInboundContents()) {
			if (cKey.startsWith("#")) {
				if(cKey.startsWith("#LENGTH")){
					int len =Integer.parseInt(cKey.replace("#LENGTH{", "").replace("}", ""));
					transaction.constantsList.put("LENGTH", messStr.substring(0, len));
					messStr = messStr.substring(len);
				}else{
					messStr = messStr.substring(cKey.substring(1).length());
					// compositeDelimiter writes a delimiter between a leading constant and the
					// first message.
					if (messStr.startsWith(delimiter))
						messStr = messStr.substring(delimiter.length());
				}
				continue;
			}
			msgList.add(transaction.getInboundMessages().get(cKey));
		}
		// StringTokenizer splits on each delimiter character; the delimiters are returned too, so
		// that decomposeUnFixSize reads an empty field between two delimiters as empty.
		StringTokenizer st = new StringTokenizer(messStr, delimiter, true);
		decomposeUnFixSize(msgList, st);
	}

	/**
	 * A constant or length prefix is cut from the front of the text, and each message is then
	 * decoded from the JSON object parsed from the remaining text.
	 */
	private void decomposeJson(Object receivedData) throws Exception {
		String messStr = null;
		if (transaction.getDataUnit().equals("B")) {
			messStr = new String((byte[]) receivedData,
					transaction.getRecvCharSet());
		} else {
			messStr = (String) receivedData;
		}

		JSONObject jsonObj = null;
		for (String cKey : transaction.getInboundContents()) {
			if (cKey.startsWith("#")) {
				if(cKey.startsWith("#LENGTH")){
					int len =Integer.parseInt(cKey.replace("#LENGTH{", "").replace("}", ""));
					transaction.constantsList.put("LENGTH", messStr.substring(0, len));
					messStr = messStr.substring(len);
				}else{
					messStr = messStr.substring(cKey.substring(1).length());
				}
				continue;
			}
			// The text is parsed again for every message key, so each message reads from a fresh
			// object over the same remaining text.
			jsonObj = new JSONObject(messStr);
			decomposeJson(
					transaction.getInboundMessages().get(cKey),
					jsonObj);
		}

	}

	/**
	 * The build type is compared case-sensitively; any value other than "xml", "fixsize" or "json"
	 * selects the delimited format.
	 */
	private Object doComposite() throws Exception {
		Object transData = null;
		if (this.transaction.getBuildType().equals("xml")) {
			transData = this.compositeXML();

		} else if (this.transaction.getBuildType().equals("fixsize")) {
			transData = this.compositeFixSize();

		} else if (this.transaction.getBuildType().equals("json")) {
			transData = this.compositeJson();

		} else {
			transData = this.compositeDelimiter();
		}

		return transData;
	}

	/**
	 * The format is chosen by the same rule as in doComposite, so data built by one mode is
	 * decoded by the matching mode.
	 */
	private void doDecompose(Object receivedData) throws Exception {
		if (this.transaction.getBuildType().equals("xml")) {
			this.decomposeXML(receivedData);
		} else if (transaction.getBuildType().equals("fixsize")) {

			this.decomposeFixSize(receivedData);

		} else if (this.transaction.getBuildType().equals("json")) {

			this.decomposeJson(receivedData);

		} else {
			this.decomposeDelimiter(receivedData);

		}
	}
	
    /**
     * The prefix is the character count of msgData, written with as many digits as the
     * "#LENGTH{n}" key gives. For "#LENGTH{6}" and a 123-character body, the pattern "000000"
     * formats it as "000123".
     */
    private Object doDataLength(String msgData) throws UnsupportedEncodingException{

		String msgLength = "";
		// The body length is recorded in the constants even when no length key is configured.
		transaction.constantsList.put("LENGTH",String.valueOf(msgData.length()));
		// Only the first outbound key is checked for a length key, and it must exist; a length key
		// in any later position adds no prefix.
		String lenKey = transaction.getOutboundContents()[0];
		if(lenKey.startsWith("#LENGTH")){
			int length =Integer.parseInt(lenKey.replace("#LENGTH{", "").replace("}", ""));
			String sTemp = "";
			for(int j=0;j<length;j++){
				sTemp += "0";
			}
			msgLength = new DecimalFormat(sTemp).format(msgData.length());
		}
		
		Object transData = msgLength + msgData;
		// Any data unit other than "S" gives bytes in the send charset; the prefix counts
		// characters, not bytes.
		if (!this.transaction.getDataUnit().equals("S")) {
			transData = ((String) transData).getBytes(transaction
					.getSendCharSet());
		}
		
		return transData;
    }
}
