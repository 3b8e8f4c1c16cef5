/*
 * Holds the settings of one configured message exchange, fills its message field values from
 * database rows and default values, and starts the exchange through a communicator.
 * buildTransaction reads the attributes of a transaction XML element into a template object and
 * links the named messages from a shared message map. clone makes a working copy from such a
 * template: it gets its own message copies, parser, business processor, communicator and a
 * constantsList seeded from the attributes. call loads configuration, takes a transaction by code
 * from ResourceConfig, fills every message through fillMessage and then calls the communicator's
 * process method. constantsList is the shared state: caller defaults and row-window keys are
 * merged into it, and field defaults of the form "#Constants.NAME" are read from it.
 */
package com.velvora.dexpre.bean;

import com.velvora.are.ARE;
import com.velvora.dexpre.MessageConstants;
import com.velvora.dexpre.ResourceConfig;
import com.velvora.dexpre.Tools;
import com.velvora.dexpre.comm.AppCommunicator;
import com.velvora.dexpre.comm.BizProcesser;
import com.velvora.dexpre.comm.ClientBean;
import com.velvora.dexpre.comm.IBizProcesser;
import com.velvora.dexpre.comm.ICommunicator;
import com.velvora.dexpre.comm.ServerBean;
import com.velvora.dexpre.parser.DataParser;
import com.velvora.dexpre.parser.GenericParser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Each instance carries three message groups (outbound, inbound, error), each kept both as the
 * ordered name list from configuration and as a map from name to Message.
 */
public class Transaction {

	private String ID;

	private String SERVICE_CODE;

	private String TransDescription;

	private String LinkedSystem;

	/**
	 * Either CLIENT or SERVER, in any letter case; buildTransaction rejects any other value, and
	 * later checks compare with equalsIgnoreCase.
	 */
	private String TransRole;

	private String DeployID;

	/**
	 * Optional in configuration and may stay null; clone overrides it to "S" for WEBSERVICE
	 * deployments and "B" for SOCKET deployments.
	 */
	private String DataUnit;

	private boolean isSuccess;

	/**
	 * Raw names split on commas; names starting with "#" stay in the array but are never added to
	 * the matching message map.
	 */
	private String[] InboundContents;

	private String[] OutboundContents;

	/**
	 * When no ErrorMsgr attribute is given, buildTransaction points this at the same array object
	 * as OutboundContents.
	 */
	private String[] ErrorContents;

	private HashMap<String, Message> InboundMessages = new HashMap<String, Message>();

	private HashMap<String, Message> OutboundMessages = new HashMap<String, Message>();

	private HashMap<String, Message> ErrorMessages = new HashMap<String, Message>();

	private String SendCharSet;

	private String RecvCharSet;

	private String DecimalPoint; // default: N

	/**
	 * Required only when BuildType is exactly "xml"; otherwise it may stay null.
	 */
	private String RootElementTag;

	private String BuildType;

	/**
	 * Parser class name created by reflection in clone; CLIENT transactions fall back to
	 * DefaultDataParser when none is configured.
	 */
	private String BuildClass;

	/**
	 * Set and needed only for SERVER transactions; clone creates the business processor from it.
	 */
	private String BusiClass;

	/**
	 * These three helpers are null in objects made by buildTransaction and are created only by
	 * clone.
	 */
	private DataParser dataParser;

	private IBizProcesser bizProcesser;

	private ICommunicator communicator;

