/*
 * Pops up a small tool window that lists departments and colleagues as a tree and lets the user
 * pick one colleague by double-clicking. showModal builds the panel, whose constructor fills the
 * tree from DataManager's department and user arrays. Then open runs a nested event loop that
 * blocks until the shell is disposed or a colleague is chosen, and showModal returns the chosen
 * user id, or null if there is none. Losing focus closes the window, which ends the loop with no
 * choice. Tree items carry an Integer department id or a String user id as data, and that type is
 * what tells the two apart.
 */
package com.im.client.ui.chat;

import com.im.client.IMClient;
import com.im.client.common.IMUtils;
import com.im.client.ui.manager.DataManager;
import com.im.client.ui.manager.ThemeManager;
import com.im.client.ui.manager.UICache;

import java.util.HashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.sf.feeling.swt.win32.extension.widgets.ShellWrapper;

public class ColleaguePanel{

    Logger logger = Logger.getLogger(getClass());

	private Shell shell;
	private Display display;
	public static final int WND_HEIGHT = 400;
	public static final int WND_WIDTH = 250;

	private ShellWrapper wrapper;
	private Tree colleagueTree = null;

	HashMap<Integer, TreeItem> deptTreeMap = null;
	HashMap<String, TreeItem> colleagueTreeMap = null;

	private String seluser = null;
	private boolean canclose=false;

	public ColleaguePanel(int x, int y) {
		deptTreeMap = new HashMap<Integer, TreeItem>();
		colleagueTreeMap = new HashMap<String, TreeItem>();

		display = Display.getCurrent();
		shell = new Shell(SWT.CLOSE | SWT.TOOL);
		shell.setLocation(x, y);
		shell.setSize(WND_WIDTH, WND_HEIGHT);

		initContents();
		// initContents must run first, because initColleagueTree fills the tree it creates.
		initColleagueTree();
		shell.setText(IMClient.getApp().getClientCfg().getResBundle().getString("ChatWindow.passdlg"));

		shell.addShellListener(new ShellAdapter(){
			public void shellClosed(ShellEvent e) {
			}
		});

		shell.addShellListener(new ShellListener() {

			@Override
			public void shellActivated(ShellEvent arg0) {
			}

			@Override
			public void shellClosed(ShellEvent arg0) {
			}

			@Override
			public void shellDeactivated(ShellEvent arg0) {
				// Closing on deactivation dismisses the popup as soon as the user clicks
				// elsewhere; nothing vetoes the close, so the shell is disposed and the loop in
				// open ends.
				shell.close();
			}

			@Override
			public void shellDeiconified(ShellEvent arg0) {
			}

			@Override
			public void shellIconified(ShellEvent arg0) {
			}
		});

	}

	public void open(){
		// The theme manager may return null, and then the plain shell is opened without the themed
		// wrapper.
		this.wrapper = ThemeManager.getThemeManager().wrapShell(shell);
		if (this.wrapper!=null) {
			this.wrapper.open();
		} else {
			shell.open();
		}
		shell.setActive();

		Display display = shell.getDisplay();
		// Keeps dispatching events so the UI stays live, and returns only when the shell is gone
		// or a colleague is chosen; this is what makes showModal block.
		while (!shell.isDisposed() && this.canclose==false) {
			if (!display.readAndDispatch())
				display.sleep();
		}

	}
	public String getSeluser(){
		return this.seluser;
	}
	public void close(){
	}

	public void setVisible(boolean visible){
		shell.setVisible(visible);
		if(visible){
			shell.setActive();
			shell.setMinimized(false);
		}else{
			// Hiding also minimizes, and showing restores and activates.
			shell.setMinimized(true);
		}
	}

	public void setLocation(Point pt){
		this.shell.setLocation(pt);
	}

