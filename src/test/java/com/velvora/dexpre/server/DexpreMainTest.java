/*
 * Starts the socket server once through DexpreMain.main, then exercises it from both sides. C_SUM
 * calls through Transaction.call check the computed reply and the business error. Raw sockets on
 * 9301 send an unparsable request and a request split across two writes. A local ServerSocket on
 * 9303 answers in two parts, and ServerBean is driven directly with a parser that fails while
 * composing. Tests that repoint C_SK_CLIENT's Port or S_SK_SERVER's parser in the shared
 * configuration restore them in finally, since later tests use the same deployments.
 */
package com.velvora.dexpre.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvora.dexpre.ResourceConfig;
import com.velvora.dexpre.bean.FilledParam;
import com.velvora.dexpre.bean.Message;
import com.velvora.dexpre.bean.Transaction;
import com.velvora.dexpre.comm.ServerBean;
import com.velvora.dexpre.example.ExampleParser;
import com.velvora.dexpre.exception.CommException;
import com.velvora.dexpre.exception.DEException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class DexpreMainTest {

	@BeforeClass
	public static void startDexpreMain() throws Exception {
		DexpreMain.main(null);
	}

	private static FilledParam sumParam(String name, String amount, String months) {
		FilledParam param = new FilledParam();
		param.getDefaultValueMap().put("CUSTNAME", name);
		param.getDefaultValueMap().put("AMOUNT", amount);
		param.getDefaultValueMap().put("MONTHS", months);
		return param;
	}

	private static Message callSum(String name, String amount, String months) throws Exception {
		Transaction transaction = Transaction.call("C_SUM", sumParam(name, amount, months));
		// A business failure still counts as success here; only RETCODE tells it apart.
		assertTrue(transaction.isSuccess());
		return transaction.getInboundMessages().get("RSP_SUM");
	}

	/** The bytes that C_SUM sends. */
	private static byte[] sumRequest(String name, String amount, String months) throws Exception {
		Transaction transaction = ResourceConfig.getTransactionByCode("C_SUM");
		// Only composes the bytes: nothing is sent, so tests can write them to the socket
		// themselves.
		transaction.fillMessage(sumParam(name, amount, months), null);
		return (byte[]) transaction.getDataParser().compositeTransData();
	}

	private static String readAll(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// Reads until end of stream, so it returns only after the server closes the connection.
		for (int b = in.read(); b >= 0; b = in.read())
			reply.write(b);
		socket.close();
		return reply.toString("UTF-8");
	}

	/** An integrator's parser whose reply can not be composed. */
	public static class UncomposableParser extends ExampleParser {
		public Object compositeTransData() throws Exception {
			throw new DEException("no reply today");
		}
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
		// A request the server can't parse is answered with plain error text, not a composed
		// reply.
		assertTrue(readAll(socket).startsWith("The Message can not be Successfully get by Socket server[Dexpre socket server],error msg is ["));
	}

	@Test
	public void requestArrivingInTwoPartsIsReadWhole() throws Exception {
		byte[] request = sumRequest("Alice", "1000.50", "12");
		Socket socket = new Socket("127.0.0.1", 9301);
		socket.getOutputStream().write(request, 0, 10);
		// The pause makes the server see the first 10 bytes on their own; these are fewer than the
		// length prefix promises, so it must keep reading.
		Thread.sleep(300);
		socket.getOutputStream().write(request, 10, request.length - 10);
		// 58 = 4 for RETCODE + 40 for RETMSG + 14 for TOTAL, the same layout as the reply built by
		// hand below.
		assertTrue(readAll(socket).startsWith("000058" + "0000Hello Alice"));
	}

	@Test
	public void replyArrivingInTwoPartsIsReadWhole() throws Exception {
		// Fixsize reply: 1200600 padded to 14 digits reads back as 12006.00, so TOTAL carries two
		// implied decimals.
		final byte[] reply = String.format("%06d%s%-40s%014d", 58, "0000", "Hello Alice", 1200600).getBytes("UTF-8");
		final ServerSocket server = new ServerSocket(9303, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					Socket socket = server.accept();
					// A single read of up to 5000 bytes consumes the request before the split
					// reply is written.
					socket.getInputStream().read(new byte[5000]);
					socket.getOutputStream().write(reply, 0, 10);
					Thread.sleep(300);
					socket.getOutputStream().write(reply, 10, reply.length - 10);
					socket.close();
				} catch (Exception e) {
					// the client has given up
				}
			}
		}.start();
		// Changing Port on this deployment sends the call to 9303; finally puts 9301 back for the
		// other tests.
		HashMap<String, String> client = ResourceConfig.getDeploymentByID("C_SK_CLIENT");
		client.put("Port", "9303");
		try {
			assertEquals("12006.00", callSum("Alice", "1000.50", "12").getFieldValue("TOTAL"));
		} finally {
			client.put("Port", "9301");
			server.close();
		}
	}

	@Test
	public void replyThatCannotBeComposedIsTheErrorText() throws Exception {
		ResourceConfig.setParserToDeployID("S_SK_SERVER", UncomposableParser.class.getName());
		try {
			// Runs the server side without a socket; a failed compose becomes these error-text
			// bytes as the reply.
			byte[] reply = (byte[]) new ServerBean("S_SK_SERVER").process(sumRequest("Alice", "1", "1"));
			assertEquals("The Message can not be Successfully composed by server[Dexpre socket server],error msg is [no reply today]", new String(reply, "UTF-8"));
		} finally {
			ResourceConfig.setParserToDeployID("S_SK_SERVER", ExampleParser.class.getName());
		}
	}

	@Test
	public void unreachableServerFailsTheCallWithCommException() throws Exception {
		HashMap<String, String> client = ResourceConfig.getDeploymentByID("C_SK_CLIENT");
		client.put("Port", "9302");
		try {
			callSum("Alice", "1", "1");
			fail();
		} catch (CommException e) {
			// The message must name the host and port it failed to reach, separated by two spaces.
			assertTrue(e.getMessage().contains("IP=127.0.0.1  Port=9302"));
		} finally {
			client.put("Port", "9301");
		}
	}
}
