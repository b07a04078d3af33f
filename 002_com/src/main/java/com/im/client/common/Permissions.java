/*
 * Keeps the user's permission table and answers access checks from it. Each element of the input
 * JSON array is itself an array whose first entry is a function key and whose third entry is the
 * permission value. Any nonzero value counts as granted. checkLeavingWithTrans combines the login
 * name with three scoped permissions to decide whether a servicer's data may be accessed.
 */
package com.im.client.common;

import com.im.client.IMClient;
import com.im.client.ui.manager.DataManager;
import com.im.common.FuncConstant;

import java.util.HashMap;

import net.sf.json.JSONArray;

public class Permissions {
	private JSONArray permissionjson = null ;
	private HashMap<Integer, JSONArray> permissionmap = null ;
	
	public Permissions( JSONArray permissionarr )
	{
		this.permissionmap = new HashMap() ;

		setPermissions(permissionarr) ;
	}
	
	public void setPermissions( JSONArray permissionjson ){
		// A null argument leaves the map untouched; entries are added or overwritten and never
		// cleared, so keys from earlier calls stay.
		if( permissionjson == null )
			return ;

		JSONArray arr = null ;
		this.permissionjson = permissionjson ;
		int key = 0 ;
		for( int i = 0; i < permissionjson.size(); i ++ )
		{
			// For the element [52, "x", 1], key 52 maps to the whole array and getPermission(52)
			// returns 1; a repeated key keeps the later entry.
			arr = JSONArray.fromObject( permissionjson.get(i) ) ;
			key = arr.getInt(0) ;
			this.permissionmap.put(key, arr) ;
		}
	}

	public boolean checkPermission( int functionkey )
	{
		if( getPermission( functionkey ) != 0 )
			return true ;
		
		return false ;
	}
	
	/**
	 * Returns 0 for an unknown key; a negative stored value is nonzero and so counts as granted by
	 * checkPermission.
	 */
	public int getPermission( int functionkey )
	{
		int result = 0 ;
		if (!permissionmap.containsKey( functionkey ) )
			return result ;
		
		JSONArray pobj = permissionmap.get( functionkey ) ;		
		result = pobj.getInt(2) ;
		return result ;
	}


	
	/**
	 * Checks run in a fixed order: own name, empty servicer, all-servicer scope, then same-group,
	 * then subordinate; the first scope held decides, and the app-wide Permissions is read rather
	 * than this object.
	 */
	public boolean checkLeavingWithTrans( String servicer )
	{
		// 当前登录用户本人即为该客服，或权限允许访问该客服的数据
		// 52: 所有客服, 53: 同组客服, 54: 下属客服
		if( IMClient.getApp().getLoginInfo().getUsername().equalsIgnoreCase(servicer) ){
			// A null servicer fails this case-insensitive match and reaches the next branch, which
			// allows it.
			return true ;
		}else if( servicer == null || servicer.isEmpty() ){
			return true ;
		} else if( IMClient.getApp().getPermissions().checkPermission( FuncConstant.LeavingtheteamWithTransitionservices_A ) ){
			return true ;
		}else if( IMClient.getApp().getPermissions().checkPermission( FuncConstant.LeavingtheteamWithTransitionservices_InGroup ) ){
			
			String samegroupservicer = DataManager.getDataManager().getSameGroupServicers() ;
			
			if( samegroupservicer == null || samegroupservicer.isEmpty() )
				return false ;
			else if( ("," + samegroupservicer + ",").indexOf("," + servicer + ",") >= 0 ){
				return true ;
			}
			
			return false ;
		}else if( IMClient.getApp().getPermissions().checkPermission( FuncConstant.LeavingtheteamWithTransitionservices_Subordinate ) ){
			
			String underingservicer = DataManager.getDataManager().getUnderingServicers() ;
			
			if( underingservicer == null || underingservicer.isEmpty() )
				return false ;
			else if( ("," + underingservicer + ",").indexOf("," + servicer + ",") >= 0 ){
				return true ;
			}
			return false ;
		}
		
		return false ;		
	}	
}
