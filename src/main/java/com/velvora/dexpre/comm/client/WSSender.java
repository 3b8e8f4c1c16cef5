/*
 * Sends a request through a dynamic Apache Axis call to the endpoint and operation taken from the
 * configuration map under "EndPoint" and "Operation". The reply is cast to String, and any failure
 * during the call is rethrown as a CommException naming the endpoint and operation.
 */
package com.velvora.dexpre.comm.client;

import com.velvora.dexpre.exception.CommException;
import com.velvora.dexpre.exception.DEException;

import java.util.HashMap;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

public class WSSender implements Sender {

	private String endPoint;
	private String operation;

	public WSSender(HashMap<String, String> dpMap) {
		this.endPoint = dpMap.get("EndPoint");
		this.operation = dpMap.get("Operation");
	}

	public Object execute(Object requestedStr) throws DEException {
		Object[] objs;
		// An Object[] is passed through as the full argument list; any other value becomes the
		// single argument.
		if (requestedStr instanceof Object[]) {
			objs = (Object[]) requestedStr;
		} else {
			objs = new Object[] { requestedStr };
		}
		Service service = new Service();
		String returnValue = null;

		try {
			Call call = (Call) service.createCall();
			call.setTargetEndpointAddress(this.endPoint);
			call.setOperation(this.operation);
			returnValue = (String) call.invoke(objs);
		} catch (Exception e) {
			throw new CommException("WebService Send Message (endPoint="
					+ this.endPoint + "  operation=" + this.operation + ")", e);
		}
		return returnValue;
	}
}