	/**
	 * Attribute names are looked up in lower case, so the XML must use lowercase names such as
	 * "service_code". Missing required attributes raise an Exception; optional ones get defaults
	 * from ResourceConfig or fixed values. Message names not found in allMessage are stored with a
	 * null value, and the stored Message objects are the ones from allMessage itself.
	 */
	public static Transaction buildTransaction(Element xData, HashMap<String, Message> allMessage) throws Exception {
		Transaction transaction = new Transaction();

		Attribute attribute = null;

		// 检查Transaction节点属性是否设定
		// ID
		attribute = xData.getAttribute("ID".toLowerCase());
		if (attribute == null)
			throw new Exception("No code definition or error in Transaction's attributes ");
		transaction.setID(attribute.getValue());

		// SERVICE_CODE
		attribute = xData.getAttribute("SERVICE_CODE".toLowerCase());
		if (attribute == null)
			throw new Exception("No code definition or error in Transaction's attributes ");
		transaction.setSERVICE_CODE(attribute.getValue());

		// TransDescription
		attribute = xData.getAttribute("TransDescription".toLowerCase());
		// A missing description becomes an empty string rather than null.
		transaction.setTransDescription(attribute == null ? "" : attribute.getValue());

		// LinkedSystem
		attribute = xData.getAttribute("LinkedSystem".toLowerCase());
		if (attribute == null)
			throw new Exception("No linked System definition or error in Transaction's attributes ");
		transaction.setLinkedSystem(attribute.getValue());

		// TransRole
		attribute = xData.getAttribute("TransRole".toLowerCase());
		if (attribute == null)
			throw new Exception("No transaction role definition or error in Transaction's attributes ");
		else if (!attribute.getValue().equalsIgnoreCase("CLIENT") && !attribute.getValue().equalsIgnoreCase("SERVER"))
			throw new Exception("No transaction role definition or error in Transaction's attributes ");

		transaction.setTransRole(attribute.getValue());

		// DeployID
		attribute = xData.getAttribute("DeployID".toLowerCase());
		if (attribute == null)
			throw new Exception("No transaction type definition or error in Transaction's attributes ");
		transaction.setDeployID(attribute.getValue());

		// DataUnit
		attribute = xData.getAttribute("DataUnit".toLowerCase());
		// Without this attribute DataUnit stays null until clone may set it from the deployment
		// type.
		if (attribute != null)
			transaction.setDataUnit(attribute.getValue());

		attribute = xData.getAttribute("SendCharSet".toLowerCase());
		if (attribute != null)
			transaction.setSendCharSet(attribute.getValue());
		else
			transaction.setSendCharSet(ResourceConfig.getDefaultCharSet());

		attribute = xData.getAttribute("RecvCharSet".toLowerCase());
		if (attribute != null)
			transaction.setRecvCharSet(attribute.getValue());
		else
			transaction.setRecvCharSet(ResourceConfig.getDefaultCharSet());

		attribute = xData.getAttribute("DecimalPoint".toLowerCase());
		if (attribute != null)
			transaction.setDecimalPoint(attribute.getValue());
		else
			transaction.setDecimalPoint("N");

		attribute = xData.getAttribute("BuildType".toLowerCase());
		if (attribute != null) {
			transaction.setBuildType(attribute.getValue());
			// The comparison is case-sensitive: "XML" does not trigger the RootElementTag
			// requirement.
			if (transaction.getBuildType().equals("xml")) {
				attribute = xData.getAttribute("RootElementTag".toLowerCase());
				if (attribute == null) {
					// Thrown without a message when an xml build has no root tag.
					throw new Exception();
				}
				transaction.setRootElementTag(attribute.getValue());
			}
		} else
			throw new Exception("BuildType can not be null");
		attribute = xData.getAttribute("BuildClass".toLowerCase());
		// The nested else belongs to the inner if: a missing BuildClass is an error for SERVER and
		// falls back to DefaultDataParser for CLIENT; a present value is always used.
		if (attribute == null)
			if (transaction.TransRole.equalsIgnoreCase("SERVER"))
				throw new Exception("for TransRole = SERVER, BuildClass can not be null");
			else
				transaction.setBuildClass("com.velvora.dexpre.parser.DefaultDataParser");
		else
			transaction.setBuildClass(attribute.getValue());

		// Runs after BuildClass is settled so the parser name recorded for this DeployID is never
		// null.
		ResourceConfig.setParserToDeployID(transaction.getDeployID(), transaction.getBuildClass());
		// BusiClass
		if (transaction.getTransRole().equalsIgnoreCase("SERVER")) {
			attribute = xData.getAttribute("BusiClass".toLowerCase());
			if (attribute == null)
				throw new Exception("No business class definition or error in Transaction's attributes ");
			transaction.setBusiClass(attribute.getValue());
		}

		// OutboundMsgr
		attribute = xData.getAttribute("OutboundMsgr".toLowerCase());
		if (attribute == null)
			throw new Exception();

		// No trimming is done, so "A, B" yields the names "A" and " B", and the second lookup uses
		// the leading space.
		transaction.setOutboundContents(attribute.getValue().split(","));

		for (String msgName : transaction.getOutboundContents()) {
			if (!msgName.startsWith("#"))
				transaction.getOutboundMessages().put(msgName, allMessage.get(msgName));
		}

		// InboundMsgr
		attribute = xData.getAttribute("InboundMsgr".toLowerCase());
		if (attribute == null)
			throw new Exception();
		transaction.setInboundContents(attribute.getValue().split(","));
		for (String msgName : transaction.getInboundContents()) {
			if (!msgName.startsWith("#"))
				transaction.getInboundMessages().put(msgName, allMessage.get(msgName));
		}
		// ErrorMsgr
		attribute = xData.getAttribute("ErrorMsgr".toLowerCase());
		// Falls back to the outbound names, so errors are then filled into the same message
		// definitions as outbound data.
		if (attribute != null)
			transaction.setErrorContents(attribute.getValue().split(","));
		else
			transaction.setErrorContents(transaction.getOutboundContents());
		for (String msgName : transaction.getErrorContents()) {
			if (!msgName.startsWith("#"))
				transaction.getErrorMessages().put(msgName, allMessage.get(msgName));
		}

		return transaction;
	}

