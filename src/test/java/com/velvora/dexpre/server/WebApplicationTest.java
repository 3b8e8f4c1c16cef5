package com.velvora.dexpre.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velvora.dexpre.ResourceConfig;
import com.velvora.dexpre.bean.FilledParam;
import com.velvora.dexpre.bean.Message;
import com.velvora.dexpre.bean.Transaction;
import com.velvora.dexpre.comm.client.WSSender;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web application that the build makes in target/webapp, in Jetty as the README runs it.
 */
public class WebApplicationTest {
	private static Server jetty;

	private static WebAppContext webapp;

	@BeforeClass
	public static void startJetty() throws Exception {
		jetty = new Server(new InetSocketAddress("127.0.0.1", 8080));
		webapp = new WebAppContext("target/webapp", "/dexpre");
		jetty.setHandler(webapp);
		jetty.start();
		// Jetty is started first; this path then serves the client-side calls made by the tests.
		ResourceConfig.setDexpreCfgPath("target/etc/dexpre/");
	}

	@AfterClass
	public static void stopJetty() throws Exception {
		jetty.stop();
	}

	private static String callSum(String transId, String name) throws Exception {
		FilledParam param = new FilledParam();
		param.getDefaultValueMap().put("CUSTNAME", name);
		param.getDefaultValueMap().put("AMOUNT", "1000.50");
		param.getDefaultValueMap().put("MONTHS", "12");
		Message reply = Transaction.call(transId, param).getInboundMessages().get("RSP_SUM");
		return reply.getFieldValue("RETCODE") + " " + reply.getFieldValue("RETMSG") + " " + reply.getFieldValue("TOTAL");
	}

	@Test
	public void webServiceCallGetsWhatTheServiceComputed() throws Exception {
		assertEquals("0000 Hello Alice 12006.00", callSum("C_WS_SUM", "Alice"));
		// The error path still answers, with TOTAL "0" from createErrorMsg.
		assertEquals("9999 CUSTNAME is empty 0", callSum("C_WS_SUM", ""));
	}

	@Test
	public void unparsableRequestGetsTheErrorText() throws Exception {
		ResourceConfig.loadDexpreConfig(false);
		WSSender sender = new WSSender(ResourceConfig.getDeploymentByID("C_WS_CLIENT"));
		// execute returns the service's raw answer, which for unparsable input is the error text.
		assertEquals("The Message can not be Successfully get by Socket server[Dexpre web service]", sender.execute("not json"));
	}

	@Test
	public void servletStartsAndStopsTheSocketServers() throws Exception {
		assertEquals("0000 Hello Bob 12006.00", callSum("C_SUM", "Bob"));
		// Only the web app stops; Jetty keeps running so the app can be started again below.
		webapp.stop();
		try {
			// Connecting must be refused once the app is stopped.
			new Socket("127.0.0.1", 9301).close();
			fail();
		} catch (ConnectException e) {
			// the port is free
		}
		webapp.start();
		// A call after the restart proves the socket server came back on 9301.
		assertEquals("0000 Hello Carol 12006.00", callSum("C_SUM", "Carol"));
	}
}
