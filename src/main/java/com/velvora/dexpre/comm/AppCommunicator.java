/*
 * Base for the client and server communicators: each holds a transaction context, the parser taken
 * from it, and a sequence number that keys one row in DE_TRANSACTION_LOG. insertDBLog draws that
 * number from a database sequence into sCommID and inserts the request row. updateDBLog and
 * updateErrorInfo later update the row found by sCommID, so insertDBLog must run first on the same
 * instance. Each method returns early when database logging is off for the transaction's role.
 * Otherwise it gets a connection from Tools, commits explicitly, and passes the connection to
 * Tools.closeDB in finally.
 */
package com.velvora.dexpre.comm;

import com.velvora.are.ARE;
import com.velvora.dexpre.ResourceConfig;
import com.velvora.dexpre.Tools;
import com.velvora.dexpre.bean.Transaction;
import com.velvora.dexpre.parser.DataParser;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public abstract class AppCommunicator implements ICommunicator {
	/**
	 * 交易执行的上下文环境
	 */
	protected Transaction transaction;

	/**
	 * 数据解析器
	 */
	protected DataParser dataParser;
	
	/**
	 * 交易执行顺序号
	 */
	protected long sCommID;
	
	/**
	 * Also caches the transaction's parser in dataParser, so a null transaction fails here and
	 * every later parser call depends on this setter.
	 */
	public void setTransaction(Transaction transaction){
		this.transaction = transaction;
		this.dataParser = this.transaction.getDataParser() ;
	}

	
	/**
	 * 插入数据到日志表
	 * @param data 存储数据
	 * @throws Exception
	 */
	protected void insertDBLog(Object data)throws Exception{
		String logData = null ;
		Connection connection = null;
		String sql = "" ;
		PreparedStatement prepareStatement = null;
		ResultSet rs = null;

		// Roles match case-insensitively, and a role that is neither CLIENT nor SERVER (say
		// "BATCH") fails both clauses and is always logged.
		try {
			// 记录日志表
			if (transaction.getTransRole().equalsIgnoreCase("CLIENT") && !ResourceConfig.isClientDbLog()
					|| transaction.getTransRole().equalsIgnoreCase("SERVER") && !ResourceConfig.isServiceDbLog()) {
				return;
			}
			
			connection = Tools.getConnection();
			// Autocommit is off, so nothing is kept unless the commit after the insert is reached;
			// an exception skips that commit.
			connection.setAutoCommit(false);
			
			// A client logs the request it sends, so bytes are decoded with the send charset; a
			// server logs the request it received, so it uses the receive charset. Data that is
			// neither bytes nor String, null included, is logged as an empty string.
			if(data instanceof byte[]){
				if(transaction.getTransRole().equals("CLIENT"))
					logData = new String((byte[])data,transaction.getSendCharSet());
				else logData = new String((byte[])data,transaction.getRecvCharSet());
			}
			else if(data instanceof String){
				logData = (String)data;
			}
			else{
				logData = "";
			}
			
			// Only the exact lowercase values "db2" and "oracle" produce a sequence query; any
			// other value leaves sql empty and causes the throw below.
			if(ResourceConfig.getDBType().equals("db2")){
				sql = "select next value for seq_transaction_log from sysibm.sysdummy1";
			}
			else if(ResourceConfig.getDBType().equals("oracle")){
				sql = "select SEQ_TRANSACTION_LOG.Nextval from dual" ;
			}
			if(sql.equals("")){
				throw new Exception("数据库类型【"+ResourceConfig.getDBType()+"】不支持");
			}
			prepareStatement = connection.prepareStatement(sql);
			rs = prepareStatement.executeQuery() ;
			rs.next() ;
			// The sequence value becomes this instance's sCommID, the key used by both later
			// updates and shown in the subclasses' debug logs.
			sCommID = rs.getLong(1) ;
			// Closes only the query statement and result set; the connection stays open for the
			// insert that reuses prepareStatement.
			Tools.closeDB(null, prepareStatement, rs);
			
			// JDBC parameters are 1-based; each setter advances i, so the order of the setters
			// must match the column list.
			int i = 1 ;
			
			sql = "INSERT INTO DE_TRANSACTION_LOG(COMMID, TRANSACTIONID, TRANSDATE, BEGINTIME, EXECUTE_RESULT, REQUESTMSG) VALUES(?,?,?,?,?,?)";
			prepareStatement = connection.prepareStatement(sql);
			prepareStatement.setLong(i++, sCommID);
			prepareStatement.setString(i++, transaction.getID());
			prepareStatement.setString(i++, Tools.getToday(2));
			prepareStatement.setString(i++, Tools.getTime(4));
			// The row starts with EXECUTE_RESULT 1; updateDBLog later writes 2 on success, and
			// updateErrorInfo leaves it at 1.
			prepareStatement.setInt(i++, 1);
			// The text is streamed with its length in chars, e.g. "abc" passes 3.
			prepareStatement.setCharacterStream(i++, new StringReader(logData), logData.length() );
			prepareStatement.executeUpdate() ;
			connection.commit();
			
		} catch (Exception e) {
			ARE.getLog().error("插入日志表时出错");
			// The failure is logged and then rethrown, so the caller's own error handling still
			// runs.
			throw e ;
		}finally{
			Tools.closeDB(connection, prepareStatement, null);
		}
	}
	
	/**
	 * 数据放入成功日志表
	 * @param data 数据对象
	 * @param successFlag 交易成功失败标志
	 * @throws Exception 
	 */
	protected void updateDBLog(Object data, boolean successFlag)throws Exception{
		String logData = null ;
		Connection connection = null;
		String sql = "" ;
		PreparedStatement prepareStatement = null;

		try {
			// 记录日志表
			if (transaction.getTransRole().equalsIgnoreCase("CLIENT") && !ResourceConfig.isClientDbLog()
					|| transaction.getTransRole().equalsIgnoreCase("SERVER") && !ResourceConfig.isServiceDbLog()) {
				return;
			}
			
			// The mirror of insertDBLog: here the payload is the response, which a server sends
			// and a client receives.
			if(data instanceof byte[]){
				if(transaction.getTransRole().equals("SERVER"))
					logData = new String((byte[])data,transaction.getSendCharSet());
				else logData = new String((byte[])data,transaction.getRecvCharSet());
			}
			else if(data instanceof String){
				logData = (String)data;
			}
			else{
				logData = "";
			}
			
			connection = Tools.getConnection();
			connection.setAutoCommit(false);

			int i = 1 ;
			
			// Targets the row created by insertDBLog; if that never ran on this instance, sCommID
			// is still 0.
			sql = " update DE_TRANSACTION_LOG set ENDTIME=?, EXECUTE_RESULT = ?, RESPONSEMSG=? where CommID = ? ";
			prepareStatement = connection.prepareStatement(sql);
			prepareStatement.setString(i++, Tools.getTime(4));
			// A successFlag of true stores 2 and false stores 1, so a failed exchange keeps the
			// value it was inserted with.
			prepareStatement.setInt(i++, successFlag? 2 : 1);
			prepareStatement.setCharacterStream(i++, new StringReader(logData), logData.length() );
			prepareStatement.setLong(i++, sCommID);
			prepareStatement.executeUpdate() ;
			connection.commit();
			
		} catch (Exception e) {
			ARE.getLog().error("更新日志表时出错");
			throw e ;
		}finally{
			Tools.closeDB(connection, prepareStatement, null);
		}
	}
	
	/**
	 * 记录错误信息到日志表
	 * @param data 错误信息
	 * @throws Exception
	 */
	protected void updateErrorInfo(Object data)throws Exception{
		String logData = null ;
		Connection connection = null;
		String sql = "" ;
		PreparedStatement prepareStatement = null;

		try {
			// 记录日志表
			if (transaction.getTransRole().equalsIgnoreCase("CLIENT") && !ResourceConfig.isClientDbLog()
					|| transaction.getTransRole().equalsIgnoreCase("SERVER") && !ResourceConfig.isServiceDbLog()) {
				return;
			}
			
			if(data instanceof byte[]){
				if(transaction.getTransRole().equals("SERVER"))
					logData = new String((byte[])data,transaction.getSendCharSet());
				else logData = new String((byte[])data,transaction.getRecvCharSet());
			}
			else if(data instanceof String){
				logData = (String)data;
			}
			else{
				logData = "";
			}
			
			connection = Tools.getConnection();
			connection.setAutoCommit(false);

			int i = 1 ;
			
			// Writes the error text to ERRORINFO with EXECUTE_RESULT fixed at 1 and does not touch
			// RESPONSEMSG.
			sql = " update DE_TRANSACTION_LOG set ENDTIME=?, EXECUTE_RESULT = 1, ERRORINFO=? where CommID = ? ";
			prepareStatement = connection.prepareStatement(sql);
			prepareStatement.setString(i++, Tools.getTime(4));
			prepareStatement.setCharacterStream(i++, new StringReader(logData), logData.length() );
			prepareStatement.setLong(i++, sCommID);
			prepareStatement.executeUpdate() ;
			connection.commit();
			
		} catch (Exception e) {
			ARE.getLog().error("更新日志表时出错");
			throw e ;
		}finally{
			Tools.closeDB(connection, prepareStatement, null);
		}
	}
	
	
}
