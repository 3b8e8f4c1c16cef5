package com.velvora.dexpre.comm.client;

/**
 * Each implementation decides the concrete types of request and result it works with.
 */
public interface Sender {
	
	/**
	 * 执行交易。
	 * @param requestData 请求接口的数据，有可能是字节数组、字符串等
	 * @return 返回结果，有可能是字节数组、字符串对象，根据具体情况来定
	 * @throws Exception 执行过程中抛出的异常
	 */
	Object execute(Object requestData) throws Exception;

}
