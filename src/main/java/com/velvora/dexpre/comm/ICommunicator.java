package com.velvora.dexpre.comm;

/**
 * 数据执行接口
 *
 */
public interface ICommunicator {
	/**
	 * 按照指定的交易信息组织数据，发送数据，并处理返回数据
	 * 
	 * @param objectData
	 *            数据获取的参数对象，无特殊要求，初始传递Null值即可
	 * @return 返回数据
	 * @throws Exception
	 */
	public Object process(Object objectData) throws Exception;
	
}
