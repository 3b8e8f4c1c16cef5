/*
 * Runs Dexpre processing for webservice calls: a static block loads the Dexpre configuration with
 * a true flag when the class is loaded, and each doService call loads it with a false flag, builds
 * a ServerBean for the S_WS_SERVER deployment and returns its String reply.
 */
package com.velvora.dexpre.server;

import com.velvora.are.ARE;
import com.velvora.dexpre.ResourceConfig;
import com.velvora.dexpre.comm.ICommunicator;
import com.velvora.dexpre.comm.ServerBean;

/**
 * Dexpre之webservice服务端运行类
 * 
 * @提供webservice方法的引导和holder类
 * 
 */
public class AsWService {

	static{
		ARE.getLog().info("启动Dexpre 服务.............");
		try {
			ResourceConfig.loadDexpreConfig(true);
		} catch (Exception e) {
			ARE.getLog().error("加载Dexpre资源失败",e);
		}
		ARE.getLog().info("启动Dexpre 服务完成");
	}
	
	
    public AsWService(){
    	
    }
    
    /**
     * 接收webservice的请求处理报文，并返回响应报文
     * 
     * @获得ServerBean对象，做为服务端业务引导
     * @调用ServerBean的process()方法处理报文
     * @return 处理后的返回报文，处理失败时返回空串
     */
    public String doService(String requestStr){
    	
    	// Stays empty if loading or processing throws, so callers get an empty string instead of
    	// an exception.
    	String  responseStr="";
      	ARE.getLog().info("webservice服务端接收请求");
		
        try{
    		ResourceConfig.loadDexpreConfig(false);
         	ICommunicator communicator = new ServerBean("S_WS_SERVER");
        	
        	responseStr = (String) communicator.process(requestStr);
        	ARE.getLog().info("webservice服务端处理成功");
        	
        }catch(Exception e){
			ARE.getLog().error("加载Dexpre资源失败",e);
        }
        
        return responseStr;
    }

}
