/*
 * Starts one SocketServer for each deployment entry that ResourceConfig.getSKSrvDeploy returns and
 * stops them all when contextDestroyed is called. main sets the deployment type to MAIN,
 * initializes ARE from that type's etc/are.xml, loads the Dexpre configuration, then starts the
 * servers. The server list is the state shared by the two phases: startSKservers fills it and
 * stopSKservers walks it.
 */
package com.velvora.dexpre.server;

import com.velvora.are.ARE;
import com.velvora.dexpre.ResourceConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dexpre Socket Server <br/>
 * 通过配置文件，启动多个SocketServer (可以是不同的ID) <br/>
 * 
 */
public class DexpreMain{	
	private List<SocketServer> skServerList;
	/**
	 * 运行配置文件中描述的所有Socket服务 <br/>
	 * 
	 */
	private void startSKservers() throws Exception{
		List<Map<String, String>> skDpList = ResourceConfig.getSKSrvDeploy();
		//启动多个Socket监听器
		skServerList = new ArrayList<SocketServer>();
		// All servers are built before any is started, so a failure while constructing one stops
		// the method before any server starts.
		for(Map<String, String> skDp:skDpList){
			skServerList.add(new SocketServer(skDp.get("ID")));
		}

		// A start that throws ends the loop; servers already started stay in the list for
		// stopSKservers.
		for(SocketServer skServer:skServerList){
			skServer.start();
			ARE.getLog().info("Socket Server["+skServer.getDeployID()+"] start Ok");
		}
		
	}
	
	/**
	 * 停止运行配置文件中描述的所有Socket服务 <br/>
	 * 
	 */
	private void stopSKservers() throws Exception{
		
		
		for(SocketServer skServer:skServerList){
			skServer.stopService();
			ARE.getLog().info("Socket Server [" + skServer.getDeployID() + "] Stop......");
		}
	}
	
	/**
	 * 停止服务 <br/>
	 * 
	 */
	private void stopServer() throws Exception{
		stopSKservers();
		ARE.getLog().info("Socket Server Stop Ok");
	}
	
	/**
	 * 启动服务 <br/>
	 * 
	 */
	private void startServer() throws Exception{
		startSKservers();
		ARE.getLog().info("==============================All Socket Server Start Ok==============================");
	}
	
	/**
	 * 通知组件的服务端被关闭 <br/>
	 * 
	 * 此方法被组件所在的引用调用
	 */
	public void contextDestroyed(String context){
		// Stop failures are printed rather than thrown, so the caller's shutdown carries on.
		try {
			stopServer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 启动main
	 * 
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		DexpreMain dexpreMain = new DexpreMain();
		//增加dexpre得资源初始化
		ResourceConfig.setDexpreDepType("MAIN");
		ARE.init(ResourceConfig.getDexprePathByDepType("MAIN")+"/etc/are.xml");
		ARE.setRunMode(0);
		ARE.getLog().info("启动Dexpre 服务.............");
		ResourceConfig.loadDexpreConfig(true);
		dexpreMain.startServer();
		ARE.getLog().info("启动Dexpre 服务完成");
	}
	
	/**
	 * 无参数的启动main
	 * 
	 * @throws Exception 
	 */
	public static void main() throws Exception {
		// Passes a null array; main never reads args, so this behaves the same as a command-line
		// start.
		main(null);
	}
}
