/*
 * Embeds an audio or video chat client in a panel, either as a web page in an SWT Browser or, when
 * usebrowse is false, as a SWF widget. The constructor builds the widget and, in browser mode,
 * registers two JavaScript callbacks. setChatWith then records the peer, refreshes the parameter
 * fields and loads the page. The page pulls its settings through callBackInitData, which returns
 * the pipe-joined string from getAVChatParam. It asks to close through ascalljsFunction, which
 * reaches the owning ChatWindow, so setChatWindow must be called before the page can close the
 * chat.
 */
package com.im.client.ui.chat;

import com.im.client.IMClient;
import com.im.client.ui.manager.DataManager;
import com.im.client.ui.manager.DataManagerHelper;
import com.im.client.ui.manager.Visitor;
import com.im.client.ui.widgets.SWF;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class AudioVideoWindow extends BasePanel {

	/**
	 * The three URLs are read from the connection config once, when the panel is constructed, so
	 * later config changes do not reach an existing panel.
	 */
	private final String RTMP_URL = IMClient.getApp().getConnectionCfg().getRtmpUrl();
	private final String VIDEO_URL = IMClient.getApp().getConnectionCfg().getAvUrl() + "/audioandvideos.html";
	private final String VIDEO_URL_SWF = IMClient.getApp().getConnectionCfg().getAvUrl() + "/audioandvideo.swf";
	
	private Browser browser;
	private SWF    swfav;
	
	private boolean isaudiochat = false;
	//是否web浏览器加载flex
	private boolean usebrowse = true;
	
	private ChatWindow chatWnd;
	private String vid;
	private boolean chatwithvisitor;
	
	private String roomid = "111"; //默认值   
	private String chattype = "1"; //音频为 0, 视频为1
	private String myname = "a"; //用户名
	private String myid = "1";
	private String othername = "b"; //对方姓名
	private String otherid = "2";
	private String wndmode = "1";
	private String quality = "3";
	
	
	private BrowserFunction ascalljsFunc;
	private BrowserFunction initswf5paramjsFunc;
	
	
	/**
	 * Field initializers run after the BasePanel constructor returns and before initComponents, so
	 * usebrowse and the URLs are already set when the widget is chosen.
	 */
	public AudioVideoWindow(Composite parent, int style) {
		super(parent, style);
		initComponents();
		
	}
	
	public void setChatWith(String vid, boolean chatwithvisitor, 
			boolean isaudiochat){
		this.vid = vid;
		this.chatwithvisitor = chatwithvisitor;
		this.isaudiochat = isaudiochat;
		initAVChatParam();
	}
	
	@Override
	public void initComponents() {
		
		GridLayout mainLayout = new GridLayout(1, true);
		setLayout(mainLayout);
		mainLayout.marginBottom = 0;
		mainLayout.marginTop = 0;
		mainLayout.marginRight = 0;
		mainLayout.marginLeft = 0;

		
		GridData gd = new GridData(SWT.FILL, GridData.CENTER, true, false);
		gd.heightHint = 240;

		if(usebrowse){
			 this.browser = new Browser(this, SWT.NONE); 
			 this.browser.setLayoutData(gd);
			 this.initBrowserFunctions();
		}else{
			 this.swfav = new SWF(this, SWT.NONE);
			 this.swfav.setLayoutData(gd);
			 this.swfav.setUrlFile(this.VIDEO_URL_SWF);
		}
		
	}
	
	//创建浏览器与flash交互方法
	private void initBrowserFunctions(){
		this.browser.setJavascriptEnabled(true);
		
		ascalljsFunc = new BrowserFunction(browser, "ascalljsFunction"){
	    	   public Object function(Object[] args) {
	    		   // Only the first argument is read, cast to String. "closevid" or "closeAu", in
	    		   // any letter case, closes the owning chat's audio/video window; any other value
	    		   // is just printed.
	    		   String param = (String)args[0];
	    		   System.out.println("call by flash:" + param);
	    		   if(param.equalsIgnoreCase("closevid") || param.equalsIgnoreCase("closeAu") )
	    			   getChatWindow().closeAudioVideoChatWindow(false);
	    		   
	    		   return null;
	    	   }
	       };
	       
	    initswf5paramjsFunc = new BrowserFunction(browser, "callBackInitData"){
	    	public Object function(Object[] args) {
	    		// Recomputed on every call rather than cached, so the page always gets the peer
	    		// from the latest setChatWith; an empty string means the visitor was not found.
	    		String flashvar = getAVChatParam();
	    		System.out.println("xxxxxxxxxxinitswt by flashcallxxxxxxxxxxxx");
	    		System.out.println(flashvar);
	    		return flashvar;
	    	}
	    };
	       
	}
	
	private String getCustomUserId(String uid){
		return uid + "qazxsw";
	}
	
	private void initAVChatParam(){
		// The returned string is dropped here; the call is made only to refresh the fields before
		// the page loads and asks for them.
		getAVChatParam();
		
		if(this.usebrowse)
			this.browser.setUrl(this.VIDEO_URL);
		
		return;
	}
	
	//获取浏览器或者flash所需要的参数 rtmp|roomid|myname|myid|othername|otherid|chattype|wndmode|quality
	private String getAVChatParam(){
		String flashvar = "";
		
		// By default the peer is a colleague whose id is the name plus the same suffix as the
		// local user; a visitor replaces both with its nickname and its raw id.
		this.othername = this.vid;
		this.otherid = this.getCustomUserId(this.vid); 
		
		if(this.chatwithvisitor){
			Visitor v = DataManagerHelper.getDataManagerHelper().getVisitor(this.vid);
			if(v == null){
				System.out.println("can't find visitor :" + vid);
				// Returns before roomid, chattype and the local user are filled, so those fields
				// keep their previous values.
				return "";
			}
			this.othername = v.getNickname();
			this.otherid = this.vid;
		}
		
		this.roomid = Integer.toString(DataManager.getDataManager().getCompanyId());
		this.chattype = this.isaudiochat ? "0" : "1";
		this.myname = IMClient.getApp().getLoginInfo().getUsername();
		this.myid = getCustomUserId(IMClient.getApp().getLoginInfo().getUsername());
		
		// Example: a video chat by user alice with colleague bob gives
		// RTMP_URL|companyId|alice|alice+suffix|bob|bob+suffix|1|1|3, with wndmode and quality
		// still at their defaults.
		flashvar = String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s",
				this.RTMP_URL, this.roomid, this.myname, this.myid, 
				this.othername, this.otherid, this.chattype,
				this.wndmode, this.quality);
		
		return flashvar;
	}
	
	

	public boolean isAudioChat(){
		return isaudiochat;
	}
	
	public void Play() {
		// Playback control only applies to the SWF widget; in browser mode the page runs itself
		// and Play and Stop do nothing.
		if(!this.usebrowse)
			this.swfav.play(true);
	}
	
	public void Stop() {
		
		if(!this.usebrowse)
			this.swfav.play(false);
	}
	
	public void setChatWindow(ChatWindow chatWnd){
		this.chatWnd = chatWnd;
	}
	public ChatWindow getChatWindow(){
		return this.chatWnd;
	}

}
