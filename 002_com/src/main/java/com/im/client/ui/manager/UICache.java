/*
 * Keeps one shared table of SWT images keyed by their file path, plus one bold font, so UI code
 * loads each image file once and reuses the same Image object. The first getCache call builds the
 * instance. This needs IMClient's main window to exist already, because its Display is used to
 * load a fixed set of images eagerly; any other path is loaded on its first getImage. putImage
 * lets callers add images they created under their own key, and dispose frees every cached image
 * and the font together.
 */
package com.im.client.ui.manager;

import com.im.client.IMClient;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class UICache {
	/**
	 * Each path is a file name handed to SWT's Image file constructor and also serves as the cache
	 * key, so the same string must be used to fetch the image; the gray logo icon is not preloaded
	 * and loads on first request.
	 */
	public static final String LOGO_PNG = "images/logo.png";
	public static final String LOGO_ICON = "images/logo.ico";
	public static final String GRAY_LOGO_ICON = "images/logogray.ico";
	public static final String FORGETPASS_PNG = "images/忘记密码.png";
	public static final String REGISTER_PNG = "images/注册账号.png";
	public static final String NETWORKSET_PNG = "images/网络设置.png";
	
	public static final String CHAT_ICON = "images/聊天.png";
	public static final String LEAVEMSG_ICON = "images/访客留言.png";
	public static final String ASSIGNFORM_ICON = "images/工作单.png";
	public static final String MANGCENTER_ICON = "images/管理中心.png";
	public static final String MEETING_ICON = "images/会议室.png";
	public static final String CUSTOMER_ICON = "images/客户管理.png";
	public static final String SCHEDULE_ICON = "images/日程单.png";
	public static final String HISTORYMSG_ICON = "images/通话记录.png";
	public static final String STAT_ICON = "images/统计报表.png";
	public static final String CODE_ICON = "images/嵌入代码.png";
	public static final String DEFAULT_USERHEAD = "images/head.png";
	
	
	
	
	/**
	 * Status images come in two sets, PNG files and ICO files, and both sets are preloaded in the
	 * constructor.
	 */
	public static final String ONLINE_PNG = "images/status/在线.png";
	public static final String AWAY_PNG = "images/status/离开.png";
	public static final String HIDE_PNG = "images/status/隐身.png";
	public static final String BUSY_PNG = "images/status/忙碌.png";
	public static final String OFFLINE_PNG = "images/status/离线.png";
	
	public static final String ONLINE_ICON = "images/status/online.ico";
	public static final String AWAY_ICON = "images/status/away.ico";
	public static final String HIDE_ICON = "images/status/hide.ico";
	public static final String BUSY_ICON = "images/status/busy.ico";
	public static final String OFFLINE_ICON = "images/status/offline.ico";
	
	/**
	 * Both bitmaps are preloaded in the constructor.
	 */
	public static final String HIDE1_IMAGE = "images/chat/hide1.bmp";
	public static final String HIDE2_IMAGE = "images/chat/hide2.bmp";
	
	
	/**
	 * The trace, group share, group chat, group chat setting, add-to-group and exit-group icons
	 * are not preloaded and load lazily through getImage; the other chat icons here are loaded up
	 * front.
	 */
	public static final String CHAT_SENDFILE_ICON = "images/chat/发送文件.png";
	public static final String CHAT_CHATGROUP_ICON = "images/chat/多人对话.png";
	public static final String CHAT_FONT_ICON = "images/chat/字体.png";
	public static final String CHAT_COMMWORD_ICON = "images/chat/常用语.png";
	public static final String CHAT_CAPTSRN_ICON = "images/chat/截屏.png";
	public static final String CHAT_FACE_ICON = "images/chat/表情.png";
	public static final String CHAT_VIEW_ICON = "images/chat/view.png";
	public static final String CHAT_VIDEO_ICON = "images/chat/视频.png";
	public static final String CHAT_PASSDLG_ICON="images/chat/pass.png";
	public static final String CHAT_INVITE_ICON="images/chat/邀请访客.png";
	public static final String CHAT_TRACE_ICON="images/chat/trace.png";
	public static final String CHAT_AUDIO_ICON="images/chat/音频.png";
	public static final String CHAT_PREVIEW_ICON="images/chat/预显.png";
	public static final String CHAT_SYSINFO_ICON="images/chat/sysinfo.gif";
	public static final String CHAT_GROUP_SETTING_ICON="images/chat/groupsetting.png";
	public static final String CHAT_GROUP_SHARE_ICON = "images/chat/groupshare.png";
	public static final String CHAT_GROUP_CHAT_ICON = "images/chat/chatgroup.png";
	public static final String CHAT_GROUP_CHAT_SETTING_ICON = "images/chat/chatgroupsetting.png";
	public static final String CHAT_GROUP_CHAT_ADD_ICON = "images/chat/addtogroup.png";
	public static final String CHAT_GROUP_EXIT_ICON = "images/chat/exitgroup.png";
	
	
	/**
	 * Created once in the constructor and freed in dispose; every caller of getToolBarBoldFont
	 * shares this one object, so disposing it elsewhere would affect all of them.
	 */
	private Font boldFont;
	
	private static UICache cache;
	
	/**
	 * Raw map from path string to Image; values are cast back to Image in getImage and dispose, so
	 * only Image objects may be stored.
	 */
	private HashMap imagesCache = new HashMap();
	
	/**
	 * Lazy creation on first call; the constructor's image loading runs then, so the first call
	 * must come after the main window and its Display exist.
	 */
	public static UICache getCache(){
		if(cache==null){
			cache = new UICache();
		}
		return cache;
	}
	
	private UICache(){
		// Every image below is bound to this Display and read from disk immediately; a missing or
		// invalid file makes the Image constructor throw an SWTException, so getCache itself
		// fails.
		Display display = IMClient.getApp().getMainWnd().getDisplay();
		
		imagesCache.put(FORGETPASS_PNG, new Image(display , FORGETPASS_PNG));
		imagesCache.put(REGISTER_PNG, new Image(display , REGISTER_PNG));
		imagesCache.put(NETWORKSET_PNG, new Image(display , NETWORKSET_PNG));

		imagesCache.put(CHAT_ICON, new Image(display , CHAT_ICON));
		imagesCache.put(LEAVEMSG_ICON, new Image(display , LEAVEMSG_ICON));
		imagesCache.put(MANGCENTER_ICON, new Image(display , MANGCENTER_ICON));
		imagesCache.put(MEETING_ICON, new Image(display , MEETING_ICON));
		imagesCache.put(ASSIGNFORM_ICON, new Image(display , ASSIGNFORM_ICON));
		imagesCache.put(CUSTOMER_ICON, new Image(display , CUSTOMER_ICON));
		imagesCache.put(SCHEDULE_ICON, new Image(display , SCHEDULE_ICON));
		imagesCache.put(HISTORYMSG_ICON, new Image(display , HISTORYMSG_ICON));
		imagesCache.put(STAT_ICON, new Image(display , STAT_ICON));
		imagesCache.put(CODE_ICON, new Image(display , CODE_ICON));
		
		// The logo is preloaded both as a PNG here and as an ICO below, under separate keys.
		imagesCache.put(LOGO_PNG, new Image(display , LOGO_PNG));
		
		
		imagesCache.put(LOGO_ICON, new Image(display , LOGO_ICON));
		imagesCache.put(ONLINE_ICON, new Image(display , ONLINE_ICON));
		imagesCache.put(AWAY_ICON, new Image(display , AWAY_ICON));
		imagesCache.put(HIDE_ICON, new Image(display , HIDE_ICON));
		imagesCache.put(BUSY_ICON, new Image(display , BUSY_ICON));
		imagesCache.put(OFFLINE_ICON, new Image(display , OFFLINE_ICON));
		
		imagesCache.put(DEFAULT_USERHEAD, new Image(display , DEFAULT_USERHEAD));
		imagesCache.put(ONLINE_PNG, new Image(display , ONLINE_PNG));
		imagesCache.put(AWAY_PNG, new Image(display , AWAY_PNG));
		imagesCache.put(HIDE_PNG, new Image(display , HIDE_PNG));
		imagesCache.put(BUSY_PNG, new Image(display , BUSY_PNG));
		imagesCache.put(OFFLINE_PNG, new Image(display , OFFLINE_PNG));
		
		
		imagesCache.put(HIDE1_IMAGE, new Image(display , HIDE1_IMAGE));
		imagesCache.put(HIDE2_IMAGE, new Image(display , HIDE2_IMAGE));
		
		imagesCache.put(CHAT_SENDFILE_ICON, new Image(display , CHAT_SENDFILE_ICON));
		imagesCache.put(CHAT_CHATGROUP_ICON, new Image(display , CHAT_CHATGROUP_ICON));
		imagesCache.put(CHAT_FONT_ICON, new Image(display , CHAT_FONT_ICON));
		imagesCache.put(CHAT_COMMWORD_ICON, new Image(display , CHAT_COMMWORD_ICON));
		imagesCache.put(CHAT_CAPTSRN_ICON, new Image(display , CHAT_CAPTSRN_ICON));
		imagesCache.put(CHAT_FACE_ICON, new Image(display , CHAT_FACE_ICON));
		imagesCache.put(CHAT_VIEW_ICON, new Image(display , CHAT_VIEW_ICON));
		imagesCache.put(CHAT_VIDEO_ICON, new Image(display , CHAT_VIDEO_ICON));
		imagesCache.put(CHAT_PASSDLG_ICON, new Image(display , CHAT_PASSDLG_ICON));
		imagesCache.put(CHAT_INVITE_ICON, new Image(display , CHAT_INVITE_ICON));
		imagesCache.put(CHAT_AUDIO_ICON, new Image(display , CHAT_AUDIO_ICON));
		imagesCache.put(CHAT_PREVIEW_ICON, new Image(display , CHAT_PREVIEW_ICON));
		imagesCache.put(CHAT_SYSINFO_ICON, new Image(display , CHAT_SYSINFO_ICON));
		imagesCache.put(CHAT_GROUP_SETTING_ICON, new Image(display , CHAT_GROUP_SETTING_ICON));
		
		// Font height is given in points, so this is a 9-point bold face of the named family,
		// bound to the same Display as the images.
		boldFont = new Font(display, "宋体", 9, SWT.BOLD);
	}
	
	/**
	 * Stores the caller's image under any name; from then on dispose frees it along with the rest
	 * of the cache.
	 */
	public void putImage(String name,Image image){
		imagesCache.put(name, image);
	}
	
	/**
	 * Lets callers check before creating an image for putImage, because getImage would otherwise
	 * try to load the name as a file.
	 */
	public boolean containsImage(String name){
		return imagesCache.containsKey(name);
	}
	
	/**
	 * Returns the cached Image for this path, loading and storing it on a miss, so repeated calls
	 * with the same string return the same object. Example: the first getImage(CHAT_TRACE_ICON)
	 * reads images/chat/trace.png from disk, and later calls return that Image without touching
	 * the file.
	 */
	public Image getImage(String filename){
		Image image = (Image)imagesCache.get(filename);
		if(image == null){
			image = new Image(IMClient.getApp().getMainWnd().getDisplay(), filename);
			imagesCache.put(filename, image);
			return image;
		}else{
			return image;
		}
	}
	
	/**
	 * Frees every cached image, whether preloaded, lazily loaded or added through putImage, then
	 * the bold font; the map keeps its entries afterwards.
	 */
	public void dispose(){
		Collection col = imagesCache.values();
		Iterator it =  col.iterator();
		while(it.hasNext()){
			Image img = (Image)it.next();
			img.dispose();
		}
		boldFont.dispose();
	}

	/**
	 * Returns the shared font created in the constructor, not a new one.
	 */
	public Font getToolBarBoldFont() {
		return boldFont;
		
	}
	
	
	

}
