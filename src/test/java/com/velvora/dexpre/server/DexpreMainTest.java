package com.velvora.dexpre.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvora.dexpre.ResourceConfig;
import com.velvora.dexpre.bean.FilledParam;
import com.velvora.dexpre.bean.Message;
import com.velvora.dexpre.bean.Transaction;
import com.velvora.dexpre.exception.CommException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class DexpreMainTest {

	@BeforeClass
	public static void startDexpreMain() throws Exception {
		DexpreMain.main(null);
	}

	private static Message callSum(String name, String amount, String months) throws Exception {
		FilledParam param = new FilledParam();
		param.getDefaultValueMap().put("CUSTNAME", name);
		param.getDefaultValueMap().put("AMOUNT", amount);
		param.getDefaultValueMap().put("MONTHS", months);
		Transaction transaction = Transaction.call("C_SUM", param);
		assertTrue(transaction.isSuccess());
		return transaction.getInboundMessages().get("RSP_SUM");
	}

	@Test
	public void clientCallGetsWhatTheServerComputed() throws Exception {
		Message reply = callSum("Alice", "1000.50", "12");
		assertEquals("0000", reply.getFieldValue("RETCODE"));
		assertEquals("Hello Alice", reply.getFieldValue("RETMSG"));
		assertEquals("12006.00", reply.getFieldValue("TOTAL"));
	}

	@Test
	public void businessFailureAnswersWithTheErrorMessage() throws Exception {
		Message reply = callSum("", "20", "3");
		assertEquals("9999", reply.getFieldValue("RETCODE"));
		assertEquals("CUSTNAME is empty", reply.getFieldValue("RETMSG"));
	}

	@Test
	public void unparsableRequestGetsTheErrorText() throws Exception {
		Socket socket = new Socket("127.0.0.1", 9301);
		socket.getOutputStream().write("not a request".getBytes("UTF-8"));
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read())
			reply.write(b);
		socket.close();
		assertTrue(reply.toString("UTF-8").startsWith("The Message can not be Successfully get by Socket server[Dexpre socket server],error msg is ["));
	}

	@Test
	public void unreachableServerFailsTheCallWithCommException() throws Exception {
		HashMap<String, String> client = ResourceConfig.getDeploymentByID("C_SK_CLIENT");
		client.put("Port", "9302");
		try {
			callSum("Alice", "1", "1");
			fail();
		} catch (CommException e) {
			assertTrue(e.getMessage().contains("IP=127.0.0.1  Port=9302"));
		} finally {
			client.put("Port", "9301");
		}
	}
}
