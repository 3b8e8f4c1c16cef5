/*
 * Listens on one SOCKET deployment's IP and Port, taken from ResourceConfig, and passes each
 * accepted connection to a SocketHandler on its own new thread. The socket is bound in the
 * constructor, the accept loop runs once the thread is started, and stopService closes the socket.
 * Closing it makes the blocked accept throw and ends the loop.
 */
package com.velvora.dexpre.server;

import com.velvora.are.ARE;
import com.velvora.dexpre.ResourceConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

/**
 * 一个SOCKET部署的监听线程：在部署的IP与Port上监听，每个连接交给新线程中的SocketHandler
 */
public class SocketServer extends Thread {
	private String deployID;

	private ServerSocket serverSocket;

	/**
	 * The listener is bound here, so the port is open once the constructor returns.
	 */
	public SocketServer(String deployID) throws Exception {
		super("SocketServer[" + deployID + "]");
		this.deployID = deployID;
		Map<String, String> dpMap = ResourceConfig.getDeploymentByID(deployID);
		// Allows up to 50 connections to wait in the backlog.
		serverSocket = new ServerSocket(Integer.parseInt(dpMap.get("Port")), 50, InetAddress.getByName(dpMap.get("IP")));
	}

	public String getDeployID() {
		return deployID;
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				new Thread(new SocketHandler(socket, deployID)).start();
			} catch (IOException e) {
				// After stopService, a failing accept is the normal way out of the loop, so only
				// failures while the socket is still open are logged.
				if (!serverSocket.isClosed())
					ARE.getLog().error("Socket Server[" + deployID + "] accept failed", e);
			}
		}
	}

	/**
	 * 关闭监听，线程随之结束
	 */
	public void stopService() throws IOException {
		serverSocket.close();
	}
}