	/**
	 * 克隆本对象
	 * 
	 * @return
	 * @throws CloneNotSupportedException
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Strings are copied by reference, name arrays are copied element by element into new
		// arrays, and each mapped message is replaced by its own Message.clone result. A fresh
		// constantsList is built instead of copying the template's map.
		Transaction transaction = new Transaction();
		transaction.ID = this.ID;
		transaction.SERVICE_CODE = this.SERVICE_CODE;
		transaction.TransDescription = this.TransDescription;
		transaction.LinkedSystem = this.LinkedSystem;
		transaction.TransRole = this.TransRole;
		transaction.DeployID = this.DeployID;
		transaction.DataUnit = this.DataUnit;
		transaction.isSuccess = this.isSuccess;
		transaction.SendCharSet = this.SendCharSet;
		transaction.RecvCharSet = this.RecvCharSet;
		transaction.DecimalPoint = this.DecimalPoint;
		transaction.RootElementTag = this.RootElementTag;
		transaction.BuildType = this.BuildType;
		transaction.BuildClass = this.BuildClass;
		transaction.BusiClass = this.BusiClass;

		// OutboundMessage
		transaction.OutboundContents = new String[this.OutboundContents.length];
		for (int i = 0; i < this.OutboundContents.length; i++)
			transaction.OutboundContents[i] = this.OutboundContents[i];
		for (String msgName : this.OutboundContents) {
			if (!msgName.startsWith("#"))
				transaction.OutboundMessages.put(msgName, (Message) this.OutboundMessages.get(msgName).clone());
		}
		// InboundMessage
		transaction.InboundContents = new String[this.InboundContents.length];
		for (int i = 0; i < this.InboundContents.length; i++)
			transaction.InboundContents[i] = this.InboundContents[i];
		for (String msgName : this.InboundContents) {
			if (!msgName.startsWith("#"))
				transaction.InboundMessages.put(msgName, (Message) this.InboundMessages.get(msgName).clone());
		}
		// ErrorMessage
		transaction.ErrorContents = new String[this.ErrorContents.length];
		for (int i = 0; i < this.ErrorContents.length; i++)
			transaction.ErrorContents[i] = this.ErrorContents[i];
		for (String msgName : this.ErrorContents) {
			if (!msgName.startsWith("#"))
				transaction.ErrorMessages.put(msgName, (Message) this.ErrorMessages.get(msgName).clone());
		}

		// DataParser
		try {
			// The parser class must extend GenericParser, since it is cast to link back to this
			// copy. Any failure here is printed and swallowed, leaving dataParser or bizProcesser
			// null.
			transaction.dataParser = (DataParser) Class.forName(this.BuildClass).newInstance();
			((GenericParser) transaction.dataParser).setTransaction(transaction);
			// bizProcesser
			if (this.TransRole.equalsIgnoreCase("SERVER")) {
				if (this.BusiClass == null || "".equals(this.BusiClass))
					throw new Exception("未设置服务端处理类bizProcesser");
				transaction.bizProcesser = (IBizProcesser) Class.forName(this.BusiClass).newInstance();
				((BizProcesser) transaction.bizProcesser).setTransaction(transaction);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Communicator
		try {
			// Roles other than CLIENT, in any case, get a ServerBean keyed by DeployID; a CLIENT
			// gets a ClientBean built from the sender registered for DeployID.
			if (this.TransRole.equalsIgnoreCase("CLIENT")) {
				transaction.communicator = new ClientBean(MessageConstants.getSender(this.DeployID));
			} else {
				transaction.communicator = new ServerBean(this.DeployID);
			}
			AppCommunicator comm = (AppCommunicator) transaction.communicator;
			comm.setTransaction(transaction);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// DataUnit
		try {
			// Any deployment Type other than WEBSERVICE or SOCKET keeps the DataUnit copied from
			// the template; exceptions are printed and ignored.
			if (ResourceConfig.getDeploymentByID(this.DeployID).get("Type").equals("WEBSERVICE"))
				transaction.DataUnit = "S";
			else if (ResourceConfig.getDeploymentByID(this.DeployID).get("Type").equals("SOCKET"))
				transaction.DataUnit = "B";
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 赋值给常量列表 默认值
		transaction.constantsList.put("ID", this.ID);
		transaction.constantsList.put("SERVICE_CODE", this.SERVICE_CODE);
		transaction.constantsList.put("TransDescription", this.TransDescription);
		transaction.constantsList.put("LinkedSystem", this.LinkedSystem);
		transaction.constantsList.put("TransRole", this.TransRole);
		transaction.constantsList.put("DataUnit", transaction.DataUnit);
		transaction.constantsList.put("DeployID", this.DeployID);

		transaction.constantsList.put("SendCharSet", this.SendCharSet);
		transaction.constantsList.put("RecvCharSet", this.RecvCharSet);
		transaction.constantsList.put("DecimalPoint", this.DecimalPoint);
		transaction.constantsList.put("RootElementTag", this.RootElementTag);
		transaction.constantsList.put("BuildType", this.BuildType);
		transaction.constantsList.put("BuildClass", this.BuildClass);

		transaction.constantsList.put("BusiClass", this.BusiClass);

		return transaction;
	}

	/**
	 * checkParam validates the parameters against this transaction before its default-value and
	 * where-clause maps are passed to the map-based overload.
	 */
	public void fillMessage(FilledParam rParam, Connection connection) throws SQLException, Exception {
		ARE.getLog().debug(rParam);
		rParam.checkParam(this);
		fillMessage(rParam.getDefaultValueMap(), rParam.getWhereSqlMap(), connection);
	}

