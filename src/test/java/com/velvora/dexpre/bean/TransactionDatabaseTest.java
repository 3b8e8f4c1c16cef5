/*
 * Runs the order transaction against an H2 database set up from src/test/resources/logcfg/. It
 * checks how FilledParam and the example rows fill ORDER_REQ, what the server answers, and what
 * rows are written to DE_TRANSACTION_LOG. The class setup starts Dexpre through DexpreMain, opens
 * the configured connection, and creates the log table and example data; each test then starts
 * with an empty log. Tests that change shared static configuration, such as a deployment's port or
 * the database type and URL, restore it in finally, because later tests read the same state.
 */
package com.velvora.dexpre.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvora.dexpre.ResourceConfig;
import com.velvora.dexpre.Tools;
import com.velvora.dexpre.exception.DataFormatException;
import com.velvora.dexpre.server.DexpreMain;

import java.io.FileReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

import org.h2.tools.RunScript;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TransactionDatabaseTest {
	private static Connection connection;

	@BeforeClass
	public static void startWithBothLogFlags() throws Exception {
		ResourceConfig.setDexpreCfgPath("src/test/resources/logcfg/");
		DexpreMain.main(null);
		connection = Tools.getConnection();
		// Creates the log table, then the customer and item rows that the order messages are
		// filled from.
		RunScript.execute(connection, new FileReader("etc/dexpre/DE_TRANSACTION_LOG.sql"));
		RunScript.execute(connection, new FileReader("src/test/resources/example.sql"));
	}

	@Before
	public void emptyLog() throws Exception {
		// Removes rows from earlier tests so logRows sees only this test's calls.
		connection.createStatement().execute("delete from DE_TRANSACTION_LOG");
	}

	private static FilledParam orderParam() {
		FilledParam param = new FilledParam();
		// CUSTOMER has SelectSQL, so fillMessage refuses it without a where clause. Ordering by
		// ITEMNAME fixes which rows come first.
		param.getWhereSqlMap().put("CUSTOMER", "where CUSID = 'C001'");
		param.getWhereSqlMap().put("ORDER_ITEM", "where CUSID = 'C001' order by ITEMNAME");
		param.getDefaultValueMap().put("REMARK", "rush");
		return param;
	}

	private static String items(Message order) {
		String items = "";
		// Builds text such as "book*1 pen*4 2": each row's name and quantity, then the ITEMCOUNT
		// field.
		for (Message item : order.getFieldByTag("ITEMS").getFieldArrayValue())
			items += item.getFieldValue("ITEMNAME") + "*" + item.getFieldValue("QTY") + " ";
		return items + order.getFieldValue("ITEMCOUNT");
	}

	/** TRANSACTIONID and EXECUTE_RESULT of each row, and which of REQUESTMSG, RESPONSEMSG and ERRORINFO are set. */
	private static String logRows(Connection connection) throws Exception {
		// Each row gives text such as "C_ORDER:2 request response;".
		ResultSet rs = connection.createStatement().executeQuery(
				"select TRANSACTIONID, EXECUTE_RESULT, REQUESTMSG, RESPONSEMSG, ERRORINFO from DE_TRANSACTION_LOG order by TRANSACTIONID");
		String rows = "";
		while (rs.next())
			rows += rs.getString(1) + ":" + rs.getInt(2) + (rs.getString(3) != null ? " request" : "")
					+ (rs.getString(4) != null ? " response" : "") + (rs.getString(5) != null ? " error" : "") + ";";
		return rows;
	}

	@Test
	public void orderCallIsFilledFromTheDatabaseAndLoggedOnBothSides() throws Exception {
		FilledParam param = orderParam();
		// A count of 2 keeps the first two items by name, book and pen, and ITEMCOUNT becomes 2.
		// Without a limit, ruler follows as the third item.
		param.getDefaultValueMap().put("ORDER_ITEM_COUNT", "2");
		Transaction transaction = Transaction.call("C_ORDER", param);

		Message order = transaction.getOutboundMessages().get("ORDER_REQ");
		assertEquals("100002", order.getFieldValue("SERVICE_CODE"));
		assertEquals("rush", order.getFieldValue("REMARK"));
		assertEquals("Alice", order.getFieldByTag("CUSTOMER").getObjectMessage().getFieldValue("CUSNAME"));
		assertEquals("book*1 pen*4 2", items(order));
		Message reply = transaction.getInboundMessages().get("RSP_SUM");
		assertEquals("Order of Alice", reply.getFieldValue("RETMSG"));
		assertEquals("18.00", reply.getFieldValue("TOTAL"));
		// A completed call logs result 2 with both messages, once for the client transaction and
		// once for the server one. The failed call below logs 1.
		assertEquals("C_ORDER:2 request response;S_ORDER:2 request response;", logRows(connection));
	}

	@Test
	public void rowRangeKeepsStartToEnd() throws Exception {
		FilledParam param = orderParam();
		// Start 1 and end 2 keep pen and ruler, out of book, pen and ruler. Rows are therefore
		// counted from 0, and end is inclusive.
		param.getDefaultValueMap().put("ORDER_ITEM_START", "1");
		param.getDefaultValueMap().put("ORDER_ITEM_END", "2");
		Transaction transaction = ResourceConfig.getTransactionByCode("C_ORDER");
		transaction.fillMessage(param, connection);
		assertEquals("pen*4 ruler*5 2", items(transaction.getOutboundMessages().get("ORDER_REQ")));
	}

	@Test
	public void queryWithoutRowsLeavesItsMessageUnfilled() throws Exception {
		Transaction transaction = ResourceConfig.getTransactionByCode("C_ORDER");
		// CUSTOMER is added as a message of its own so its filling can be checked directly; C999
		// matches no row.
		transaction.getOutboundMessages().put("CUSTOMER", ResourceConfig.getMessageByID("CUSTOMER"));
		FilledParam param = orderParam();
		param.getWhereSqlMap().put("CUSTOMER", "where CUSID = 'C999'");
		transaction.fillMessage(param, connection);
		assertEquals("", transaction.getOutboundMessages().get("CUSTOMER").getFieldValue("CUSNAME"));
		Message order = transaction.getOutboundMessages().get("ORDER_REQ");
		// The nested CUSTOMER object in ORDER_REQ also stays empty, while the items still fill:
		// all three, since no count is given.
		assertEquals("", order.getFieldByTag("CUSTOMER").getObjectMessage().getFieldValue("CUSNAME"));
		assertEquals("book*1 pen*4 ruler*5 3", items(order));
	}

	@Test
	public void messageWithSelectSqlAndNoWhereClauseIsRefused() throws Exception {
		Transaction transaction = ResourceConfig.getTransactionByCode("C_ORDER");
		transaction.getOutboundMessages().put("CUSTOMER", ResourceConfig.getMessageByID("CUSTOMER"));
		FilledParam param = new FilledParam();
		// Only ORDER_ITEM gets a where clause, so the added CUSTOMER message is the one refused.
		param.getWhereSqlMap().put("ORDER_ITEM", "where 1 = 1");
		try {
			transaction.fillMessage(param, connection);
			fail();
		} catch (DataFormatException e) {
			assertTrue(e.getMessage().contains("CUSTOMER"));
		}
	}

	@Test
	public void failedCallLeavesResultOneAndTheErrorStack() throws Exception {
		HashMap<String, String> client = ResourceConfig.getDeploymentByID("C_SK_CLIENT");
		// Changing the map that ResourceConfig returns changes the port the client uses, and the
		// call fails; finally restores 9301.
		client.put("Port", "9302");
		try {
			Transaction.call("C_ORDER", orderParam());
			fail();
		} catch (Exception e) {
			// The failed call leaves one client row with result 1, the request and the error, but
			// no response.
			assertEquals("C_ORDER:1 request error;", logRows(connection));
		} finally {
			client.put("Port", "9301");
		}
	}

	@Test
	public void db2TakesItsSequenceAndAnotherDbTypeIsRefused() throws Exception {
		// Switches to db2 on a separate H2 database in DB2 mode, which needs its own log table and
		// example rows.
		ResourceConfig.setDBType("db2");
		ResourceConfig.setDataSourceName("jdbc:h2:mem:db2;MODE=DB2;DB_CLOSE_DELAY=-1");
		Connection db2 = Tools.getConnection();
		RunScript.execute(db2, new FileReader("etc/dexpre/DE_TRANSACTION_LOG.sql"));
		RunScript.execute(db2, new FileReader("src/test/resources/example.sql"));
		try {
			Transaction.call("C_ORDER", orderParam());
			assertEquals("C_ORDER:2 request response;S_ORDER:2 request response;", logRows(db2));

			// An unsupported type fails the call with the message asserted below. finally restores
			// oracle and the default URL.
			ResourceConfig.setDBType("mysql");
			Transaction.call("C_ORDER", orderParam());
			fail();
		} catch (Exception e) {
			assertEquals("数据库类型【mysql】不支持", e.getMessage());
		} finally {
			ResourceConfig.setDBType("oracle");
			ResourceConfig.setDataSourceName("jdbc:h2:mem:dexpre;MODE=Oracle;DB_CLOSE_DELAY=-1");
		}
	}
}
