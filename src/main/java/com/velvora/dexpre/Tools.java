/*
 * Static helpers for the rest of the package: lower-casing a JDOM element tree, opening and
 * closing JDBC resources for the configured data source, formatting the current date and time,
 * slicing byte arrays, and deciding whether a received length-prefixed message still lacks bytes.
 * The helpers keep no state; the data source URL and each deployment's prefix width come from
 * ResourceConfig.
 */
package com.velvora.dexpre;

import java.nio.charset.StandardCharsets;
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
		// Walks the children depth first; text and attribute names are left as they are.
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
		// Resources are closed in the reverse order of opening. If one close throws, the later
		// ones are not closed.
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
		// Any format other than 2, including 0 or a negative number, gives the eight-digit form.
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
		// end is inclusive, so one is added for the exclusive bound of copyOfRange. max stops the
		// bound from falling below start: start 4 and end 2 give copyOfRange(bytes, 4, 4), an
		// empty array. An end past the array pads the result with zero bytes.
		return Arrays.copyOfRange(bytes, start, Math.max(start, end + 1));
	}

	/**
	 * 收到的报文是否未读全：部署的交易以#LENGTH{n}开头时，前n位给出的长度按字节仍未读到（长度按字符计时字节数不少于它）
	 * @param data 已读到的数据
	 * @param readCount 已读到的字节数
	 * @param deployID 部署ID
	 */
	public static boolean isIncomplete(byte[] data, int readCount, String deployID) {
		// len is the width of the deployment's length prefix. 0 means there is no prefix, so
		// whatever has been read counts as complete.
		int len = ResourceConfig.getLengthPrefixByDeployID(deployID);
		if (len == 0)
			return false;
		// Fewer bytes than the prefix itself means the length cannot be read yet.
		if (readCount < len)
			return true;
		try {
			// The prefix is decoded as ASCII, trimmed and compared with the bytes after it. For
			// example, len 4, prefix "0010" and readCount 12 leave 8 body bytes, which is below
			// 10, so more must be read; readCount 14 gives false.
			return readCount - len < Integer.parseInt(new String(data, 0, len, StandardCharsets.US_ASCII).trim());
		} catch (NumberFormatException e) {
			// 不是长度前缀，交给解析处理
			return false;
		}
	}
}
