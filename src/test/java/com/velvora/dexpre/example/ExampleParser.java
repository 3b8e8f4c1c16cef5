package com.velvora.dexpre.example;

import com.velvora.dexpre.ResourceConfig;
import com.velvora.dexpre.bean.Transaction;
import com.velvora.dexpre.parser.ServerDataParser;

import org.json.JSONObject;

/**
 * The integrator's parser of the README's example: the service code follows the six-digit length
 * of a fixsize request on the socket, and is the SERVICE_CODE key of a JSON request on the web
 * service.
 */
public class ExampleParser extends ServerDataParser {

	protected Transaction createTransaction(Object receivedData) throws Exception {
		String code;
		if (receivedData instanceof String)
			code = new JSONObject((String) receivedData).getString("SERVICE_CODE");
		else
			code = new String((byte[]) receivedData, "UTF-8").substring(6, 12);
		return ResourceConfig.getTransactionByServiceCode(code, deployID);
	}
}
