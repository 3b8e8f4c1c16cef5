package com.velvora.dexpre.exception;

import com.velvora.are.ARE;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionFactory {

	/**
	 * 获得异常堆栈信息
	 * @param e 异常
	 * @return 堆栈信息文本
	 */
	public static String getErrorStack(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * 输出异常信息到日志
	 * @param e 异常
	 */
	public static void printErrorInfo(Exception e) {
		ARE.getLog().error(e.getMessage(), e);
	}
}
