/*
 * Sends a two-item ORDER_REQ through the configured C_SUM transaction in each build type and reads
 * the same bytes back. order builds the outbound message with a nested CUSTOMER object and an
 * ITEMS array. compositeTransData writes the message behind a six-digit length constant and the DX
 * literal, and decomposeTransData fills the inbound ORDER_REQ from those bytes. values flattens
 * the result into tag=value; text so that one string comparison checks every nested value. A
 * second pass clears the object, the array and the count to see how each format reads back unset
 * values.
 */
package com.velvora.dexpre.parser;

import static org.junit.Assert.assertEquals;

import com.velvora.dexpre.ResourceConfig;
import com.velvora.dexpre.bean.Field;
import com.velvora.dexpre.bean.Message;
import com.velvora.dexpre.bean.Transaction;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class DefaultDataParserTest {
	/**
	 * Expected values() rendering; the empty CUSID and the negative PRICE and QTY check that
	 * blanks and signs survive the trip.
	 */
	private static final String ORDER = "SERVICE_CODE=100002;CUSTOMER={CUSID=;CUSNAME=张三;};ITEMCOUNT=2;"
			+ "ITEMS=[ITEMNAME=pen;PRICE=-1.50;QTY=-4;][ITEMNAME=book;PRICE=12.00;QTY=1;];REMARK=note;";

	@BeforeClass
	public static void shippedConfig() throws Exception {
		// Every test takes its transactions and messages from this configuration, so it is loaded
		// once before any of them.
		ResourceConfig.setDexpreCfgPath("target/etc/dexpre/");
		ResourceConfig.loadDexpreConfig(true);
	}

	/** A socket client transaction (bytes, UTF-8) that sends and reads ORDER_REQ behind #LENGTH{6} and #DX. */
	private static Transaction order(String buildType) throws Exception {
		Transaction transaction = ResourceConfig.getTransactionByCode("C_SUM");
		transaction.setBuildType(buildType);
		transaction.setRootElementTag("dexpre");
		// Outbound and inbound share one layout, so the bytes this transaction composes can be
		// decomposed by the same transaction.
		String[] contents = { "#LENGTH{6}", "#DX", "ORDER_REQ" };
		transaction.setOutboundContents(contents);
		transaction.setInboundContents(contents);
		// decomposeTransData fills this inbound slot, while the test's own values are set on the
		// outbound message below.
		transaction.getInboundMessages().put("ORDER_REQ", ResourceConfig.getMessageByID("ORDER_REQ"));
		Message order = ResourceConfig.getMessageByID("ORDER_REQ");
		transaction.getOutboundMessages().put("ORDER_REQ", order);
		set(order, "SERVICE_CODE", "100002", "ITEMCOUNT", "2", "REMARK", "note");
		Message customer = ResourceConfig.getMessageByID("CUSTOMER");
		set(customer, "CUSID", "", "CUSNAME", "张三");
		order.getFieldByTag("CUSTOMER").setObjectMessage(customer);
		ArrayList<Message> items = new ArrayList<Message>();
		items.add(set(ResourceConfig.getMessageByID("ORDER_ITEM"), "ITEMNAME", "pen", "PRICE", "-1.50", "QTY", "-4"));
		items.add(set(ResourceConfig.getMessageByID("ORDER_ITEM"), "ITEMNAME", "book", "PRICE", "12.00", "QTY", "1"));
		order.getFieldByTag("ITEMS").setFieldArrayValue(items);
		return transaction;
	}

	/**
	 * Arguments alternate tag, value; an odd count throws ArrayIndexOutOfBoundsException on the
	 * last tag.
	 */
	private static Message set(Message message, String... tagsAndValues) {
		for (int i = 0; i < tagsAndValues.length; i += 2)
			message.getFieldByTag(tagsAndValues[i]).setFieldValue(tagsAndValues[i + 1]);
		return message;
	}

	/**
	 * An array takes precedence over an object, and a field holding neither renders its plain
	 * value, so an unset ITEMS shows as "ITEMS=".
	 */
	private static String values(Message message) {
		StringBuffer sb = new StringBuffer();
		for (Field field : message.getFields()) {
			sb.append(field.getFieldTag()).append('=');
			if (field.getFieldArrayValue() != null) {
				for (Message row : field.getFieldArrayValue())
					sb.append('[').append(values(row)).append(']');
			} else if (field.getObjectMessage() != null) {
				sb.append('{').append(values(field.getObjectMessage())).append('}');
			} else {
				sb.append(field.getFieldValue());
			}
			sb.append(';');
		}
		return sb.toString();
	}

	/** Reads back the order, then the order with its object, array and count left unset; fixsize writes an empty count as zeros. */
	private static void roundTrip(String buildType, String unsetCount) throws Exception {
		Transaction transaction = order(buildType);
		byte[] data = (byte[]) transaction.getDataParser().compositeTransData();
		String text = new String(data, "UTF-8");
		// The prefix must equal the count of decoded characters after it, not bytes; with the two
		// non-ASCII name characters these counts differ.
		assertEquals(String.format("%06d", text.length() - 6), text.substring(0, 6));
		assertEquals("DX", text.substring(6, 8));

		transaction.getDataParser().decomposeTransData(data);
		assertEquals(ORDER, values(transaction.getInboundMessages().get("ORDER_REQ")));
		// Decomposing records the length it read under the constant's name.
		assertEquals(text.substring(0, 6), transaction.constantsList.get("LENGTH"));

		Message order = transaction.getOutboundMessages().get("ORDER_REQ");
		order.getFieldByTag("CUSTOMER").setObjectMessage(null);
		order.getFieldByTag("ITEMS").setFieldArrayValue(null);
		order.getFieldByTag("ITEMCOUNT").setFieldValue("");
		transaction.getDataParser().decomposeTransData(transaction.getDataParser().compositeTransData());
		// After clearing, CUSTOMER still reads back as an object with empty fields, while ITEMS
		// reads back empty.
		assertEquals("SERVICE_CODE=100002;CUSTOMER={CUSID=;CUSNAME=;};ITEMCOUNT=" + unsetCount + ";ITEMS=;REMARK=note;",
				values(transaction.getInboundMessages().get("ORDER_REQ")));
	}

	@Test
	public void xmlReadsBackTheSameValues() throws Exception {
		roundTrip("xml", "");
	}

	@Test
	public void fixsizeReadsBackTheSameValuesBehindAConstant() throws Exception {
		roundTrip("fixsize", "0");
	}

	@Test
	public void jsonReadsBackTheSameValues() throws Exception {
		roundTrip("json", "");
	}

	@Test
	public void delimiterReadsAnEmptyFieldBackAsEmpty() throws Exception {
		roundTrip("delimiter{|}", "");
	}

	@Test
	public void fixsizeWidthsAreCountedInTheSendCharset() throws Exception {
		Transaction transaction = order("fixsize");
		// Only the receive charset changes, so the composed length must stay the same as in the
		// send charset.
		transaction.setRecvCharSet("GBK");
		byte[] data = (byte[]) transaction.getDataParser().compositeTransData();
		// prefix 6, DX 2, SERVICE_CODE 6, CUSTOMER 8+20, ITEMCOUNT 2, two items of 10+10+3, REMARK 20
		assertEquals(110, data.length);
	}
}
