/*
 * Picks one theme renderer for the whole client from the configured theme style and applies it to
 * shells and colors. The style is read from the client configuration at the first getThemeManager
 * call and selects the renderer. The same style name is later passed to ShellWrapper in wrapShell,
 * so the renderer and the wrapped shells use one theme.
 */
package com.im.client.ui.manager;

import com.im.client.IMClient;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Shell;
import org.sf.feeling.swt.win32.extension.widgets.ShellWrapper;
import org.sf.feeling.swt.win32.extension.widgets.theme.BlackGlossyThemeRender;
import org.sf.feeling.swt.win32.extension.widgets.theme.Office2007ThemeRender;
import org.sf.feeling.swt.win32.extension.widgets.theme.ThemeRender;
import org.sf.feeling.swt.win32.extension.widgets.theme.VS2005ThemeRender;

public class ThemeManager {
	
	private static ThemeManager manager = null;
	
	private ThemeRender themeRender = null;//主题渲染器
	private String style = null;
	
	public static ThemeManager getThemeManager(){
		if(manager==null){
			 manager = new ThemeManager();
		}
		return manager;
	}
	
	private ThemeManager(){
		this.style = IMClient.getApp().getClientCfg().getThemeStyle();
		if(style.equals("glossy")){
			themeRender = new BlackGlossyThemeRender();
		}else if(style.equals("office2007")){
			themeRender = new Office2007ThemeRender();
		}else if(style.equals("vista")){
			themeRender = new VS2005ThemeRender();
		}else{
			 // Any unrecognised style falls back to office2007, and the field is overwritten as
			 // well, so wrapShell never hands ShellWrapper the unknown name.
			 style = "office2007";
			 themeRender = new Office2007ThemeRender();
		}
	}
	
	public ThemeRender getThemeRender(){
		return themeRender;
	}

	/**
	 * Wraps the shell with the chosen style name and installs the theme only when the wrapper
	 * reports it is not installed yet.
	 */
	public ShellWrapper wrapShell(Shell shell){
		if(this.themeRender==null) return null;
		ShellWrapper wrapper = new ShellWrapper(shell, style);
		if (!wrapper.isThemeInstalled())
			wrapper.installTheme();
		return wrapper;
	}
	
	/**
	 * Uses the first entry of the renderer's menubar background colors; getToolBarBackgroundColor
	 * does the same with the toolbar colors.
	 */
	public Color getBackgroundColor(){
		if(this.themeRender==null) return null;
		return themeRender.getMenubar_bgColors()[0];
	}
	
	public Color getToolBarBackgroundColor(){
		if(this.themeRender==null) return null;
		return themeRender.getToolbar_bgColors()[0];
	}
	
}
