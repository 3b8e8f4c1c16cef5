package com.velvora.dexpre.example;

import com.velvora.dexpre.ResourceConfig;
import com.velvora.dexpre.bean.Transaction;
import com.velvora.dexpre.parser.ServerDataParser;

/**
 * The integrator's parser of the README's example: the service code follows the six-digit length
 * of a fixsize request.
 */
public class ExampleParser extends ServerDataParser {

	protected Transaction createTransaction(Object receivedData) throws Exception {
		String code = new String((byte[]) receivedData, "UTF-8").substring(6, 12);
		return ResourceConfig.getTransactionByServiceCode(code, deployID);
	}
}
