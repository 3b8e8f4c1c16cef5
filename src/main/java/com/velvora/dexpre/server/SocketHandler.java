/*
 * Serves one accepted socket connection per run: it reads a request until no bytes are available
 * and Tools.isIncomplete no longer reports the message incomplete, passes the bytes to a
 * ServerBean for its deployment ID, writes the returned bytes back and closes the socket.
 */
package com.velvora.dexpre.server;

import com.velvora.are.ARE;
import com.velvora.dexpre.Tools;
import com.velvora.dexpre.comm.ICommunicator;
import com.velvora.dexpre.comm.ServerBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketHandler implements Runnable {
	private Socket socket;
	private String deployID;
	// 默认缓冲区大小是1024
	private final int buffersize = 1024;

	public SocketHandler(Socket socket,String deployID) {
		this.socket = socket;
		this.deployID = deployID;
	}

	@Override
	public void run() {
		try {
	         InputStream is = socket.getInputStream();  
	         byte[] barray = new byte[buffersize];

	         // -1 means the peer closed before sending anything; the return still passes through
	         // finally, which closes the socket.
	         int readCount = is.read(barray);//读取报文
	         if(readCount < 0){
	        	 return;
	         }
	         while(is.available()>0 || Tools.isIncomplete(barray, readCount, deployID)){//如果无报文 则返回0；长度前缀所示的报文未读全时等待其余分段
	        	 	// Doubles the buffer when it is full, e.g. 1024 bytes read into a 1024 buffer
	        	 	// grows it to 2048, copying what was read so the next read has room.
	        	 	if(readCount == barray.length){
	        	 		byte[] newarray = new byte[barray.length*2];
	        	 		System.arraycopy(barray, 0, newarray, 0, readCount);
	        	 		barray = newarray;
	        	 	}
	        	 	int n = is.read(barray, readCount, barray.length-readCount);
	        	 	// End of stream stops reading with whatever arrived, even if the message is
	        	 	// incomplete.
	        	 	if(n < 0){
	        	 		break;
	        	 	}
	    			readCount += n;
	         }
				
			// Trims to the bytes actually read, e.g. 1500 in a 2048 buffer; an exactly full buffer
			// is used as is.
			if(readCount!=barray.length){
				//处理实际得到的数据
				byte[] result = new byte[readCount];
				System.arraycopy(barray, 0, result, 0, readCount);
				barray = result;
			}
			//将缓冲区的字节数据交给解析模块，完成后返回相应的字节数据
			ICommunicator communicator = new ServerBean(deployID);

			byte[] barrayResponse = (byte[]) communicator.process(barray);
			OutputStream out = socket.getOutputStream();  
	        out.write(barrayResponse);
	        out.flush();        
				
			ARE.getLog().debug("*******************发送返回报文成功*******************");
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Runs on every path, including errors and the early return, so each connection is
			// closed once handled.
			try {
		        if( socket != null )
		        {
		        		socket.close();
		        }
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
