/*
 * Bootstraps the client and holds its shared services for the rest of the program through the
 * static instance. main builds the instance, stores it, then calls init and start in that order.
 * The constructor points the embedded database home at userdata, configures Swing, and creates the
 * config, logic and managers. It registers the chat manager on both the HTTP packet parser and the
 * UDP worker, starts the sound player and creates a one-thread timer. Static helpers launch
 * update.exe, make compact GUIDs and report the working directory.
 */
package com.im.client;

import com.im.client.common.IMUtils;
import com.im.client.common.Permissions;
import com.im.client.config.ClientCfg;
import com.im.client.config.ConnectionCfg;
import com.im.client.config.LoginInfo;
import com.im.client.db.DBClientLogic;
import com.im.client.logic.IMClientLogic;
import com.im.client.ui.MainWindow;
import com.im.client.ui.manager.ChatManager;
import com.im.client.ui.manager.DataManager;
import com.im.client.ui.misc.Sounder;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class IMClient
{
    /**
     * Set only by main after the constructor returns, so getApp returns null while the constructor
     * is running.
     */
    private static IMClient theApp = null ;
    
    private MainWindow mainWnd ;
    private IMClientLogic imLogic ;
    private ClientCfg clientCfg ;
    
    //聊天数据管理
    private ChatManager chatManager ;
    
    //IM客户端系统业务数据
    private DataManager dataManager ;
    
    /**
     * One core thread, so scheduled tasks run one after another; the thread is a daemon and does
     * not keep the JVM alive.
     */
    private ScheduledExecutorService timerExecutor ;

    
    public static IMClient getApp(){ return theApp ; }
    static void setApp( IMClient app ){  theApp = app ;  }
	public MainWindow getMainWnd() {		return mainWnd;	}
    public IMClientLogic getClientLogic() { return imLogic ;  }
    public ClientCfg getClientCfg() { 	return clientCfg;	}
	public void setClientCfg( ClientCfg clientCfg ) {
		this.clientCfg = clientCfg;
	}
	/**
	 * These delegates read whichever ClientCfg is current, so after loadUserConfig they see the
	 * per-user config.
	 */
	public ConnectionCfg getConnectionCfg() {
		return clientCfg.getCnfg() ;
	}
	public LoginInfo getLoginInfo() {
		return clientCfg.getLoginInfo() ;
	}
	public void setLoginInfo(  LoginInfo info ) {
		clientCfg.setLoginInfo( info ) ;
	}
	   
	
	public ChatManager getChatManager(){ return chatManager ; }
	public DataManager getDataManager() { return dataManager ; }
	/**
	 * Hands out the DBClientLogic singleton instead of a field of this object.
	 */
	public DBClientLogic getDbClientLogic() {
		return DBClientLogic.getInstance() ;
	}
    
    public ScheduledExecutorService getTimerExecutor(){ return timerExecutor ; }
    
    // sound alerts
    private Sounder sounder ;
    public Sounder getSounder(){ return sounder ; }
    
    /**
     * Built from a null array, which leaves the map empty, so every checkPermission returns false
     * until setPermissions gets real data.
     */
    private Permissions permissions = new Permissions( null ) ;
    public Permissions getPermissions(){ return permissions ; }
    
    
    public void init() throws Exception{
        imLogic.init( ) ;
    }
    
    /**
     * Needs init to have run first; getMainWnd returns null until this method has created the
     * window.
     */
    public void start()
    {
        imLogic.startup() ;
        
        mainWnd = new MainWindow() ;
        getMainWnd().open();        
       
    }
    
    private static final Logger logger = LogManager.getLogger( IMClient.class ) ;
    public IMClient()
    {
        // Runs before the other objects are built, because Derby reads derby.system.home when its
        // engine boots.
        initSystemEnv();
        
        IMUtils.configSwing() ;
        
        
        //读取配置信息
        this.clientCfg = new ClientCfg() ;
        
        imLogic = new IMClientLogic( ) ;
        
        //chat management
        chatManager = ChatManager.getChatManager() ;
        dataManager = DataManager.getDataManager() ;
        
        //add listener
        imLogic.getHttpPacketParser().addEventListener( chatManager ) ;
        imLogic.getUDPPacketWorker().addEventListener( chatManager ) ;
        
        sounder = new Sounder() ;
        sounder.start() ;
        
        timerExecutor = Executors.newScheduledThreadPool(1, new ThreadFactory()    {
            // timer threads are daemons
            public Thread newThread(Runnable runnable)    {
                Thread thread = new Thread( runnable,"IMClient timer");
                thread.setDaemon( true );
                return thread;
            }
        }) ;
        
    }
    
    /**
     * Replaces the whole object; code still holding the old ClientCfg keeps the old values.
     */
    public void loadUserConfig(String userName){
    	clientCfg = new ClientCfg(userName);
    }

    // 如果存在 update.exe，则用系统默认方式打开它
    public static void checkUpdate(){
        // The relative path resolves against the working directory, the same place getHomePath
        // reports; an IOException is printed and swallowed.
        try {
        	File updateFile = new File("update.exe");
        	if(updateFile.exists()){
        		Desktop.getDesktop().open(updateFile);
        	}

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public static void updateDirect(){
    	// Launches update.exe directly with the -directUpdate flag and does not check that the
    	// file exists first; an IOException from exec is printed and swallowed.
    	File file = new File("update.exe");
    	System.out.println("updateDirect " + file.getAbsolutePath());
    	try {
			Runtime.getRuntime().exec(new String[] { file.getAbsolutePath(), "-directUpdate" });
			System.out.println("updateDirectupdateDirect");
		} catch (IOException e) {
			e.printStackTrace();
		} 
    }
    
    private void initSystemEnv(){
        // For a working directory of /opt/im, this gives /opt/im/userdata.
        System.setProperty("derby.system.home", getHomePath() + "/userdata" );         
    }
    
    
    public static void main(String[] args) {
    	try{
	        // Stored before init so code that runs during init and start can reach the instance
	        // through getApp; any exception from these three steps is printed and logged, and main
	        // then returns.
	        theApp = new IMClient() ;
	        theApp.init() ;
	        
	        theApp.start() ;
        }catch(Exception e){
        	e.printStackTrace();
        	logger.error("", e);
        }
                

    }
    
    
    public static String getGUID()
    {
        UUID uuid = UUID.randomUUID() ;
        String str = uuid.toString() ;
        // Drops the four hyphens from the 36-character UUID text, giving 32 hex characters; for
        // example 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000.
        return str.substring(0, 8) + str.substring(9, 13) + str.substring(14, 18) + str.substring(19, 23) + str.substring(24);
    }
    
    public static String getHomePath(){
        return System.getProperty("user.dir") ;
    }
    
    public static String getHomeUrl(){
        return "file:///" + getHomePath() ;
    }
    

}