	/**
	 * 根据数据库的SQL条件，以及缺省值 进行填充数据
	 * 
	 * @param paraHashMap
	 * @param whereSqlMap :Key= MessageID, Value=where sql
	 * @param connection
	 * @throws SQLException
	 * @throws Exception
	 */
	public void fillMessage(Map<String, String> paraHashMap, Map<String, String> whereSqlMap, Connection connection) throws SQLException, Exception {

		// putAll overwrites seeded constants with the same key, so a caller may replace, for
		// example, "ID". Row-window keys like "<messageId>_START" also arrive through this map.
		if (paraHashMap != null)
			constantsList.putAll(paraHashMap);

		// 逐个填充此交易的所有报文内容
		for (String key : this.OutboundMessages.keySet()) {
			this.OutboundMessages.put(key, firstRow(setAllValue(whereSqlMap, this.OutboundMessages.get(key), connection), this.OutboundMessages.get(key)));
		}
		for (String key : this.InboundMessages.keySet()) {
			this.InboundMessages.put(key, firstRow(setAllValue(whereSqlMap, this.InboundMessages.get(key), connection), this.InboundMessages.get(key)));
		}
		for (String key : this.ErrorMessages.keySet()) {
			this.ErrorMessages.put(key, firstRow(setAllValue(whereSqlMap, this.ErrorMessages.get(key), connection), this.ErrorMessages.get(key)));
		}
	}

	/** 报文的第一行；查询无结果时为未填充的报文 */
	private Message firstRow(ArrayList<Message> rows, Message message) {
		// Returns the passed message itself, not a copy, when the list is empty.
		return rows.isEmpty() ? message : rows.get(0);
	}

