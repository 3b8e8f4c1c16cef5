/*
 * Loads Dexpre settings from DexpreConfig.xml and the sub-files it lists into static maps of
 * deployments, messages and transactions, and serves them to callers. loadDexpreConfig resolves
 * the configuration directory, reads deployments first, then environment flags, then messages from
 * every sub-file, then transactions built against those messages. Lookups return clones of cached
 * transactions and messages but the stored deployment maps themselves. All state is static and
 * shared by every caller, and a reload clears the three maps before refilling them.
 */
package com.velvora.dexpre;

import com.velvora.are.ARE;
import com.velvora.dexpre.bean.Message;
import com.velvora.dexpre.bean.Transaction;
import com.velvora.dexpre.exception.DataFormatException;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ResourceConfig{
	/**
	 * Null until set or first computed; once computed it is kept, so a later setDexpreDepType does
	 * not change it on reload.
	 */
	private static String DEXPRE_CFG_PATH;
	private static boolean isInUse;
	private static String DefaultCharSet = "";
	private static String DataSourceName = "";
	private static String DBType = "";
	private static String ClientDbLog = "";
	private static String ServiceDbLog = "";	
	/**
	 * Only "WEB" and "MAIN" are accepted by getDexprePathByDepType; any other value makes loading
	 * throw.
	 */
	private static String DepType = "WEB";
	public static void setDexpreDepType(String depType){
		ResourceConfig.DepType = depType;
	}
	
	public static void setDexpreCfgPath(String path) {
		ResourceConfig.DEXPRE_CFG_PATH = path;
	}
	/**
	 * "WEB" resolves the class-loader root "/", "MAIN" resolves "."; the last path segment is then
	 * dropped to get the application directory.
	 */
	public static String getDexprePathByDepType(String depType) throws Exception {
		String resourceName = "";
		if(depType.equals("WEB")){
			resourceName = "/";
		}else if(depType.equals("MAIN")){
			resourceName = ".";
		}else{
			throw new Exception("Dexpre应用集成类型错误");
		}
		URL resourceUrl = ResourceConfig.class.getClassLoader().getResource(resourceName);
    	
		//获得应用路径（去掉最后一级目录）
        String path = resourceUrl.getPath();
        // Example: "/opt/app/WEB-INF/classes/" splits to ["", "opt", "app", "WEB-INF", "classes"];
        // empty parts are skipped and the last part is left out, giving "/opt/app/WEB-INF".
        String[] pathArr = path.split("/");
        String gPath = "";
        for(int i=0;i<pathArr.length-1;i++){
        	if(pathArr[i].equals("")){
        		continue;
        	}
        	gPath += "/" + pathArr[i];
        }

        // A Windows URL path such as "/C:/app/classes/" yields "/C:/app", so the leading slash is
        // cut to give "C:/app".
        if(System.getProperty("os.name").startsWith("Windows")){
        	gPath = gPath.substring(1);
        }
        System.out.println("os:"+System.getProperty("os.name")+",应用路径: "+gPath);
		return gPath;
	}
	
	/**
	 * Keyed by transaction ID; a later entry with the same ID replaces the earlier one, and the
	 * same holds for messages and deployments.
	 */
	private static HashMap<String,Transaction> allTransaction = new HashMap<String,Transaction>();

	private static HashMap<String,Message> allMessage = new HashMap<String,Message>();

	private static HashMap<String,HashMap<String,String>> allDeployment = new HashMap<String,HashMap<String,String>>();
	
	/**
	 * Filled only through setParserToDeployID and not cleared by loadDexpreConfig, so entries
	 * survive a reload.
	 */
	private static HashMap<String,String> deployToParser = new HashMap<String,String>();
	
	//已读取配置文件标志
	private static boolean haveReadConfigFile = false;
	
	/** 
	 * 获得交易实例
	 * @param ID
	 * @return Transaction
	 * @throws Exception 
	 */
	public static Transaction getTransactionByCode(String ID) throws Exception {
		// Returns a clone, so callers can change the result without altering the cached template.
		return (Transaction) allTransaction.get(ID).clone();
	}
	
	/** 
	 * 获得报文实例
	 * @param ID
	 * @return Message
	 * @throws Exception 
	 */
	public static Message getMessageByID(String ID) throws Exception {
		return (Message) allMessage.get(ID).clone();
	}

	/** 
	 * 获得通道实例
	 * @param ID
	 * @return HashMap<String,String>
	 * @throws Exception 
	 */
	public static HashMap<String,String> getDeploymentByID(String ID) throws Exception {
		// Returns the stored map itself, not a copy.
		return allDeployment.get(ID);
	}
	
	/** 
	 * 通过服务码获得交易实例
	 * @param serviceCode
	 * @param deployID
	 * @return Transaction
	 * @throws Exception 
	 * @throws CloneNotSupportedException 
	 */
	public static Transaction getTransactionByServiceCode(String serviceCode,String deployID) throws Exception, CloneNotSupportedException {
		Set<String> transIDs = allTransaction.keySet();
		Transaction trans = null;
		
		// Clones each transaction while scanning; if several match both deploy ID and service
		// code, the last one visited in HashMap order is returned.
		for(String transID:transIDs){
			Transaction transaction = (Transaction) allTransaction.get(transID).clone();
			if(transaction.getDeployID().equals(deployID)){					
				if(transaction.getSERVICE_CODE().equals(serviceCode)){				
					trans = transaction;
				}
			}
		}
		if(trans == null){
			throw new DataFormatException("Transaction Code or Service Code cannot be found");
		}
		return trans;
	}
	
	/** 
	 * 获得所有的Socket Server 组件部署列表
	 * @return List<Map<String,String>>
	 */
	public static List<Map<String,String>> getSKSrvDeploy(){
		// The returned list holds the same map instances stored in allDeployment.
		Set<String> SKDepIDs = allDeployment.keySet();
		List<Map<String,String>> SKDepList = new ArrayList<Map<String,String>>();
		for(String SKDepID : SKDepIDs){
			HashMap<String,String> dpMap = allDeployment.get(SKDepID);
			if(dpMap.get("TransRole").equals("SERVER") && dpMap.get("Type").equals("SOCKET")){
				SKDepList.add(dpMap);
			}
		}
		return SKDepList;
	}
	
	/** 
	 * 读取DexpreConfig.xml
	 * @param reload  true则重新读取配置文件，false则已读过时跳过重读
	 * @throws Exception
	 */
	public static void loadDexpreConfig(boolean reload) throws Exception{
		// Loads only once unless reload is true. The flag is set once loading has succeeded.
		if(!haveReadConfigFile || reload){
			// Maps are emptied before reading, so if reading fails part way they hold only what
			// was read before the failure, and the flag stays unset.
			allTransaction.clear();		
			allMessage.clear();
			allDeployment.clear();
		
			//获得Dexpre配置文件绝对路径：未经setDexpreCfgPath设定时按DepType计算
			if(DEXPRE_CFG_PATH == null){
				// With the default "WEB" and the example above, the directory becomes
				// "/opt/app/WEB-INF/etc/dexpre/".
				DEXPRE_CFG_PATH = getDexprePathByDepType(DepType) + "/etc/dexpre/";
			}
			
			if(DEXPRE_CFG_PATH.equals("")){
				throw new Exception("Dexpre配置文件找不到，请检查Dexpre文件路径");
			}
			
			ARE.getLog().info("*****************************载入Dexpre配置信息开始*****************************");
			// Deployments are read first; both methods parse DexpreConfig.xml on their own.
			createDeploymentFromXml();
			createTransactionListFromXml();
			haveReadConfigFile = true;
			ARE.getLog().info("*****************************载入Dexpre配置信息成功*****************************");
		
		}

		
	}
	
	/**
	 * 通过Dexpre构件路径载入配置文件
	 * @throws Exception 
	 */
	private static void createTransactionListFromXml() throws Exception {
		String absCfgfile = DEXPRE_CFG_PATH + "DexpreConfig.xml";
		SAXBuilder b        = new SAXBuilder();
		Document doc        = b.build(absCfgfile);
		
		//获取XML根節點
		Element xRoot = doc.getRootElement();
		// Child names below are looked up in lower case, matching the tree after this call.
		Tools.xmlTagToLower(xRoot);
		
		Element xENV_Properties = xRoot.getChild("ENV_Properties".toLowerCase());
		// Any text other than "true" (case ignored) gives false; a missing element makes getChild
		// return null and the call fail.
		isInUse = Boolean.parseBoolean(xENV_Properties.getChild("IsInUse".toLowerCase()).getText().trim());
		DataSourceName = xENV_Properties.getChild("DataSourceName".toLowerCase()).getText().trim();
		DBType = xENV_Properties.getChild("DBtype".toLowerCase()).getText().trim();
		ClientDbLog = xENV_Properties.getChild("ClientDBLogFlag".toLowerCase()).getText().trim();
		ServiceDbLog = xENV_Properties.getChild("ServiceDBLogFlag".toLowerCase()).getText().trim();
		DefaultCharSet = xENV_Properties.getChild("DefaultCharSet".toLowerCase()).getText().trim();
		
		// Comma-separated file names relative to DEXPRE_CFG_PATH, e.g. "a.xml, b.xml" gives
		// "a.xml" and "b.xml" after trimming.
		String[] appTexts = xRoot.getChild("AppConfig".toLowerCase()).getText().trim().split(",");
		//遍历多个子xml，获得报文列表信息
		{
		ARE.getLog().info("****************************************载入Message信息开始****************************************");
			for(String configxml : appTexts){
				Document subapp             = b.build(DEXPRE_CFG_PATH + configxml.trim());
				Element subappRoot          = subapp.getRootElement();
				Tools.xmlTagToLower(subappRoot);
				Element xMessageList        = subappRoot.getChild("MessageList".toLowerCase());
				List<Element> mList        = xMessageList == null ? null : xMessageList.getChildren("Message".toLowerCase());

				if(mList!=null){
					for(Element xMessage : mList){
						Message messageMeta = Message.buildMessage(xMessage);
						allMessage.put(messageMeta.getId(), messageMeta);
						ARE.getLog().info("  Message["+messageMeta.getId()+"] 载入");
					}
				}
			}
		ARE.getLog().info("****************************************载入Message信息完成****************************************\n");
		}
		//遍历多个子xml，获得交易列表信息
		{
		ARE.getLog().info("****************************************载入Transaction信息开始****************************************");
			// A second pass over the same files is needed because each transaction is built from
			// allMessage, which must already hold messages from every sub-file.
			for(String configxml : appTexts){
				Document subapp             = b.build(DEXPRE_CFG_PATH + configxml.trim());
				Element subappRoot          = subapp.getRootElement();
				Tools.xmlTagToLower(subappRoot);
				Element xTransactionList    = subappRoot.getChild("TransactionList".toLowerCase());
				List<Element> tList        = xTransactionList == null ? null : xTransactionList.getChildren("Transaction".toLowerCase());
				if(tList!=null){
					for(Element xTransaction : tList){
						Transaction transaction = Transaction.buildTransaction(xTransaction,allMessage);
						allTransaction.put(transaction.getID(), transaction);
						ARE.getLog().info("Transaction["+transaction.getID()+"] 载入");
					}
				}
			}
		ARE.getLog().info("****************************************载入Transaction信息完成****************************************");
		}
		
		ARE.getLog().info("DeployID与报文解析类名对应关系{"+deployToParser+"}");
	}
	
	private static void createDeploymentFromXml() throws Exception {
		String file = DEXPRE_CFG_PATH + "DexpreConfig.xml";

		SAXBuilder b        = new SAXBuilder();
		Document doc        = b.build(file);
		
		//获取XML根節點
		Element xRoot = doc.getRootElement();
		Tools.xmlTagToLower(xRoot);
		ARE.getLog().info("****************************************载入Dexpre Deployment信息开始****************************************");
		{
			// ID, TransRole and Type are required; Description defaults to an empty string.
			List<Element> xDp = xRoot.getChild("Deployments".toLowerCase()).getChildren("Deployment".toLowerCase());
			for(int i=0;i<xDp.size();i++){
				HashMap<String,String> dpMap = new HashMap<String,String>();
		
				Attribute attribute = null;
				attribute = xDp.get(i).getAttribute("ID".toLowerCase());
				if(attribute==null){ throw new Exception(); }
				dpMap.put("ID", attribute.getValue());
				attribute = xDp.get(i).getAttribute("TransRole".toLowerCase());
				if(attribute==null){ throw new Exception(); }
				dpMap.put("TransRole", attribute.getValue());
				attribute = xDp.get(i).getAttribute("Description".toLowerCase());
				if(attribute==null){ dpMap.put("Description","");}else{
					dpMap.put("Description", attribute.getValue());
				}
				attribute = xDp.get(i).getAttribute("Type".toLowerCase());
				if(attribute==null){ throw new Exception(); }
				dpMap.put("Type", attribute.getValue());
				
				// Type decides the extra required attributes: EndPoint and Operation for
				// WEBSERVICE, IP and Port for SOCKET, QManager, QInName and QOutName for MQ.
				if(attribute.getValue().equals("WEBSERVICE")){
					attribute = xDp.get(i).getAttribute("EndPoint".toLowerCase());
					if(attribute==null){ throw new Exception(); }
					dpMap.put("EndPoint", attribute.getValue());
					attribute = xDp.get(i).getAttribute("Operation".toLowerCase());
					if(attribute==null){ throw new Exception(); }
					dpMap.put("Operation", attribute.getValue());
				}
				else if(attribute.getValue().equals("SOCKET")){
				
					attribute = xDp.get(i).getAttribute("IP".toLowerCase());
					if(attribute==null){ throw new Exception(); }
					dpMap.put("IP", attribute.getValue());
					attribute = xDp.get(i).getAttribute("Port".toLowerCase());
					if(attribute==null){ throw new Exception(); }
					dpMap.put("Port", attribute.getValue());
					
				}
				else if(attribute.getValue().equals("MQ")){
					attribute = xDp.get(i).getAttribute("QManager".toLowerCase());
					if(attribute==null){ throw new Exception(); }
					dpMap.put("QManager", attribute.getValue());
					attribute = xDp.get(i).getAttribute("QInName".toLowerCase());
					if(attribute==null){ throw new Exception(); }
					dpMap.put("QInName", attribute.getValue());
					attribute = xDp.get(i).getAttribute("QOutName".toLowerCase());
					if(attribute==null){ throw new Exception(); }
					dpMap.put("QOutName", attribute.getValue());
				}
				else{
					// Any other Type value stops the whole load with an exception.
					throw new Exception();
				}
				ARE.getLog().info("  "+dpMap.get("ID")+":"+dpMap.toString());
				allDeployment.put(dpMap.get("ID"), dpMap);
			}
		ARE.getLog().info("****************************************载入Dexpre Deployment信息完成****************************************");
		}
	}
	

	/**
	 * Before a load the flag is "", so this returns false; only "true" in any case returns true.
	 */
	public static boolean isClientDbLog(){
		return ClientDbLog.equalsIgnoreCase("true");
	}
	
	public static boolean isServiceDbLog(){
		return ServiceDbLog.equalsIgnoreCase("true");
	}
	
	public static String getDefaultCharSet(){
		return DefaultCharSet;
	}
	
	public static void main(String[] args) throws Exception {
		// Always forces a fresh read, resolving the path as a standalone program does.
		ResourceConfig.setDexpreDepType("MAIN");
		ResourceConfig.loadDexpreConfig(true);

	}


	public static boolean isInUse() {
		return isInUse;
	}

	public static String getDataSourceName() {
		return DataSourceName;
	}

	/**
	 * Values set here and by the other setters are replaced the next time the configuration is
	 * loaded.
	 */
	public static void setDataSourceName(String dataSourceName) {
		DataSourceName = dataSourceName;
	}

	public static String getDBType() {
		return DBType;
	}

	public static void setDBType(String type) {
		DBType = type;
	}

	public static void setDefaultCharSet(String defaultCharSet) {
		DefaultCharSet = defaultCharSet;
	}
	
	public static String getDataParserByDeployID(String deployID){
		return deployToParser.get(deployID);
	}
	
	public static void setParserToDeployID(String deployID,String dataParserName){
		deployToParser.put(deployID, dataParserName);
	}
	
	/**
	 * 部署的报文长度前缀位数：其交易的InboundMsgr以#LENGTH{n}开头时为n，否则为0
	 */
	public static int getLengthPrefixByDeployID(String deployID){
		for(Transaction transaction : allTransaction.values()){
			// Element [0] of the inbound contents is read for every transaction, before the deploy
			// ID is checked; "#LENGTH{8}" has "#LENGTH{" and "}" removed, leaving "8", which
			// parses to 8. The first match in map order decides the result.
			String lenKey = transaction.getInboundContents()[0];
			if(transaction.getDeployID().equals(deployID) && lenKey.startsWith("#LENGTH{"))
				return Integer.parseInt(lenKey.replace("#LENGTH{", "").replace("}", ""));
		}
		return 0;
	}
}
