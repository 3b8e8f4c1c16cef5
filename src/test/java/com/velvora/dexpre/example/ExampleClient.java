package com.velvora.dexpre.example;

import com.velvora.dexpre.ResourceConfig;
import com.velvora.dexpre.bean.FilledParam;
import com.velvora.dexpre.bean.Message;
import com.velvora.dexpre.bean.Transaction;

/**
 * The README's client example: calls C_SUM with CUSTNAME, AMOUNT and MONTHS and prints the reply.
 */
public class ExampleClient {

	public static void main(String[] args) throws Exception {
		ResourceConfig.setDexpreDepType("MAIN");
		FilledParam param = new FilledParam();
		param.getDefaultValueMap().put("CUSTNAME", args[0]);
		param.getDefaultValueMap().put("AMOUNT", args[1]);
		param.getDefaultValueMap().put("MONTHS", args[2]);
		Transaction transaction = Transaction.call("C_SUM", param);
		Message reply = transaction.getInboundMessages().get("RSP_SUM");
		System.out.println("RETCODE=" + reply.getFieldValue("RETCODE") + " RETMSG=" + reply.getFieldValue("RETMSG")
				+ " TOTAL=" + reply.getFieldValue("TOTAL"));
	}
}
