package com.velvora.dexpre;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class Tools {

	/**
	 * 将XML元素及其所有子元素的名称转为小写（属性名不变）
	 * @param element 根元素
	 */
	public static void xmlTagToLower(Element element) {
		element.setName(element.getName().toLowerCase());
		List children = element.getChildren();
		for (int i = 0; i < children.size(); i++) {
			xmlTagToLower((Element) children.get(i));
		}
	}

	/**
	 * 按DataSourceName（JDBC URL，用户及密码写在URL中）获得数据库连接
	 * @return Connection
	 * @throws SQLException
	 */
	public static Connection getConnection() throws SQLException {
		return DriverManager.getConnection(ResourceConfig.getDataSourceName());
	}

	/**
	 * 关闭不为空的数据库资源
	 */
	public static void closeDB(Connection connection, Statement statement, ResultSet rs) throws SQLException {
		if (rs != null)
			rs.close();
		if (statement != null)
			statement.close();
		if (connection != null)
			connection.close();
	}

	/**
	 * 当前日期
	 * @param format 2为yyyy/MM/dd，其他为yyyyMMdd
	 */
	public static String getToday(int format) {
		return new SimpleDateFormat(format == 2 ? "yyyy/MM/dd" : "yyyyMMdd").format(new Date());
	}

	/**
	 * 当前时间
	 * @param format 4为HH:mm:ss.SSS，其他为HH:mm:ss
	 */
	public static String getTime(int format) {
		return new SimpleDateFormat(format == 4 ? "HH:mm:ss.SSS" : "HH:mm:ss").format(new Date());
	}

	/**
	 * 截取字节数组
	 * @param bytes 源数组
	 * @param start 起始位置
	 * @param end 结束位置（包含）；小于start时返回空数组
	 */
	public static byte[] getCutBytes(byte[] bytes, int start, int end) {
		return Arrays.copyOfRange(bytes, start, Math.max(start, end + 1));
	}
}
