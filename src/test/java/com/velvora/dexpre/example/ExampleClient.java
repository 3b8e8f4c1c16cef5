package com.velvora.dexpre.example;

import com.velvora.dexpre.ResourceConfig;
import com.velvora.dexpre.bean.FilledParam;
import com.velvora.dexpre.bean.Message;
import com.velvora.dexpre.bean.Transaction;

/**
 * The README's client example: "CUSTNAME AMOUNT MONTHS" calls C_SUM on the socket, "ws CUSTNAME
 * AMOUNT MONTHS" C_WS_SUM on the web service; "order COUNT" calls C_ORDER, filled from the example
 * rows of customer C001 and the first COUNT of its items. It prints the reply.
 */
public class ExampleClient {

	public static void main(String[] args) throws Exception {
		ResourceConfig.setDexpreDepType("MAIN");
		FilledParam param = new FilledParam();
		String transId = "C_SUM";
		if (args[0].equals("order")) {
			transId = "C_ORDER";
			param.getWhereSqlMap().put("CUSTOMER", "where CUSID = 'C001'");
			param.getWhereSqlMap().put("ORDER_ITEM", "where CUSID = 'C001' order by ITEMNAME");
			param.getDefaultValueMap().put("ORDER_ITEM_COUNT", args[1]);
		} else {
			int i = 0;
			if (args[0].equals("ws")) {
				transId = "C_WS_SUM";
				i = 1;
			}
			param.getDefaultValueMap().put("CUSTNAME", args[i]);
			param.getDefaultValueMap().put("AMOUNT", args[i + 1]);
			param.getDefaultValueMap().put("MONTHS", args[i + 2]);
		}
		Transaction transaction = Transaction.call(transId, param);
		Message reply = transaction.getInboundMessages().get("RSP_SUM");
		System.out.println("RETCODE=" + reply.getFieldValue("RETCODE") + " RETMSG=" + reply.getFieldValue("RETMSG")
				+ " TOTAL=" + reply.getFieldValue("TOTAL"));
	}
}
