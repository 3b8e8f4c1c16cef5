/*
 * Carries what a caller supplies to fill a transaction's messages: values by name in
 * defaultValueMap, and one where clause per message ID in whereSqlMap. checkParam compares the
 * where clauses with the transaction and refuses any message that has a SelectSQL but no where
 * clause.
 */
package com.velvora.dexpre.bean;

import com.velvora.dexpre.exception.DataFormatException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Transaction.call 的填充参数：缺省值（并入常量列表）与按报文ID给出的where语句
 */
public class FilledParam {
	private HashMap<String, String> defaultValueMap = new HashMap<String, String>();

	/** Key= MessageID, Value=where sql */
	private HashMap<String, String> whereSqlMap = new HashMap<String, String>();

	public HashMap<String, String> getDefaultValueMap() {
		return defaultValueMap;
	}

	public HashMap<String, String> getWhereSqlMap() {
		return whereSqlMap;
	}

	/**
	 * 检查交易中带SelectSQL的报文是否都给出了where语句
	 * @throws DataFormatException 缺少where语句的报文
	 */
	public void checkParam(Transaction transaction) throws DataFormatException {
		// Outbound, inbound and error messages are checked in that order, and the first message
		// that fails is the one reported.
		List<Message> messages = new ArrayList<Message>(transaction.getOutboundMessages().values());
		messages.addAll(transaction.getInboundMessages().values());
		messages.addAll(transaction.getErrorMessages().values());
		for (Message message : messages) {
			String where = whereSqlMap.get(message.getId());
			// An empty where string counts as missing, just like an absent key. Messages with an
			// empty SelectSQL need no where clause.
			if (!message.getSelectSQL().equals("") && (where == null || where.equals("")))
				throw new DataFormatException("Message[" + message.getId() + "] has SelectSQL but no where clause");
		}
	}

	public String toString() {
		return "FilledParam{defaultValue=" + defaultValueMap + ", whereSql=" + whereSqlMap + "}";
	}
}
