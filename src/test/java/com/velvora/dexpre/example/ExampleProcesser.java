/*
 * Picks one of two services by which inbound message is present: an ORDER_REQ is summed over its
 * ITEMS rows and greets the nested CUSTOMER, otherwise REQ_SUM is checked and multiplied. The
 * order path, the sum path and createErrorMsg all answer through reply, which fills RETCODE,
 * RETMSG and TOTAL of an RSP_SUM message.
 */
package com.velvora.dexpre.example;

import com.velvora.dexpre.bean.Message;
import com.velvora.dexpre.comm.BizProcesser;
import com.velvora.dexpre.exception.ServerBizException;

import java.math.BigDecimal;

/**
 * The integrator's business class of the README's example: TOTAL is AMOUNT times MONTHS, and a
 * request without CUSTNAME is refused; for an order, TOTAL is the sum of its items' PRICE times QTY.
 */
public class ExampleProcesser extends BizProcesser {

	public void dispose() throws Exception {
		Message order = transaction.getInboundMessages().get("ORDER_REQ");
		// When ORDER_REQ is present, any REQ_SUM in the same transaction is never read.
		if (order != null) {
			BigDecimal sum = BigDecimal.ZERO;
			// Worked case: pen -1.50 × -4 = 6.00 and book 12.00 × 1 = 12.00, so the sum is 18.00.
			for (Message item : order.getFieldByTag("ITEMS").getFieldArrayValue())
				sum = sum.add(new BigDecimal(item.getFieldValue("PRICE")).multiply(new BigDecimal(item.getFieldValue("QTY"))));
			String name = order.getFieldByTag("CUSTOMER").getObjectMessage().getFieldValue("CUSNAME");
			reply(transaction.getOutboundMessages().get("RSP_SUM"), "0000", "Order of " + name, sum.toPlainString());
			return;
		}
		Message request = transaction.getInboundMessages().get("REQ_SUM");
		String name = request.getFieldValue("CUSTNAME");
		// The exception's text ends up as RETMSG once createErrorMsg is given it.
		if (name.equals(""))
			throw new ServerBizException("CUSTNAME is empty");
		// 1000.50 × 12 gives 12006.00, keeping scale 2; toPlainString keeps it free of exponent
		// notation.
		BigDecimal total = new BigDecimal(request.getFieldValue("AMOUNT")).multiply(new BigDecimal(request.getFieldValue("MONTHS")));
		reply(transaction.getOutboundMessages().get("RSP_SUM"), "0000", "Hello " + name, total.toPlainString());
	}

	public void createErrorMsg(Exception e) {
		// Errors go into the error-message set's RSP_SUM with TOTAL forced to "0".
		reply(transaction.getErrorMessages().get("RSP_SUM"), "9999", e.getMessage(), "0");
	}

	private void reply(Message reply, String code, String text, String total) {
		reply.getFieldByTag("RETCODE").setFieldValue(code);
		reply.getFieldByTag("RETMSG").setFieldValue(text);
		reply.getFieldByTag("TOTAL").setFieldValue(total);
	}
}
