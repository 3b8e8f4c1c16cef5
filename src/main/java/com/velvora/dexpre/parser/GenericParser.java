/*
 * Converts Message objects to and from XML, fixed-width text, JSON and delimited text for
 * subclasses that pick the format. Each compose method walks a message's fields in order and
 * recurses into array rows and object messages. Each decompose method walks the same fields,
 * fetches a new row or object message from ResourceConfig by ArrayName or ObjectName, and fills
 * it. In fixed-width and delimited data, the row count of an array comes from a counter field of
 * the same message. That counter must therefore come before the array field. The transaction set
 * by setTransaction is read here only for the delimiter.
 */
package com.velvora.dexpre.parser;

import com.velvora.dexpre.ResourceConfig;
import com.velvora.dexpre.bean.Field;
import com.velvora.dexpre.bean.Message;
import com.velvora.dexpre.bean.Transaction;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 报文解析器基类：按域组装与拆解单个报文。 <br>
 * array域的每行是其ArrayName报文，object域是其ObjectName报文；拆解时按ID从配置中取得新的报文。
 */
public abstract class GenericParser implements DataParser {
	/** 交易执行的上下文环境 */
	protected Transaction transaction;

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	/**
	 * 每个域一个以FieldTag命名的元素；array域中每行一个以行报文RootElementTag命名的元素，object域中嵌套其报文的域
	 */
	protected void compositeXML(Message message, Element xData) {
		for (Field field : message.getFields()) {
			// Element names are taken directly from FieldTag, so JDOM rejects a tag that is not a
			// legal XML name.
			Element xField = new Element(field.getFieldTag());
			if ("array".equals(field.getDataType())) {
				// A field with no rows writes an empty element.
				for (Message row : rowsOf(field)) {
					Element xRow = new Element(row.getRootElementTag());
					compositeXML(row, xRow);
					xField.addContent(xRow);
				}
			} else if ("object".equals(field.getDataType())) {
				// An unset object field leaves its element empty. JSON and fixed width instead
				// write the empty values of the ObjectName message.
				if (field.getObjectMessage() != null)
					compositeXML(field.getObjectMessage(), xField);
			} else {
				xField.setText(field.getFieldValue());
			}
			xData.addContent(xField);
		}
	}

	protected void decomposeXML(Element xData, Message message) throws Exception {
		for (Field field : message.getFields()) {
			// A field whose element is missing keeps its current value. getChild matches the exact
			// name, so tags in the data must match the case of FieldTag.
			Element xField = xData.getChild(field.getFieldTag());
			if (xField == null)
				continue;
			if ("array".equals(field.getDataType())) {
				ArrayList<Message> rows = new ArrayList<Message>();
				// Every child element counts as a row, whatever its name.
				for (Object xRow : xField.getChildren()) {
					Message row = ResourceConfig.getMessageByID(field.getArrayName());
					decomposeXML((Element) xRow, row);
					rows.add(row);
				}
				field.setFieldArrayValue(rows);
			} else if ("object".equals(field.getDataType())) {
				Message object = ResourceConfig.getMessageByID(field.getObjectName());
				decomposeXML(xField, object);
				field.setObjectMessage(object);
			} else {
				field.setFieldValue(xField.getText());
			}
		}
	}

