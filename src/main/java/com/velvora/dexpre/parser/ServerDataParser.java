package com.velvora.dexpre.parser;

import com.velvora.dexpre.bean.Transaction;

/**
 * 服务端数据解析器。 <br>
 * 使用钩子方法，在每次解析前设置一个Transaction。
 */
public abstract class ServerDataParser extends DefaultDataParser {
	/** 部署ID */
	protected String deployID;

	public void setDeployID(String deployID) {
		this.deployID = deployID;
	}

	/**
	 * 解析接收数据：先创建Transaction，再交由父类解析。
	 * 
	 * @param receivedData 接收到的数据
	 * @throws Exception
	 */
	@Override
	public void decomposeTransData(Object receivedData) throws Exception {
		// A new Transaction is built from the received data before each parse, because every
		// parsing step of the parent reads it.
		this.transaction = createTransaction(receivedData);
		super.decomposeTransData(receivedData);
	}

	/**
	 * 创建具体的交易对象。 <br>
	 * 由实现类根据接收到的消息决定交易类型。
	 * 
	 * @param receivedData 收到的原信息。
	 * @return 创建好的交易对象。
	 */
	protected abstract Transaction createTransaction(Object receivedData)
			throws Exception;
}
