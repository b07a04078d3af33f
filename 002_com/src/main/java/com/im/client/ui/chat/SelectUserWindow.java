/*
 * Shows a small tool dialog with a tree of departments and colleagues, from which the user picks
 * people to start a group conversation out of an existing chat window. initTree builds the tree
 * from DataManager's department and user lists and keeps lookup maps keyed by deptid and userid.
 * Tree listeners record the current selection. The OK button turns the selected user nodes into a
 * new ChatWindow obtained from ChatManager, and adds the visitor when the source chat is a visitor
 * dialog. The dialog closes itself as soon as it loses focus, so callers construct it, optionally
 * move it, then call open.
 */
package com.im.client.ui.chat;

import com.im.client.IMClient;
import com.im.client.common.IMUtils;
import com.im.client.ui.manager.ChatManager;
import com.im.client.ui.manager.DataManager;
import com.im.client.ui.manager.ThemeManager;
import com.im.common.IMConstant;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.sf.feeling.swt.win32.extension.widgets.CButton;
import org.sf.feeling.swt.win32.extension.widgets.ShellWrapper;

public class SelectUserWindow{

    private Shell shell;
    /**
     * Fixed height of the dialog in pixels; the width is fixed at 200 in the constructor.
     */
    public static final int SELECTWND_HEIGHT = 350;
    
    /**
     * Source chat window whose dialog type and visit id decide what kind of group chat OK creates;
     * replaceable through setChatWnd before the button is pressed.
     */
    private ChatWindow chatWnd;
    
    /**
     * Set in open; null when the theme manager supplies no wrapper, in which case the bare shell
     * was opened.
     */
    private ShellWrapper wrapper;
    
