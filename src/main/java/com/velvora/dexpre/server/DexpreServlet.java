/*
 * Ties the Dexpre socket servers to a servlet's life cycle: init loads the Dexpre configuration
 * and starts one SocketServer per deployment entry from ResourceConfig.getSKSrvDeploy, and destroy
 * stops every server in the list that start built. That list is the only state shared between the
 * two phases. Errors from loading, starting and stopping are logged or printed rather than thrown.
 */
package com.velvora.dexpre.server;

import com.velvora.are.ARE;
import com.velvora.dexpre.ResourceConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Dexpre Socket Server <br/>
 * 通过配置文件，启动多个SocketServer (可以是不同的ID) <br/>
 * 在Servlet初始化时启动服务，在Servlet销毁时关闭服务<br/>
 * 
 */
public class DexpreServlet extends HttpServlet{	
	private static final long serialVersionUID = 1L;
	
	private List<SocketServer> skServerList;
	/**
	 * 运行配置文件中描述的所有Socket服务 <br/>
	 * 
	 */
	private void startSKservers() throws Exception{
		List<Map<String, String>> skDpList = ResourceConfig.getSKSrvDeploy();
		//启动多个Socket监听器
		skServerList = new ArrayList<SocketServer>();
		// Each entry's ID value becomes a SocketServer; an entry without an ID key passes null to
		// the constructor.
		for(Map<String, String> skDp:skDpList){
			skServerList.add(new SocketServer(skDp.get("ID")));
		}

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
	
	public void init(ServletConfig config) throws ServletException {
		// super.init stores the config for getServletConfig and runs before any Dexpre startup.
		super.init(config);
		ARE.getLog().info("启动Dexpre 服务.............");
		try {
			// If loading throws, startServer is skipped and init still completes, leaving no
			// socket servers running.
			ResourceConfig.loadDexpreConfig(true);
			startServer();
		} catch (Exception e) {
			ARE.getLog().error("启动Dexpre socket服务失败",e);
		}
		ARE.getLog().info("启动Dexpre 服务完成");
    }
	
	 @Override
	 public void destroy(){
		// The parent is destroyed first; server shutdown errors are only printed.
		super.destroy();
		
		try{
			stopServer();
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

}
