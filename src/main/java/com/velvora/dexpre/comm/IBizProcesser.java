/*
 * Contract ServerBean drives: dispose performs the business handling, and createErrorMsg receives
 * the failure so an error reply can be built.
 */
package com.velvora.dexpre.comm;

public interface IBizProcesser {
	/**
	 * 按照交易类型完成相应的交易处理过程
	 * @throws Exception
	 */
	public abstract void dispose()throws Exception ;
	
	public abstract void createErrorMsg(Exception e) ;
}