	/**
	 * 设定报文所有域的值，包含子域及下级子域
	 */
	private ArrayList<Message> setAllValue(Map<String, String> whereSqlMap, Message message, Connection connection) throws SQLException, Exception {

		// 准备where语句
		String sqlWhereClause = "";
		// When the map has no entry for this message ID, get returns null, which
		// setAllValueByMessage treats the same as an empty clause.
		if (whereSqlMap != null && whereSqlMap.size() > 0)
			sqlWhereClause = whereSqlMap.get(message.getId());

		// 本报文所有域赋值
		ArrayList<Message> result = setAllValueByMessage(sqlWhereClause, message, connection);

		// 逐个报文处理子域
		for (int n = 0; n < result.size(); n++) {
			// Each returned row is handled separately, so every row gets its own nested arrays and
			// objects filled with the same whereSqlMap.
			Field[] msgFields = result.get(n).getFields();
			for (int i = 0; i < msgFields.length; i++) {
				// An "array" field gets the full row list of the message named by getArrayName.
				// Any field in the same message whose value source is "array" and whose default
				// names that array receives the row count; for example three rows for "ITEMS" set
				// that counter field to "3", and zero rows set it to "0".
				if ("array".equals(msgFields[i].getDataType())) {
					Message fieldMessage = ResourceConfig.getMessageByID(msgFields[i].getArrayName());
					ArrayList<Message> fieldArrayValue = setAllValue(whereSqlMap, fieldMessage, connection);
					msgFields[i].setFieldArrayValue(fieldArrayValue);
					for (int j = 0; j < msgFields.length; j++) {
						if (msgFields[j].getValueSource().equals("array") && msgFields[j].getDefaultValue().equals(msgFields[i].getArrayName())) {
							msgFields[j].setFieldValue(String.valueOf(msgFields[i].getFieldArrayValue().size()));
						}
					}
				}
				// An "object" field gets only the first row of its sub-message; with no rows it
				// receives the message returned by getMessageByID itself.
				if ("object".equals(msgFields[i].getDataType())) {
					Message objectMessage = ResourceConfig.getMessageByID(msgFields[i].getObjectName());
					msgFields[i].setObjectMessage(firstRow(setAllValue(whereSqlMap, objectMessage, connection), objectMessage));
				}
			}
		}

		return result;
	}

	// 按报文查询数据库并赋值
	private ArrayList<Message> setAllValueByMessage(String sqlWhereClause, Message message, Connection connection) throws Exception {
		ArrayList<Message> messageArray = new ArrayList<Message>();
		String sColName = "";
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// Work is done on a clone so the message passed in keeps its values; each kept row is
			// built from a new clone.
			Message messageTemp = (Message) message.clone();

			// The where clause is appended after a single space to the message's SelectSQL, so it
			// must carry its own WHERE keyword or other valid SQL tail.
			if (sqlWhereClause != null && !sqlWhereClause.equals("")) {// 有数据库查询语句
				stmt = connection.createStatement();

				String SelectSQL = messageTemp.getSelectSQL() + " " + sqlWhereClause;
				ARE.getLog().debug("Message Query (messageID=" + message.getId() + ") SelectSQL:" + SelectSQL);

				// 获取检索结果集的起始与结束行号
				String min = constantsList.get(messageTemp.getId() + "_START");
				// Row numbers count from 0 over the rows the query returns. With no keys set, rows
				// 0 to 10000000 are kept.
				if (min == null) {
					min = "0";
				}
				String max = constantsList.get(messageTemp.getId() + "_END");
				if (max == null) {
					max = "10000000";
				}
				String count = constantsList.get(messageTemp.getId() + "_COUNT");
				// _COUNT overrides _END. Example: _START=2 and _COUNT=3 give max = 2+3-1 = 4, so
				// rows 2, 3 and 4 are kept.
				if (count != null) {// _END为包含的行号，故取count行时减1
					max = String.valueOf(Long.parseLong(min) + Long.parseLong(count) - 1);
				}
				long rowMin = Long.parseLong(min);
				long rowMax = Long.parseLong(max);

				rs = stmt.executeQuery(SelectSQL);
				int k = 0;
				while (rs.next()) {
					// Skipping happens in Java while reading, so the database still returns every
					// row of the query.
					if ((k < rowMin) || (k > rowMax)) {// 跳过未到的记录和超过的记录

					} else {
						// 设置消息域的默认值
						setAllValueByDefault(messageTemp);

						Field[] msgFields = messageTemp.getFields();
						for (int i = 0; i < msgFields.length; i++) {
							if (msgFields[i].getValueSource().equals("SelectSQL")) {// 需要查询SQL取数据
								sColName = msgFields[i].getTableField();
								// The column is read by the field's table field name; null becomes
								// "", and a blank value becomes "0" for int or "0.0" for double
								// before trimming.
								String s = rs.getString(msgFields[i].getTableField());
								if (s == null)
									s = "";
								if (s.trim().equals("")) {
									if (msgFields[i].getDataType().equals("int"))
										s = "0";
									else if (msgFields[i].getDataType().equals("double"))
										s = "0.0";
								}
								msgFields[i].setFieldValue(s.trim());
							}
						}

						messageArray.add(messageTemp);

						messageTemp = (Message) message.clone();
					}
					// k counts every fetched row, kept or skipped, so the window is applied to
					// query positions.
					k++;
				}
			} else {// 无数据库查询语句
				// Without a where clause, only messages with no SelectSQL are filled from
				// defaults; a message that has SelectSQL yields an empty list and the caller keeps
				// it unfilled.
				if (messageTemp.getSelectSQL() == null || messageTemp.getSelectSQL().equals("")) {
					// 设置消息域的默认值
					setAllValueByDefault(messageTemp);
				} else
					return messageArray;

				messageArray.add(messageTemp);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// sColName holds the last column read, which helps locate a bad column name before the
			// exception is rethrown.
			ARE.getLog().info("出错列名为：" + sColName);
			throw e;
		} finally {
			// The connection is passed as null so that only the statement and result set are
			// closed here; the caller owns the connection.
			Tools.closeDB(null, stmt, rs);
		}
		return messageArray;
	}

