package com.velvora.dexpre.comm.client;

import com.velvora.are.ARE;
import com.velvora.dexpre.Tools;
import com.velvora.dexpre.exception.CommException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

/**
 * Opens a new connection for every call and returns the raw reply bytes.
 */
public class SocketSender implements Sender {

	private String IP;
	private String Port;
	private String deployID;

	private Socket client;

	private final int TIME_OUT = 30000;
	private final int BUFF_LEN = 5000;

	/**
	 * Port is kept as text and only parsed in execute, so a non-numeric value fails there as a
	 * CommException.
	 */
	public SocketSender(HashMap<String, String> dpMap) {
		IP = dpMap.get("IP");
		Port = dpMap.get("Port");
		deployID = dpMap.get("ID");
	}

	/**
	 * Reads one frame whose first four bytes are a little-endian length, and returns those four
	 * bytes followed by the body. A length of zero or less throws before any body is read.
	 */
	private byte[] readGzclf(Socket socket) throws IOException {

		InputStream is = socket.getInputStream();
		DataInputStream dis = new DataInputStream(is);
		int length = dis.readInt(); // message length
		// this is little endian and must change to big endian
		length = Integer.reverseBytes(length);

		// defensive programming
		if (length > 0) {
			ARE.getLog().debug(
					socket + "Indicated message length(byte based): " + length);
		} else {
			throw new RuntimeException("error message length:" + length);
		}

		// write the message length back in its original byte order
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(buffer);
		dos.writeInt(Integer.reverseBytes(length));

		// read the prescribed number of bytes from the input stream
		byte[] chunk = new byte[Math.min(length, BUFF_LEN)];
		int remaining = length;
		while (remaining > 0) {
			// read may return fewer bytes than asked, so the loop runs until exactly length bytes
			// are copied.
			int n = dis.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			dos.write(chunk, 0, n);
			remaining -= n;
		}

		return buffer.toByteArray();
	}

	public Object execute(Object requestedData) throws Exception {
		byte[] returnBytes = null;
		try {
			client = new Socket(IP, Integer.parseInt(Port));
			// 创建输入/输出流
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			// Each read blocks for at most 30 seconds; a timeout surfaces as a CommException.
			client.setSoTimeout(TIME_OUT);
			// 发送请求数据
			out.write((byte[]) requestedData);
			out.flush();
			// 解析返回报文
			byte[] barray = new byte[BUFF_LEN];
			// After the first read, collection stops as soon as available() reports no bytes
			// already buffered and the length prefix, if the reply has one, is reached.
			int readCount = in.read(barray);
			while (in.available() > 0 || Tools.isIncomplete(barray, readCount, deployID)) {
				// The buffer doubles on each pass (5000, 10000, 20000, and so on) and keeps the
				// bytes read so far.
				byte[] newarray = new byte[barray.length * 2];
				System.arraycopy(barray, 0, newarray, 0, readCount);
				barray = newarray;
				int n = in.read(barray, readCount, barray.length
						- readCount);
				if (n < 0)
					break;
				readCount += n;
			}
			// Trims the array to the bytes actually received.
			if (readCount != barray.length) {
				byte[] result = new byte[readCount];
				System.arraycopy(barray, 0, result, 0, readCount);
				barray = result;
			}
			returnBytes = barray;
			// 关闭流和Socket
			in.close();
			out.close();
			client.close();

		} catch (Exception e) {
			// Any failure, including a request that is not a byte array, is wrapped with the
			// target IP and Port.
			throw new CommException("Socket Send Message (IP=" + this.IP
					+ "  Port=" + this.Port + ")", e);
		}

		return returnBytes;
	}
}