    // 部门树节点map
    private HashMap<Integer, TreeItem> deptTreeMap = null;
    /**
     * Maps each userid to its tree node; cleared and refilled together with deptTreeMap on every
     * initTree call.
     */
    private HashMap<String, TreeItem> colleagueTreeMap = null;
    // 树中最近一次选中的节点
    private TreeItem[] selectedTreeItems;
    
    
    /**
     * Builds the whole dialog at (x, y) before returning; the title comes from the client resource
     * bundle and is set after the contents exist.
     */
    public SelectUserWindow(int x, int y, ChatWindow chatWnd){
        shell = new Shell(Display.getCurrent(),SWT.DIALOG_TRIM|SWT.TOOL);
        shell.setParent(IMClient.getApp().getMainWnd().getMainShell());
        shell.setSize(200, SELECTWND_HEIGHT);
        shell.setLocation(x, y);
        this.chatWnd = chatWnd;
        initContents();
        shell.setText(IMClient.getApp().getClientCfg().getResBundle().getString("ChatWindow.selectuser")); 
        shell.addShellListener(new ShellListener(){

            public void shellActivated(ShellEvent arg0) {
            }

            public void shellClosed(ShellEvent arg0) {
            }

            // Losing focus closes the dialog, so it acts like a popup: clicking anywhere else,
            // including the source chat window, discards the pending selection.
            public void shellDeactivated(ShellEvent arg0) {
                shell.close();
            }

            public void shellDeiconified(ShellEvent arg0) {
            }

            public void shellIconified(ShellEvent arg0) {
            }});
    }
    /**
     * Lays out a hint label, a multi-select tree filling all but a 30-pixel strip at the bottom,
     * and the OK and Cancel buttons in that strip.
     */
    private void initContents(){
        FormLayout layout = new FormLayout();
        shell.setLayout(layout);
        
        // 提示标签：
        Label label = new Label(shell,SWT.NONE);
        label.setText("按下Ctrl键同时点击鼠标可以多选");
        
        // 树
        final Tree tree = new Tree(shell, SWT.MULTI);
        FormData fd  = new FormData();
        fd.left = new FormAttachment(0);
        fd.top = new FormAttachment(0);
        fd.right = new FormAttachment(100);
        // Leaves 30 pixels under the tree for the 23-pixel buttons attached 5 pixels below it.
        fd.bottom = new FormAttachment(100,-30);
        tree.setLayoutData(fd);
        
        // 初始化树结构
        initTree(tree); 
        // Acts only on selection events whose detail is SWT.CHECK, ticking each direct child of
        // the clicked item; ordinary clicks fall through untouched.
        tree.addListener(SWT.Selection, new Listener(){

            public void handleEvent(Event event) {
                if (event.detail == SWT.CHECK) {
                    TreeItem item = (TreeItem) event.item;
                    if (item.getItems() != null) {
                        for (int i = 0; i < item.getItems().length; i++) {
                            TreeItem ti = item.getItems()[i];
                            ti.setChecked(true);
                        }
                        return;
                    }
                }
            }
            
        });
        // Stores the tree's full current selection after every selection event, which
        // getSelectedItems later hands out.
        tree.addListener(SWT.Selection, new Listener(){  
            //注意，Selection是选中后触发而不是选中后改变执行  
            public void handleEvent(Event e) {   
                String string = "";  
                TreeItem[] selection = tree.getSelection();  
                for (int i = 0; i < selection.length; i++)   
                    string += selection[i] + " ";   
                System.out.println("Selection={" + string + "}");
                selectedTreeItems=selection;
            }  
        }); 
        // Expands the first visible root item once the tree has been filled.
        tree.getTopItem().setExpanded(true);
        CButton okBtn = new CButton(shell,SWT.PUSH,ThemeManager.getThemeManager().getThemeRender());
        okBtn.setText(IMClient.getApp().getClientCfg().getResBundle().getString("SetWindow.ok"));
        fd = new FormData(80,23);
        // Anchors OK 170 pixels left of the right edge; with its 80-pixel width it ends 90 pixels
        // from the edge, leaving a 10-pixel gap before Cancel, which starts 80 pixels from the
        // edge.
        fd.left = new FormAttachment(100,-170);
        fd.top = new FormAttachment(tree,5);
        okBtn.setLayoutData(fd);
        okBtn.addSelectionListener(new SelectionAdapter(){

            public void widgetSelected(SelectionEvent event) {
               
            	// Each item's data is its deptid (Integer) for a department and its userid
            	// (String) for a user, as set in initTree; only the users are taken.
            	final TreeItem[] selectedItems = tree.getSelection();
            	// Collects userid strings from the selected user nodes; each is later passed to
            	// the new chat window's addUser.
            	List<Object> items = new Vector<Object>();
        		for(final TreeItem item: tree.getSelection()){
        			if(Boolean.TRUE.equals(item.getData("isuser")))
        				items.add(item.getData());           				
        		}
        		
        		// With nothing selected the click does nothing and the dialog stays open; a
        		// selection holding only departments passes this check and yields a group chat
        		// with no added users.
        		if(selectedItems.length==0){
        			return;
        		}
        		
        		// Defaults to a staff group chat whose dialog id is a fresh GUID. For example, a
        		// source chat of type DLG_TYPE_V_TO_S switches to DLG_TYPE_GROUP_V with vid taken
        		// from getVisitId, while any other type keeps DLG_TYPE_GROUP_S and a null vid.
        		int chattype = IMConstant.DLG_TYPE_GROUP_S;
        		String dialogid = IMClient.getGUID();
        		String vid = null;
        		// 访客对话时带上访客
        		if(chatWnd.getDialogType()==IMConstant.DLG_TYPE_V_TO_S){
        			vid = chatWnd.getVisitId();
        			chattype = IMConstant.DLG_TYPE_GROUP_V;
        		}
        		
        		// When the source is itself a user group, nothing is created and the dialog just
        		// closes.
        		if(chatWnd.getDialogType()!=IMConstant.DLG_TYPE_USER_GROUP){
		        	// Gets the new window from ChatManager with the generated id. It then adds the
		        	// visitor (vid is null outside visitor chats) and each selected userid, and
		        	// refreshes the member panel once at the end.
		        	ChatWindow cw = ChatManager.getChatManager().getChatWindow(chattype, dialogid,vid,null);
		        	cw.addVisitor(vid);
		        	for(Object data:items){
		        		System.out.println(data);
		        		cw.addUser((String)data);
		        	}
		        	cw.refreshChatUsersPanel();
                    // The shell may already be disposed by this point, because the deactivation
                    // listener closes it as soon as focus moves elsewhere.
                    if (!shell.isDisposed()) {
                        shell.close();
                    }
        		}else{
        			System.out.println("讨论小组");
        			shell.close();
        		}
            }});
        
        CButton cancelBtn = new CButton(shell,SWT.PUSH,ThemeManager.getThemeManager().getThemeRender());
        cancelBtn.setText(IMClient.getApp().getClientCfg().getResBundle().getString("SetWindow.cancel"));
        fd = new FormData(80,23);
        // Cancel sits flush with the right edge, 80 pixels wide.
        fd.left = new FormAttachment(100,-80);
        fd.top = new FormAttachment(tree,5);
        cancelBtn.setLayoutData(fd);
        cancelBtn.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent event) {
                shell.close();
            }});
    }
    /**
     * Rebuilds the tree from scratch: first the departments, each placed under the node of its
     * _parent id or at the root, then the users, each under the node of its deptid or at the root.
     * Parents must come before their children in the department list. For example, a department
     * with _parent 5 listed before department 5 ends up at the root, because no node for 5 exists
     * yet. Each user record is also passed to DataManager.addUserData.
     */
    private void initTree(Tree tree){
        //获取部门和用户列表
        JSONArray dept = DataManager.getDataManager().getDepartment();
        JSONArray users = DataManager.getDataManager().getUsers();
        
        // 清空树
        tree.removeAll();
        
        // 清空树-节点Map
        if(deptTreeMap != null){
            deptTreeMap.clear();
        }else{
            deptTreeMap = new HashMap<Integer, TreeItem>();
        }
        
        if(colleagueTreeMap != null){
            colleagueTreeMap.clear();
        }else{
            colleagueTreeMap = new HashMap<String, TreeItem>();
        }
        
        if(dept != null){
            for(int i = 0; i <dept.size(); i++){
                JSONObject item = (JSONObject) dept.get(i);
                // 获得父节点
                int parentid = 0;
                if(item.containsKey("_parent")){
                    parentid = item.getInt("_parent");
                }
                TreeItem parentTreeItem = deptTreeMap.get(parentid);
                TreeItem treeItem = null;
                if(parentTreeItem == null){
                    treeItem = new TreeItem(tree,SWT.NONE);
                }else{
                    treeItem = new TreeItem(parentTreeItem,SWT.NONE);
                }
                treeItem.setImage(IMUtils.getGroupHead(0));
                treeItem.setText(item.getString("deptname"));
                deptTreeMap.put(item.getInt("deptid"), treeItem);
                // Integer deptid as the item's data, plus isuser=false, mark the node as a
                // department so the OK handler skips it.
                treeItem.setData(item.getInt("deptid"));
                treeItem.setData("isuser",false);
                treeItem.setExpanded(true);
            }
        }
        //加入同事
        if(users != null){
            for(int i = 0; i < users.size(); i ++){
                JSONObject item = (JSONObject)users.get(i);
                
                int parentid = item.getInt("deptid");
                TreeItem parentTreeItem = deptTreeMap.get(parentid);
                TreeItem treeItem = null;
                if(parentTreeItem == null){
                    treeItem = new TreeItem(tree,SWT.NONE);
                }else{
                    treeItem = new TreeItem(parentTreeItem,SWT.NONE);
                }
                treeItem.setText(item.getString("internalname"));
                int status = item.getInt("status");
                // A failure loading the avatar is printed and the node is left without an image,
                // so one bad icon does not stop the rest of the tree from filling.
                try {
                    treeItem.setImage(IMUtils.getUserHead(item.getString("userid"),status,true));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                treeItem.setData(item.getString("userid"));
                
                /* 将用户数据保存到DataManager中，以便取得相关信息 */
                DataManager.getDataManager().addUserData(item);
                // isuser=true makes the OK handler take this node's userid string.
                treeItem.setData("isuser",true);
                colleagueTreeMap.put(item.getString("userid"), treeItem);
            }
        }
    }

    public void setChatWnd(ChatWindow chatWnd) {
        this.chatWnd = chatWnd;
    }
    public void setLocation(Point pt){
        shell.setLocation(pt);
    }
    /**
     * Opens through the themed wrapper when the theme manager supplies one, otherwise opens the
     * bare shell.
     */
    public void open(){
        this.wrapper = ThemeManager.getThemeManager().wrapShell(shell);
        if(wrapper!=null){
            wrapper.open();
        }else{
            shell.open();
        }
    }
    
    /**
     * Returns the selection as last recorded by the tree listener, or null if no selection event
     * has fired since construction.
     */
    public TreeItem[] getSelectedItems(){
    	return this.selectedTreeItems;
    }

}
