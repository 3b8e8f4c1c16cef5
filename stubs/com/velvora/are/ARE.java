package com.velvora.are;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the maker's runtime environment, which is not to be had: it holds only the members
 * that Dexpre calls. Logging is handed on to commons-logging; init and setRunMode only record what
 * they are given, since nothing of Dexpre reads them back.
 */
public class ARE {
	private static final Log log = LogFactory.getLog("com.velvora.dexpre");

	private static String configFile;

	private static int runMode;

	public static Log getLog() {
		return log;
	}

	public static void init(String configFile) {
		ARE.configFile = configFile;
		log.info("ARE stand-in started with " + configFile);
	}

	public static void setRunMode(int runMode) {
		ARE.runMode = runMode;
	}
}