	private void initContents(){
		shell.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		GridLayout mainLayout = new GridLayout(1, true);
		shell.setLayout(mainLayout);
		mainLayout.marginBottom = 0;
		mainLayout.marginTop = 0;
		mainLayout.marginRight = 0;
		mainLayout.marginLeft = 0;

		colleagueTree = new Tree(shell, SWT.SINGLE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		colleagueTree.setLayoutData(gd);

		colleagueTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(final MouseEvent e) {
				Tree tree = (Tree) e.getSource();
				TreeItem[] selection = tree.getSelection();
				if (selection.length == 0)
					return;
				TreeItem treeItem = selection[0];
				if (treeItem == null)
					return;
				
				// Department rows hold Integer data, so only user rows, which hold the String user
				// id, end the selection; double-clicking a department just toggles nothing here.
				if (treeItem.getData().getClass().equals(String.class)) {
					seluser = (String)treeItem.getData();
					System.out.println("seluser " + seluser);
					// canclose is set before the close so the loop in open exits on this pass.
					canclose=true;
					shell.close();
				}
			}
		});

	}
	private void initColleagueTree() {
		JSONArray dept = DataManager.getDataManager().getDepartment();
		JSONArray users = DataManager.getDataManager().getUsers();

		// Both lookup maps are cleared along with the tree, so no TreeItem from an earlier fill is
		// ever found as a parent.
		this.colleagueTree.removeAll();

		if (deptTreeMap != null)
			deptTreeMap.clear();
		else
			deptTreeMap = new HashMap<Integer, TreeItem>();

		if (colleagueTreeMap != null)
			colleagueTreeMap.clear();
		else
			colleagueTreeMap = new HashMap<String, TreeItem>();

		int i=0, k=0;

		if (dept != null)
			for(i=0;i<dept.size();i++){
				JSONObject item = (JSONObject)dept.get(i);
				// Departments without _parent get parent 0. Any department whose parent id is not
				// yet in deptTreeMap becomes a root item, so a parent must come before its
				// children in the array.
				int parentid = 0;
				if(item.containsKey("_parent")){
					parentid = item.getInt("_parent");
				}
				TreeItem parentTreeItem = deptTreeMap.get(new Integer(parentid));
				TreeItem treeItem = null;
				if (parentTreeItem == null){
					treeItem = new TreeItem(colleagueTree, SWT.NONE);
				}
				else{
					treeItem = new TreeItem(parentTreeItem, SWT.NONE);	
				}
				treeItem.setText(item.getString("deptname"));
				treeItem.setImage(IMUtils.getGroupHead(0));
				// Keyed by deptid so later departments and users can find this node as their
				// parent.
				deptTreeMap.put(new Integer(item.getInt("deptid")), treeItem);
				treeItem.setData(new Integer(item.getInt("deptid")));
				treeItem.setData("isuser", new Boolean(false));
				treeItem.setExpanded(true);
			}

		if (users != null)	
			for(k=0;k<users.size();k++){
				JSONObject item = (JSONObject)users.get(k);
				// Users without a deptid are left out of the tree.
				if(!item.containsKey("deptid"))
					continue;
				int parentid = item.getInt("deptid");
				TreeItem parentTreeItem = deptTreeMap.get(new Integer(parentid));
				TreeItem treeItem = null;
				// A user whose department was not found is placed at the root.
				if (parentTreeItem == null){
					treeItem = new TreeItem(colleagueTree, SWT.NONE); 
					treeItem.setImage(IMUtils.getGroupHead(0));
				}
				else
					treeItem = new TreeItem(parentTreeItem, SWT.NONE); 

				treeItem.setText(item.getString("internalname"));
				// The logged-in user's own row is shown in bold.
				if(item.getString("userid").equals(IMClient.getApp().getLoginInfo().getUsername()))
					treeItem.setFont(UICache.getCache().getToolBarBoldFont());
				int status = item.getInt("status");
				treeItem.setImage(IMUtils.getUserHead(item.getString("userid") , status, true ));
				treeItem.setData(item.getString("userid"));
				DataManager.getDataManager().addUserData(item);
				treeItem.setData("isuser", new Boolean(true));
				colleagueTreeMap.put(item.getString("userid"),treeItem);
			}
		}

	/**
	 * Blocks in open until the user picks a colleague or dismisses the window, then returns the
	 * chosen id or null.
	 */
	public static  String showModal( Shell shell, int x, int y){
		String ret=null;
		ColleaguePanel colleague = new ColleaguePanel(x, y);
		colleague.open();
		ret = colleague.getSeluser();
		colleague.close();
		return ret;
	}

}
