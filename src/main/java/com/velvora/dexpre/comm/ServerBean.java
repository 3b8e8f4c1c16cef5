/*
 * Server side of an exchange. It decodes the received message with a parser chosen by deployID,
 * takes the transaction context the parser builds, logs the request, runs the business processor,
 * composes the reply and logs it. Failures are handled at three levels. A decode failure yields a
 * descriptive reply and skips business processing. A business failure records the error and has
 * the processor build error contents, which then become the outbound data. A DEException while
 * composing yields a text reply instead.
 */
package com.velvora.dexpre.comm;

import com.velvora.are.ARE;
import com.velvora.dexpre.ResourceConfig;
import com.velvora.dexpre.exception.DEException;
import com.velvora.dexpre.exception.ExceptionFactory;
import com.velvora.dexpre.exception.ServerBizException;
import com.velvora.dexpre.parser.DataParser;
import com.velvora.dexpre.parser.ServerDataParser;

import java.io.UnsupportedEncodingException;

public class ServerBean extends AppCommunicator {

	/**
	 * 服务描述对象标识
	 */
	private String deployID;

	/**
	 * 处理过程对象
	 */
	private IBizProcesser bizProcesser;

	/**
	 * 构造函数，赋值服务描述对象标识
	 * 
	 * @param deployID
	 *            服务描述对象标识
	 */
	public ServerBean(String deployID) {
		// The parser class name is read from configuration for this deployID and instantiated by
		// reflection. If that fails, the error is only printed and dataParser stays null, so the
		// first cast in decomposeTransData throws and process returns the decode-failure reply.
		this.deployID = deployID;
		// 获得服务的数据解析程序
		try {
			this.dataParser = (DataParser) Class.forName(
					ResourceConfig.getDataParserByDeployID(deployID))
					.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 拆解接收的数据，执行业务处理，并组织返回数据
	 * 
	 * @param objectData
	 *            接收到的数据报文
	 * @return 返回数据
	 * @throws Exception 
	 */
	@Override
	public Object process(Object objectData) throws Exception{
		Object responseObject = null;
		
		try {
			decomposeTransData(objectData);
			
		} catch (Exception e2) {
			// WEBSERVICE deployments get a String reply without the error message; every other
			// type gets bytes in the default charset that include e2's message.
			if (ResourceConfig.getDeploymentByID(deployID).get("Type").equals("WEBSERVICE"))
				responseObject = "The Message can not be Successfully get by Socket server["
									+ ResourceConfig.getDeploymentByID(deployID).get("Description") + "]";
			else
				responseObject = ("The Message can not be Successfully get by Socket server["
									+ ResourceConfig.getDeploymentByID(deployID).get("Description") 
									+ "],error msg is [" + e2.getMessage() + "]").getBytes(ResourceConfig.getDefaultCharSet());

			ARE.getLog().error(responseObject, e2);
		}
		
		// A non-null responseObject here means decoding failed, so both business processing and
		// reply composition are skipped.
		if (responseObject == null) {// 拆包成功，执行业务处理
			try{
				ARE.getLog().debug("*******************拆包成功[TransactionID = "+transaction.getID() +"]*******************");
				// The processor comes from the transaction the parser just built.
				bizProcesser = transaction.getBizProcesser() ;
				dispose();
				transaction.setSuccess(true);
				ARE.getLog().debug("*******************业务处理成功[CommID = " + sCommID + "]*******************");
			} catch (Exception e) {
				transaction.setSuccess(false);
				
				ARE.getLog().debug("*******************业务处理失败[CommID = " + sCommID + "]*******************");
				// A ServerBizException is an expected business outcome and is logged at info
				// level; any other exception is logged at error level with its stack.
				if( e instanceof ServerBizException){
					ARE.getLog().info("发生业务处理错误，错误信息： ["+e.getMessage() +"]");
				}else{
					ARE.getLog().error("系统内部错误 ["+e.getMessage() +"]",e);
				}
				
				updateErrorInfo(ExceptionFactory.getErrorStack(e));
				ARE.getLog().debug("*******************生成错误Message开始[CommID = " + sCommID + "]*******************");
				bizProcesser.createErrorMsg(e) ;
				// Replacing the outbound contents and messages with the error ones makes the
				// composition below build the error reply.
				transaction.setOutboundContents(transaction.getErrorContents()) ;
				transaction.setOutboundMessages(transaction.getErrorMessages()) ;
				ARE.getLog().debug("*******************生成错误Message成功[CommID = " + sCommID + "]*******************");
			}
			
			// 创建返回数据
			try{
				// The reply is composed on both the success and failure paths. When the parser fails
				// with a DEException, the log row takes the error and the reply is its text.
				responseObject = compositeTransData();
				ARE.getLog().debug("*******************拆包成功[CommID = " + sCommID + "]*******************");
			}catch(DEException e){
				e.printStackTrace();
				updateErrorInfo(ExceptionFactory.getErrorStack(e));
				String errorText = "The Message can not be Successfully composed by server["
						+ ResourceConfig.getDeploymentByID(deployID).get("Description") + "],error msg is [" + e.getMessage() + "]";
				// A data unit of "S" gets a String reply; anything else gets bytes in the send
				// charset.
				responseObject = transaction.getDataUnit().equals("S") ? errorText : errorText.getBytes(transaction.getSendCharSet());
			}
		}
		
		// transaction can still be null when decoding failed before the parser supplied a context,
		// so the byte branch then decodes with the platform default charset.
		if (responseObject instanceof String){
			if(transaction==null) ARE.getLog().debug("The Server Reponse Message:" + responseObject);
			else ARE.getLog().debug("The Server Reponse Message(" + transaction.getID() + ") :"+responseObject);
		}
		else{
			try {
				if(transaction==null) ARE.getLog().debug("The Server Reponse Message(:"+new String((byte[]) responseObject));
				else ARE.getLog().debug("The Server Reponse Message(" + transaction.getID() + ") :"+new String((byte[])responseObject, transaction.getSendCharSet()));
			} catch (UnsupportedEncodingException e) {
				ExceptionFactory.printErrorInfo(e);
			}
		}
		
		return responseObject;
	}
	
	/**
	 * 利用已存在的交易上下文环境拆解数据
	 * 
	 * @param receivedData 需要拆解的数据报文
	 */
	private void decomposeTransData(Object receivedData) throws Exception{
		if (receivedData instanceof String)
			ARE.getLog().debug("The Server receive Message:" + receivedData);
		else
			ARE.getLog().debug("The Server receive Message:" + new String((byte[])receivedData));

		((ServerDataParser)dataParser).setDeployID(deployID);
		dataParser.decomposeTransData(receivedData);
		
		transaction = ((ServerDataParser)dataParser).getTransaction();
		insertDBLog(receivedData) ;
		
	}
	
	
	/**
	 * 将交易上下文交给业务处理对象并执行业务处理
	 */
	private void dispose()throws Exception{
		ARE.getLog().debug("***************************************dispose***************************************");
		((BizProcesser)bizProcesser).setSCommID(sCommID);
		((BizProcesser)bizProcesser).setTransaction(transaction);
		bizProcesser.dispose() ;
	}


	private Object compositeTransData()throws Exception{
		Object returnData = this.dataParser.compositeTransData() ;
		// Uses the transaction's success flag, so a business failure writes 1 and a success writes
		// 2 alongside the reply.
		updateDBLog(returnData,transaction.isSuccess()) ;
		
		if(returnData instanceof byte[])
			ARE.getLog().debug("******************returnData length: "+((byte[])returnData).length+"******************");
		
		return returnData;
	}
}