	// 通过缺省值赋值
	private void setAllValueByDefault(Message message) throws Exception {
		// 来源为默认或值为空时，取缺省值
		Field[] msgFields = message.getFields();
		// A field takes its default when its source is null or "Default", or when its current
		// value is null or empty, so an empty SelectSQL value also falls back to the default.
		for (int i = 0; i < msgFields.length; i++) {
			if (msgFields[i].getValueSource() == null || msgFields[i].getValueSource().equals("Default") || msgFields[i].getFieldValue() == null
					|| msgFields[i].getFieldValue().equals("")) {// 不需要查询SQL取数据，采用默认值
				String defaultValue = msgFields[i].getDefaultValue();
				// The text after "#Constants." is the constantsList key. When the key is missing,
				// int fields get "0", double fields "0.0", string and LLLVAR fields "", and other
				// types keep their current value.
				if (defaultValue.startsWith("#Constants.")) {// 常量
					String fieldValue = constantsList.get(defaultValue.substring("#Constants.".length()));
					if (fieldValue == null) {
						if (msgFields[i].getDataType().equals("int"))
							msgFields[i].setFieldValue("0");
						else if (msgFields[i].getDataType().equals("double"))
							msgFields[i].setFieldValue("0.0");
						else if (msgFields[i].getDataType().equals("string") || msgFields[i].getDataType().equals("LLLVAR"))
							msgFields[i].setFieldValue("");
					} else {
						msgFields[i].setFieldValue(fieldValue);
					}
				} else
					msgFields[i].setFieldValue(defaultValue);
			} 
		}
	}

	/**
	 * 交易调用方法
	 * 
	 * @param transId 交易号
	 * @param fParam 交易参数
	 * @return 返回本次调用的交易对象
	 * @throws Exception
	 */
	public static Transaction call(String transId, FilledParam fParam) throws Exception {
		// Passing a null connection makes the full overload open and close its own database
		// connection.
		return call(transId, fParam, null);
	}

	/**
	 * 交易调用方法
	 * @param transId 交易号
	 * @param fParam 交易参数
	 * @param sConn 使用此数据库连接进行初始化(如果为空，那么自行生成连接)
	 * @return 返回本次调用的交易对象
	 * @throws Exception
	 */
	public static Transaction call(String transId, FilledParam fParam,Connection sConn) throws Exception {
		// Configuration is loaded with false before each call.
		ResourceConfig.loadDexpreConfig(false);
		Connection conn = null;
		Transaction transaction = null;
		try {
			// A connection is opened only when the caller supplied none, and the finally block
			// closes only that one, so a supplied connection stays open.
			if(sConn==null)
				conn = Tools.getConnection();
			transaction = ResourceConfig.getTransactionByCode(transId);
			// fParam 包含where和defaultValue两项参数
			transaction.fillMessage(fParam, sConn==null?conn:sConn);
			// process is called with null after all messages are filled; the returned transaction
			// lets the caller read its messages and success flag.
			transaction.getCommunicator().process(null);
		} finally {
			Tools.closeDB(conn, null, null);
		}
		return transaction;
	}

