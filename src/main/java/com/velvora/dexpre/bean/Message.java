package com.velvora.dexpre.bean;

import com.velvora.are.ARE;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * File Layout 中的单Message 对象
 * 
 * 
 */
public class Message implements Cloneable {
	private String id;

	private String Name;

	private String description;

	private String selectSQL = "";

	private Field[] fields;

	private String RootElementTag;

	/**
	 * xData格式为 <Message Id="" Description="">...<Message>
	 * 
	 * @throws Exception
	 * 
	 */
	public static Message buildMessage(Element xData) throws Exception {
		Message message = new Message();
		StringBuffer errorBuffer = new StringBuffer();
		int exceptionNumber = 0;

		Attribute attribute = null;
		// Attribute names are looked up in lower case, so the XML must spell them as "id",
		// "description", "selectsql", "name" and "rootelementtag". Only id is required; the others
		// default to an empty string.
		attribute = xData.getAttribute("ID".toLowerCase());
		if (attribute == null)
			throw new Exception("No \tid" + "   definition or error in "
					+ "Message" + "'s attributes ");
		message.setId(attribute.getValue());

		attribute = xData.getAttribute("Description".toLowerCase());
		message.setDescription(attribute == null ? "" : attribute.getValue());
		attribute = xData.getAttribute("SelectSQL".toLowerCase());
		message.setSelectSQL(attribute == null ? "" : attribute.getValue());

		attribute = xData.getAttribute("Name".toLowerCase());
		message.setName(attribute == null ? "" : attribute.getValue());

		attribute = xData.getAttribute("RootElementTag".toLowerCase());
		message.setRootElementTag(attribute == null ? "" : attribute.getValue());

		List fList = xData.getChildren();
		message.fields = new Field[fList.size()];
		// Every child element is built as a Field, in document order. A child that fails is
		// printed and parsing continues; the message is then refused with every child's error.
		for (int i = 0; i < fList.size(); i++) {
			try {
				Element xField = (Element) fList.get(i);
				message.fields[i] = Field.buildField(xField);

			} catch (Exception e) {
				errorBuffer.append(e.toString() + "\n");
				exceptionNumber++;
				e.printStackTrace();
			}
		}
		if (exceptionNumber > 0)
			throw new Exception("Message[" + message.getId() + "] has " + exceptionNumber + " wrong field(s):\n" + errorBuffer);

		return message;
	}

	public String getFieldValue(String fieldTag) {
		String fieldValue = null;
		// The first field whose tag matches wins, and the result is null when none matches.
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getFieldTag().equals(fieldTag)) {
				fieldValue = fields[i].getFieldValue();
				break;
			}
		}
		return fieldValue;

	}

	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return Returns the fields.
	 */
	public Field[] getFields() {
		return fields;
	}

	/**
	 * @return Returns the id.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @param description
	 *            The description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @param fields
	 *            The fields to set.
	 */
	public void setFields(Field[] fields) {
		this.fields = fields;
	}

	public Object clone() throws CloneNotSupportedException {
		Message cloneMessage = new Message();
		try {
			cloneMessage.id = id;
			cloneMessage.description = description;
			cloneMessage.selectSQL = selectSQL;
			cloneMessage.Name = Name;
			cloneMessage.RootElementTag = RootElementTag;
			// Each Field is cloned into a new array, while the strings are shared. If anything
			// throws, it is logged and the clone fails.
			cloneMessage.fields = new Field[this.fields.length];
			for (int i = 0; i < fields.length; i++) {
				cloneMessage.fields[i] = (Field) fields[i].clone();
			}
		} catch (Exception e) {
			ARE.getLog().debug(
					"id=" + id + "@description=" + description + "@fields"
							+ fields);
			e.printStackTrace();
			throw new CloneNotSupportedException(e.toString());
		}

		return cloneMessage;
	}

	public String getSelectSQL() {
		return selectSQL;
	}

	public void setSelectSQL(String selectSQL) {
		this.selectSQL = selectSQL;
	}

	/**
	 * 通过标识获取当前Message中的field
	 */
	public Field getFieldByTag(String fieldTag) {
		// Returns the first field with a matching tag, or null if none matches.
		for (Field field : fields) {
			if (field.getFieldTag().equals(fieldTag))
				return field;
		}
		return null;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getRootElementTag() {
		return RootElementTag;
	}

	public void setRootElementTag(String rootElementTag) {
		RootElementTag = rootElementTag;
	}

}
