/*
 * Chooses the object that sends data for a deployment, going by the Type entry of that
 * deployment's configuration map. SOCKET gives a SocketSender and WEBSERVICE gives a WSSender,
 * each built from the same map; any other type is refused with a DEException.
 */
package com.velvora.dexpre;

import com.velvora.dexpre.comm.client.Sender;
import com.velvora.dexpre.comm.client.SocketSender;
import com.velvora.dexpre.comm.client.WSSender;
import com.velvora.dexpre.exception.DEException;

import java.util.HashMap;

public class MessageConstants {

	/**
	 * 按客户端部署的Type获得数据发送者：SOCKET为SocketSender，WEBSERVICE为WSSender
	 * @param deployID 部署ID
	 * @return Sender
	 * @throws Exception 其他类型
	 */
	public static Sender getSender(String deployID) throws Exception {
		HashMap<String, String> dpMap = ResourceConfig.getDeploymentByID(deployID);
		String type = dpMap.get("Type");
		// The comparison is case-sensitive, so a type of "socket" is refused.
		if (type.equals("SOCKET"))
			return new SocketSender(dpMap);
		if (type.equals("WEBSERVICE"))
			return new WSSender(dpMap);
		throw new DEException("Deployment[" + deployID + "] Type[" + type + "] has no sender");
	}
}