	public String getID() {

		return ID;
	}

	public void setID(String id) {

		ID = id;
	}

	public String getSERVICE_CODE() {

		return SERVICE_CODE;
	}

	public void setSERVICE_CODE(String service_code) {

		SERVICE_CODE = service_code;
	}

	public String getTransDescription() {

		return TransDescription;
	}

	public void setTransDescription(String transDescription) {

		TransDescription = transDescription;
	}

	public String getLinkedSystem() {

		return LinkedSystem;
	}

	public void setLinkedSystem(String linkedSystem) {

		LinkedSystem = linkedSystem;
	}

	public String getTransRole() {

		return TransRole;
	}

	public void setTransRole(String transRole) {

		TransRole = transRole;
	}

	public String getDeployID() {

		return DeployID;
	}

	public String getDataUnit() {

		return DataUnit;
	}

	public void setDataUnit(String dataUnit) {

		DataUnit = dataUnit;
	}

	public void setDeployID(String deployID) {

		DeployID = deployID;
	}

	public String[] getErrorContents() {

		return ErrorContents;
	}

	public void setErrorContents(String[] errorContents) {

		ErrorContents = errorContents;
	}

	/**
	 * Returns the live map; buildTransaction fills error messages through this getter.
	 */
	public HashMap<String, Message> getErrorMessages() {

		return ErrorMessages;
	}

	public void setErrorMessages(HashMap<String, Message> errorMessages) {

		ErrorMessages = errorMessages;
	}

	public String getSendCharSet() {

		return SendCharSet;
	}

	public void setSendCharSet(String sendCharSet) {

		SendCharSet = sendCharSet;
	}

	public String getRecvCharSet() {

		return RecvCharSet;
	}

	public void setRecvCharSet(String recvCharSet) {

		RecvCharSet = recvCharSet;
	}

	public String getDecimalPoint() {

		return DecimalPoint;
	}

	public void setDecimalPoint(String decimalPoint) {

		DecimalPoint = decimalPoint;
	}

	public String getRootElementTag() {

		return RootElementTag;
	}

	public void setRootElementTag(String rootElementTag) {

		RootElementTag = rootElementTag;
	}

	public String getBuildType() {

		return BuildType;
	}

	public void setBuildType(String buildType) {

		BuildType = buildType;
	}

	public String getBuildClass() {

		return BuildClass;
	}

	public void setBuildClass(String buildClass) {

		BuildClass = buildClass;
	}

	public String getBusiClass() {

		return BusiClass;
	}

	public void setBusiClass(String busiClass) {

		BusiClass = busiClass;
	}

	public ICommunicator getCommunicator() {

		return communicator;
	}

	public void setCommunicator(ICommunicator communicator) {

		this.communicator = communicator;
	}

	public DataParser getDataParser() {

		return dataParser;
	}

	public void setDataParser(DataParser dataParser) {

		this.dataParser = dataParser;
	}

	public IBizProcesser getBizProcesser() {

		return bizProcesser;
	}

	public void setBizProcesser(IBizProcesser bizProcesser) {

		this.bizProcesser = bizProcesser;
	}

	public boolean isSuccess() {

		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {

		this.isSuccess = isSuccess;
	}

	public String[] getInboundContents() {

		return InboundContents;
	}

	public void setInboundContents(String[] inboundContents) {

		InboundContents = inboundContents;
	}

	public String[] getOutboundContents() {

		return OutboundContents;
	}

	public void setOutboundContents(String[] outboundContents) {

		OutboundContents = outboundContents;
	}

	/**
	 * Returns the live map, which buildTransaction fills and fillMessage updates in place.
	 */
	public HashMap<String, Message> getInboundMessages() {

		return InboundMessages;
	}

	public void setInboundMessages(HashMap<String, Message> inboundMessages) {

		InboundMessages = inboundMessages;
	}

	public HashMap<String, Message> getOutboundMessages() {

		return OutboundMessages;
	}

	public void setOutboundMessages(HashMap<String, Message> outboundMessages) {

		OutboundMessages = outboundMessages;
	}

	/**
	 * Public and filled from three places: clone seeds attribute values, fillMessage merges caller
	 * defaults, and the row window of each message is read from its "_START", "_END" and "_COUNT"
	 * keys.
	 */
	public HashMap<String, String> constantsList = new HashMap<String, String>();

}
