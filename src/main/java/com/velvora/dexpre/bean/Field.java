/*
 * Holds one message field: its definition, read from a lower-cased Field element, and its current
 * value. A plain field keeps text in fieldValue. An array field keeps a list of row Messages, and
 * an object field keeps one nested Message; the parsers set both while decomposing data. clone
 * copies the row list and clones each row and the nested message, so the copy's rows can be
 * replaced without touching the source's.
 */
package com.velvora.dexpre.bean;

import java.util.ArrayList;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Message 中的单个域
 */
public class Field implements Cloneable {
	private String fieldTag;

	/**
	 * Starts empty, so a field that is never set is written as an empty value.
	 */
	private String fieldValue = "";

	/**
	 * GenericParser gives "array", "object", "LLLVAR", "int" and "double" their own handling and
	 * treats any other type as text.
	 */
	private String dataType;

	/**
	 * When this is "array", the field is the row counter of the array field whose ArrayName equals
	 * defaultValue.
	 */
	private String valueSource;

	private String defaultValue;

	private String tableField;

	/**
	 * Message ID of each row of an array field. A fresh row is fetched from ResourceConfig by this
	 * ID for each row that is decomposed.
	 */
	private String arrayName;

	/**
	 * Message ID fetched from ResourceConfig when an object field is decomposed.
	 */
	private String objectName;

	private int length;

	private int decimal;

	/**
	 * null until set; the composing code reads null as no rows.
	 */
	private ArrayList<Message> fieldArrayValue;

	private Message objectMessage;

	/**
	 * xData格式为 <Field FieldTag="" DataType="" ValueSource="" DefaultValue="" .../>
	 * 
	 * @throws Exception
	 */
	public static Field buildField(Element xData) throws Exception {
		Field field = new Field();
		// Attribute names are looked up in lower case, like Message's. Only fieldtag is required;
		// the text attributes default to an empty string, length and decimal to 0.
		Attribute attribute = xData.getAttribute("FieldTag".toLowerCase());
		if (attribute == null)
			throw new Exception("No \tfieldtag   definition or error in Field's attributes ");
		field.fieldTag = attribute.getValue();
		field.dataType = xData.getAttributeValue("DataType".toLowerCase(), "");
		field.valueSource = xData.getAttributeValue("ValueSource".toLowerCase(), "");
		field.defaultValue = xData.getAttributeValue("DefaultValue".toLowerCase(), "");
		field.tableField = xData.getAttributeValue("TableField".toLowerCase(), "");
		field.arrayName = xData.getAttributeValue("ArrayName".toLowerCase(), "");
		field.objectName = xData.getAttributeValue("ObjectName".toLowerCase(), "");
		// A Length or Decimal attribute that is not an integer makes buildField throw
		// NumberFormatException.
		field.length = Integer.parseInt(xData.getAttributeValue("Length".toLowerCase(), "0"));
		field.decimal = Integer.parseInt(xData.getAttributeValue("Decimal".toLowerCase(), "0"));
		return field;
	}

	/**
	 * super.clone copies every field, so the strings are shared; only the row list and the nested
	 * message are replaced by clones.
	 */
	public Object clone() throws CloneNotSupportedException {
		Field cloneField = (Field) super.clone();
		if (fieldArrayValue != null) {
			cloneField.fieldArrayValue = new ArrayList<Message>();
			for (Message row : fieldArrayValue)
				cloneField.fieldArrayValue.add((Message) row.clone());
		}
		if (objectMessage != null)
			cloneField.objectMessage = (Message) objectMessage.clone();
		return cloneField;
	}

	public String getFieldTag() {
		return fieldTag;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	public String getDataType() {
		return dataType;
	}

	public String getValueSource() {
		return valueSource;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getTableField() {
		return tableField;
	}

	public String getArrayName() {
		return arrayName;
	}

	public String getObjectName() {
		return objectName;
	}

	/**
	 * fixsize中域的长度（按字节或字符）
	 */
	public int getLength() {
		return length;
	}

	/**
	 * fixsize中double域的小数位数
	 */
	public int getDecimal() {
		return decimal;
	}

	public ArrayList<Message> getFieldArrayValue() {
		return fieldArrayValue;
	}

	public void setFieldArrayValue(ArrayList<Message> fieldArrayValue) {
		this.fieldArrayValue = fieldArrayValue;
	}

	public Message getObjectMessage() {
		return objectMessage;
	}

	public void setObjectMessage(Message objectMessage) {
		this.objectMessage = objectMessage;
	}
}