	/**
	 * 定长：域长度在dataUnit为B时按charSet的字节计，否则按字符计。文本左对齐补空格（过长截断），数字右对齐补零（负号在前）；
	 * decimalPoint为N时double不写小数点，按其小数位数写出。LLLVAR为三位长度加值。array各行与object报文依次写出。
	 */
	protected String compositeFixSize(Message message, Map<String, String> parserInfo) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (Field field : message.getFields()) {
			// A null value is written as empty.
			String value = field.getFieldValue() == null ? "" : field.getFieldValue();
			String dataType = field.getDataType();
			if (dataType.equals("array")) {
				for (Message row : rowsOf(field))
					sb.append(compositeFixSize(row, parserInfo));
			} else if (dataType.equals("object")) {
				sb.append(compositeFixSize(objectOf(field), parserInfo));
			} else if (dataType.equals("LLLVAR")) {
				// Writes a three-digit width in the data unit, then the value: "abc" gives
				// "003abc". A width above 999 prints four or more digits.
				sb.append(new DecimalFormat("000").format(width(value, parserInfo))).append(value);
			} else if (dataType.equals("int") || dataType.equals("double")) {
				// An empty number is written as zero.
				BigDecimal number = new BigDecimal(value.equals("") ? "0" : value);
				if (dataType.equals("double")) {
					// Rounds half up to Decimal places: 12.345 with Decimal 2 becomes 12.35. With
					// decimalPoint N it is then shifted to 1235.
					number = number.setScale(field.getDecimal(), RoundingMode.HALF_UP);
					if ("N".equals(parserInfo.get("decimalPoint")))
						number = number.movePointRight(field.getDecimal());
				}
				// The sign comes first, then zeros that pad the signed digits to Length, then the
				// digits without the sign. For -5 with Length 4, digits is "-5" and gets two
				// zeros, which gives "-005". Digits longer than Length are not cut.
				String digits = number.toPlainString(), sign = number.signum() < 0 ? "-" : "";
				sb.append(sign).append(pad(digits, '0', field.getLength(), parserInfo)).append(digits.substring(sign.length()));
			} else {
				// Text wider than Length is shortened one character at a time, so in byte mode no
				// multi-byte character is split. The rest is filled with spaces.
				while (width(value, parserInfo) > field.getLength())
					value = value.substring(0, value.length() - 1);
				sb.append(value).append(pad(value, ' ', field.getLength(), parserInfo));
			}
		}
		return sb.toString();
	}

	protected void decomposeFixSize(Object data, List<Message> messages, Map<String, String> parserInfo) throws Exception {
		// pos is a one-element array so that all recursive calls share one read position; each
		// message continues where the previous one ended.
		int[] pos = new int[1];
		for (Message message : messages)
			decomposeFixSize(data, pos, message, parserInfo);
	}

	private void decomposeFixSize(Object data, int[] pos, Message message, Map<String, String> parserInfo) throws Exception {
		for (Field field : message.getFields()) {
			String dataType = field.getDataType();
			if (dataType.equals("array")) {
				ArrayList<Message> rows = new ArrayList<Message>();
				// The count is read from the counter field, which has already been decomposed
				// earlier in this message.
				for (int i = rowCount(message, field); i > 0; i--) {
					Message row = ResourceConfig.getMessageByID(field.getArrayName());
					decomposeFixSize(data, pos, row, parserInfo);
					rows.add(row);
				}
				field.setFieldArrayValue(rows);
			} else if (dataType.equals("object")) {
				Message object = ResourceConfig.getMessageByID(field.getObjectName());
				decomposeFixSize(data, pos, object, parserInfo);
				field.setObjectMessage(object);
			} else if (dataType.equals("LLLVAR")) {
				// Reads a three-unit length, then that many units of value.
				int length = Integer.parseInt(read(data, pos, 3, parserInfo));
				field.setFieldValue(read(data, pos, length, parserInfo));
			} else if (dataType.equals("int") || dataType.equals("double")) {
				// Spaces are trimmed before parsing, so a blank or non-numeric field throws
				// NumberFormatException. With decimalPoint N, Decimal digits move back behind the
				// point: "01235" with Decimal 2 gives "12.35".
				BigDecimal number = new BigDecimal(read(data, pos, field.getLength(), parserInfo).trim());
				if (dataType.equals("double") && "N".equals(parserInfo.get("decimalPoint")))
					number = number.movePointLeft(field.getDecimal());
				field.setFieldValue(number.toPlainString());
			} else {
				// Only trailing spaces are removed; leading spaces stay.
				field.setFieldValue(read(data, pos, field.getLength(), parserInfo).replaceAll(" +$", ""));
			}
		}
	}

	/**
	 * JSON：所有报文的域合为一个对象，键为FieldTag；array域为对象数组，object域为嵌套对象
	 */
	protected String compositeJson(List<Message> messages) throws Exception {
		// All messages write into one object, so a FieldTag repeated across messages keeps only
		// its last value.
		JSONObject json = new JSONObject();
		for (Message message : messages)
			compositeJson(message, json);
		return json.toString();
	}

	private JSONObject compositeJson(Message message, JSONObject json) throws Exception {
		for (Field field : message.getFields()) {
			if ("array".equals(field.getDataType())) {
				JSONArray rows = new JSONArray();
				for (Message row : rowsOf(field))
					rows.put(compositeJson(row, new JSONObject()));
				json.put(field.getFieldTag(), rows);
			} else if ("object".equals(field.getDataType())) {
				json.put(field.getFieldTag(), compositeJson(objectOf(field), new JSONObject()));
			} else {
				json.put(field.getFieldTag(), field.getFieldValue());
			}
		}
		return json;
	}

	protected void decomposeJson(Message message, JSONObject json) throws Exception {
		for (Field field : message.getFields()) {
			if ("array".equals(field.getDataType())) {
				// getJSONArray and getJSONObject throw JSONException when the key is missing, so
				// array and object fields are required. Plain fields use optString and become
				// empty when the key is absent.
				JSONArray jsonRows = json.getJSONArray(field.getFieldTag());
				ArrayList<Message> rows = new ArrayList<Message>();
				for (int i = 0; i < jsonRows.length(); i++) {
					Message row = ResourceConfig.getMessageByID(field.getArrayName());
					decomposeJson(row, jsonRows.getJSONObject(i));
					rows.add(row);
				}
				field.setFieldArrayValue(rows);
			} else if ("object".equals(field.getDataType())) {
				Message object = ResourceConfig.getMessageByID(field.getObjectName());
				decomposeJson(object, json.getJSONObject(field.getFieldTag()));
				field.setObjectMessage(object);
			} else {
				field.setFieldValue(json.optString(field.getFieldTag()));
			}
		}
	}

	/**
	 * 分隔符格式：各域的值按顺序以分隔符连接，array各行与object报文的域依次写出
	 */
	protected String compositeUnFixSize(Message message, String delimiter) throws Exception {
		List<String> values = new ArrayList<String>();
		unFixSizeValues(message, values);
		// For example, the values A, "" and C with "|" give "A||C".
		return String.join(delimiter, values);
	}

	private void unFixSizeValues(Message message, List<String> values) throws Exception {
		for (Field field : message.getFields()) {
			if ("array".equals(field.getDataType())) {
				for (Message row : rowsOf(field))
					unFixSizeValues(row, values);
			} else if ("object".equals(field.getDataType())) {
				unFixSizeValues(objectOf(field), values);
			} else {
				values.add(field.getFieldValue() == null ? "" : field.getFieldValue());
			}
		}
	}

	/**
	 * 按顺序将token赋给各域；array的行数由其前面的计数域给出。st须同时返回分隔符。
	 */
	protected void decomposeUnFixSize(List<Message> messages, StringTokenizer st) throws Exception {
		String delimiter = getDelimiter();
		for (Message message : messages)
			decomposeUnFixSize(message, st, delimiter);
	}

	private void decomposeUnFixSize(Message message, StringTokenizer st, String delimiter) throws Exception {
		for (Field field : message.getFields()) {
			if ("array".equals(field.getDataType())) {
				ArrayList<Message> rows = new ArrayList<Message>();
				for (int i = rowCount(message, field); i > 0; i--) {
					Message row = ResourceConfig.getMessageByID(field.getArrayName());
					decomposeUnFixSize(row, st, delimiter);
					rows.add(row);
				}
				field.setFieldArrayValue(rows);
			} else if ("object".equals(field.getDataType())) {
				Message object = ResourceConfig.getMessageByID(field.getObjectName());
				decomposeUnFixSize(object, st, delimiter);
				field.setObjectMessage(object);
			} else {
				// A delimiter where a value is due stands for an empty value.
				String value = st.hasMoreTokens() ? st.nextToken() : "";
				// After a value, one delimiter token is skipped per delimiter character. An empty
				// value has already used one of them. For "A||C" with "|", the tokens A, |, |, C
				// give A, then the second | as an empty value, then C.
				int skip = delimiter.length();
				if (delimiter.contains(value)) {
					value = "";
					skip--;
				}
				for (int i = 0; i < skip && st.hasMoreTokens(); i++)
					st.nextToken();
				field.setFieldValue(value);
			}
		}
	}

	/** 分隔符格式的分隔符，例如"delimiter{|}"为"|" */
	protected String getDelimiter() {
		// For example, a build type of "delimiter{|}" gives "|".
		return transaction.getBuildType().replace("delimiter{", "").replace("}", "");
	}

	/** array域的行数：同一报文中ValueSource为array且DefaultValue为其ArrayName的计数域的值，空值为0行 */
	private int rowCount(Message message, Field arrayField) {
		// The first matching counter is used, and a non-numeric value throws
		// NumberFormatException. If there is no counter field, the array gets no rows.
		for (Field field : message.getFields()) {
			if (field.getValueSource().equals("array") && field.getDefaultValue().equals(arrayField.getArrayName()))
				return field.getFieldValue().equals("") ? 0 : Integer.parseInt(field.getFieldValue());
		}
		return 0;
	}

	private List<Message> rowsOf(Field field) {
		// An unset list is read as no rows.
		return field.getFieldArrayValue() == null ? new ArrayList<Message>() : field.getFieldArrayValue();
	}

	/** 未设置的object域按其ObjectName报文的空值写出 */
	private Message objectOf(Field field) throws Exception {
		return field.getObjectMessage() == null ? ResourceConfig.getMessageByID(field.getObjectName()) : field.getObjectMessage();
	}

	private int width(String value, Map<String, String> parserInfo) throws UnsupportedEncodingException {
		// B counts bytes in the charSet from parserInfo. Any other dataUnit counts chars: two
		// Chinese characters are 2 chars but 4 bytes in GBK.
		return "B".equals(parserInfo.get("dataUnit")) ? value.getBytes(parserInfo.get("charSet")).length : value.length();
	}

	/** 补足到length所需的填充 */
	private String pad(String value, char padChar, int length, Map<String, String> parserInfo) throws UnsupportedEncodingException {
		StringBuffer padding = new StringBuffer();
		// A value already at or above length gets no padding.
		for (int i = width(value, parserInfo); i < length; i++)
			padding.append(padChar);
		return padding.toString();
	}

	/** 从pos处读取length个字节（dataUnit为B）或字符，pos随之后移 */
	private String read(Object data, int[] pos, int length, Map<String, String> parserInfo) throws UnsupportedEncodingException {
		String value;
		// The unit read depends on the type of data, not on dataUnit. A byte[] is cut by bytes and
		// decoded with charSet, and a String is cut by characters. Reading past the end throws.
		if (data instanceof byte[])
			value = new String((byte[]) data, pos[0], length, parserInfo.get("charSet"));
		else
			value = ((String) data).substring(pos[0], pos[0] + length);
		pos[0] += length;
		return value;
	}
}
