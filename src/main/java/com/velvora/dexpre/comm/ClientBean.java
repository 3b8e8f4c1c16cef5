/*
 * Client side of an exchange. It builds a request with the transaction's parser, logs it, sends it
 * through the Sender, decomposes the reply and logs it as successful. setTransaction must be
 * called before process, because the parser comes from the transaction. All of this happens only
 * while ResourceConfig reports the service in use; otherwise process returns null without sending.
 * Any failure marks the transaction unsuccessful, writes the stack trace to the log row and is
 * rethrown.
 */
package com.velvora.dexpre.comm;

import com.velvora.are.ARE;
import com.velvora.dexpre.ResourceConfig;
import com.velvora.dexpre.comm.client.Sender;
import com.velvora.dexpre.exception.DEException;
import com.velvora.dexpre.exception.ExceptionFactory;

public class ClientBean extends AppCommunicator {
	/**
	 * 数据发送者
	 */
	private Sender sender;

	/**
	 * 构造函数，设定数据发送者
	 * 
	 * @param sender
	 *            数据发送者
	 * @throws DEException
	 */
	public ClientBean(Sender sender) throws DEException {
		this.sender = sender;
	}

	/**
	 * 按照指定的交易信息组织数据，发送数据，并处理返回数据
	 * 
	 * @param objectData
	 *            数据获取的参数对象，无特殊要求，初始传递Null值即可
	 * @return 返回数据
	 * @throws Exception
	 */
	public Object process(Object objectData) throws Exception {
		Object requestData = null ;
		Object responseData = null ;
		try {
			// 如果状态为启用，则执行操作
			if (ResourceConfig.isInUse()) {
				// 组织请求数据，发送并拆解返回数据
				requestData = compositeTransData();
				// Order matters: compositeTransData runs insertDBLog, which sets sCommID, so the
				// send logs and the response update both refer to the new row.
				responseData = send(requestData);
				decomposeTransData(responseData);
				this.transaction.setSuccess(true);
			}
		} catch (Exception e) {
			this.transaction.setSuccess(false);
			// Records the stack trace on the row keyed by sCommID before rethrowing.
			updateErrorInfo(ExceptionFactory.getErrorStack(e)) ;
			throw e ;
		}
		// Still null when the service is not in use.
		return responseData;
	}
	
	/**
	 * 利用已存在的交易上下文环境组合请求数据
	 * 
	 * @return 返回组装成功的报文
	 */
	private Object compositeTransData() throws Exception{
		Object requestData = this.dataParser.compositeTransData();
		if(requestData instanceof byte[])
			ARE.getLog().debug("requestedData length{transactionID = ["+transaction.getID()+"] CommID = ["+sCommID+"]}: "+((byte[])requestData).length);
		// Logged after the parser succeeds, so a composition failure leaves no request row.
		insertDBLog(requestData);
		return requestData;
	}
	
	/**
	 * 发送组装好的数据报文
	 * 
	 * @param requestData
	 *            数据报文
	 * @return 对方返回的数据报文
	 */
	private Object send(Object requestData) throws Exception{
		Object responseData = null;
		// All three branches call execute the same way and differ only in how the request is
		// written to the debug log; anything that is neither a String nor an Object[] is cast to
		// byte[].
		if (requestData instanceof String){
			ARE.getLog().debug("The Requested Message[" + transaction.getID() + "][CommID=" + sCommID + "]:"+ requestData);
			responseData = sender.execute(requestData) ;
		}
		else if(requestData instanceof Object[]){
			ARE.getLog().debug("The Requested Message[" + transaction.getID() + "][CommID=" + sCommID + "]:"+ requestData.toString());
			responseData = sender.execute(requestData) ;
		}	
		else{
			ARE.getLog().debug(
					"The Requested Message[" + transaction.getID() + "][CommID=" + sCommID + "]:"+ 
					new String((byte[])requestData, transaction.getSendCharSet()));
			
			responseData = sender.execute(requestData) ;
		}
		
		ARE.getLog().debug("数据发送成功...");
		// The response is rendered the same way, with bytes decoded using the receive charset.
		if (responseData instanceof String)
			ARE.getLog().debug("The Reponsed Message[" + transaction.getID() + "][CommID=" + sCommID + "]:"+ responseData);
		else if(responseData instanceof Object[])
			ARE.getLog().debug("The Reponsed Message[" + transaction.getID() + "][CommID=" + sCommID + "]:"+ responseData.toString());	
		else
			ARE.getLog().debug( "The Reponsed Message[" + transaction.getID() + "][CommID=" + sCommID + "]:"+new String((byte[])responseData, transaction.getRecvCharSet()));

		ARE.getLog().debug("数据接收成功...");
		return responseData;
	}
	
	private void decomposeTransData(Object responseData) throws Exception{
		// Parsing runs before the success update, so a parse error skips it and reaches the catch
		// in process.
		this.dataParser.decomposeTransData(responseData);
		updateDBLog(responseData,true) ;
		
	}
}
