/*
 * Base for business processors: ServerBean pushes in the transaction context and the log sequence
 * number before calling dispose().
 */
package com.velvora.dexpre.comm;

import com.velvora.dexpre.bean.Transaction;

public abstract class BizProcesser implements IBizProcesser {
	
	/**
	 * 交易执行的上下文环境
	 */
	protected Transaction transaction;
	
	/**
	 * 交易执行序号
	 */
	protected long sCommID;
	
	public void setTransaction(Transaction transaction){
		this.transaction = transaction ;
	}
	
	public void setSCommID(long commID){
		this.sCommID = commID ;
	}
}
