/*
 * Pages through stored chat history, either with one contact through setChatUserId or in a group
 * dialog through setGroupChatId, and renders each page as HTML in an embedded browser. A toolbar
 * under the browser has first, previous, next and last buttons plus a drop-down listing every
 * page. Each handler sets pageindex and reloads the active mode, which is group mode whenever
 * dialogid is non-empty. A load fetches PERPAGE_COUNT messages from the client database logic,
 * recomputes the totals, rebuilds the page menu and rewrites the whole browser document. The
 * isFirst flag makes the first load jump to the last page.
 */
package com.im.client.ui.chat;

import com.im.client.IMClient;
import com.im.client.common.IMUtils;
import com.im.client.db.DialogMessage;
import com.im.client.db.PagingData;
import com.im.client.ui.MainWindow;
import com.im.client.ui.widgets.CCMenuItem;
import com.im.codec.HttpCodec;
import com.im.util.JsonUtil;

import java.util.List;
import java.util.ResourceBundle;

import net.sf.json.JSONObject;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.sf.feeling.swt.win32.extension.widgets.CMenu;
import org.sf.feeling.swt.win32.extension.widgets.CToolBar;
import org.sf.feeling.swt.win32.extension.widgets.CToolItem;
import org.sf.feeling.swt.win32.extension.widgets.ShellWrapper;

public class DlgMessageHistoryWindow extends BasePanel
{
	private final int WINDOW_WIDTH = 300;
	private final int WINDOW_HEIGHT = 200;
	/**
	 * Filled with the name colour, the escaped sender name, the send time and the cleaned message
	 * body, in that order.
	 */
	private final String MSG_TEMPLATE = "<div style='color:%s;font-size:12;'>%s %s</div> <div style='margin:2px 10px 5px' >%s</div>";
	private final String HTML_BODY = "<body id='editor' style='background:yellow;width:100%;height=100%;border-style:solid;font:宋体;font-size:12px;margin-left:5px 5px;word-wrap:break-word;overflow:auto'>%s</body>";
	/**
	 * Page size for every database query, and the divisor in the page-count formula.
	 */
	private final int PERPAGE_COUNT = 50;

	private static final Logger logger = LogManager.getLogger(MainWindow.class);

	private Display display;
	private Composite parent = null;
	private ResourceBundle resBundle;
	private ShellWrapper wrapper = null;

	private Browser browser;
	/**
	 * One-based page number; buttons and menu items write it before calling a show method, which
	 * may clamp it.
	 */
	private int pageindex = 1;
	private int totalcount = 0;
	private int pagecount = 0;
	private String chatuserid = null;
	/**
	 * Zero means the next load should jump to the last page; the show methods raise it after doing
	 * so.
	 */
	private int isFirst = 0;

	/**
	 * Non-empty selects group history in every paging handler; set only by setGroupChatId.
	 */
	private String dialogid;

	/**
	 * Drop-down item whose label shows the current page and total, and whose menu is rebuilt on
	 * every successful load.
	 */
	CToolItem tiPaging = null;

	public DlgMessageHistoryWindow(Composite parent, int style)
	{
		super(parent, style);
		this.parent = parent;
		// 创建窗体内容
		initContents();
	}

	private void initContents()
	{
		// Forces child controls, including the toolbar panel, to draw with this panel's
		// background.
		this.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout mainLayout = new GridLayout(1, false);
		mainLayout.marginBottom = 0;
		mainLayout.marginTop = 0;
		mainLayout.marginRight = 0;
		mainLayout.marginLeft = 0;
		mainLayout.verticalSpacing = 0;
		mainLayout.horizontalSpacing = 0;
		this.setLayout(mainLayout);

		browser = new Browser(this, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.verticalIndent = 0;
		gd.horizontalIndent = 0;
		browser.setLayoutData(gd);

		Composite pnl = new Composite(this, SWT.NONE);
		// Fixed 28-pixel toolbar row that takes no extra height, so the browser above gets all
		// remaining space.
		gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gd.heightHint = 28;
		pnl.setLayoutData(gd);
		pnl.setLayout(new FillLayout());

		CToolBar tbar = new CToolBar(pnl, SWT.LEFT);
		CToolItem titem = new CToolItem(" |< ", SWT.NONE);
		titem.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				pageindex = 1;
				if (dialogid == null || "".equals(dialogid))
					showDlgMessageHistory();
				else
					showDlgMessageGroupHistory(dialogid);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{

			}
		});
		tbar.addItem(titem);

		titem = new CToolItem(" < ", SWT.NONE);
		titem.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				pageindex -= 1;
				// Clamped so that "previous" on page 1 simply reloads page 1.
				if (pageindex <= 0)
					pageindex = 1;
				if (dialogid == null || "".equals(dialogid))
					showDlgMessageHistory();
				else
					showDlgMessageGroupHistory(dialogid);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{

			}
		});
		tbar.addItem(titem);

		titem = new CToolItem("无记录", SWT.DROP_DOWN);
		tbar.addItem(titem);
		tiPaging = titem;

		titem = new CToolItem(" > ", SWT.NONE);
		titem.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// No upper clamp here; on page 3 of 3 this gives 4, the show method sees 3 < 4,
				// sets pageindex back to 3 and returns, so the browser keeps showing page 3.
				pageindex += 1;
				if (dialogid == null || "".equals(dialogid))
					showDlgMessageHistory();
				else
					showDlgMessageGroupHistory(dialogid);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{

			}
		});
		tbar.addItem(titem);

		titem = new CToolItem(" >| ", SWT.NONE);
		titem.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Uses pagecount from the most recent load, which is 0 before any load has
				// happened.
				pageindex = pagecount;
				if (dialogid == null || "".equals(dialogid))
					showDlgMessageHistory();
				else
					showDlgMessageGroupHistory(dialogid);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{

			}
		});
		tbar.addItem(titem);
	}

	private void showDlgMessageHistory()
	{
		// Nothing to show until a contact has been set.
		if (chatuserid == null)
			return;

		// The requested page is fetched first because its total count is needed to work out how
		// many pages exist.
		PagingData<DialogMessage> pagingdata = IMClient.getApp().getDbClientLogic().getMessageHistoryPaging(chatuserid, PERPAGE_COUNT, pageindex);
		if (pagingdata == null)
			return;

		// 计算总页数
		totalcount = pagingdata.getTotalcount();
		// Ceiling division: 120 messages give 2 + 1 = 3 pages, 100 give 2, and 0 give 0.
		pagecount = totalcount / PERPAGE_COUNT + (totalcount % PERPAGE_COUNT > 0 ? 1 : 0);
		// 如果当前页大于总页数，则将当前页设置为最后一页
		if (pagecount < pageindex)
		{
			// The page is snapped to the last one but nothing is redrawn, so the browser and
			// toolbar keep their previous content.
			pageindex = pagecount;
			return;
		}
		else
		// 首次显示时，将当前页设置为最后一页，并取最后一页数据
		if (isFirst == 0)
		{
			// On first display the last page is queried again, e.g. page 3 when there are 120
			// messages, so the view opens on the newest messages.
			pageindex = pagecount;
			pagingdata = IMClient.getApp().getDbClientLogic().getMessageHistoryPaging(chatuserid, PERPAGE_COUNT, pageindex);
			// From here on loads keep whatever page the user chose.
			isFirst++;
		}

		setPagingToolbar();
		showDlgMessageInBrowser(pagingdata.getDatalist());
	}

	private void showDlgMessageGroupHistory(String dlgid)
	{
		// Group mode needs a dialog id; an empty one leaves the view unchanged.
		if (dlgid == null || "".equals(dlgid))
			return;
		PagingData<DialogMessage> pagingdata = IMClient.getApp().getDbClientLogic().getMessageGroupHistoryPaging(dlgid, PERPAGE_COUNT, pageindex);
		if (pagingdata == null)
			return;

		// 计算总页数
		totalcount = pagingdata.getTotalcount();
		pagecount = totalcount / PERPAGE_COUNT + (totalcount % PERPAGE_COUNT > 0 ? 1 : 0);
		// 如果当前页大于总页数，则将当前页设置为最后一页
		if (pagecount < pageindex)
		{
			pageindex = pagecount;
			return;
		}
		else
		// 首次显示时，将当前页设置为最后一页，并取最后一页数据
		if (isFirst == 0)
		{
			pageindex = pagecount;
			pagingdata = IMClient.getApp().getDbClientLogic().getMessageGroupHistoryPaging(dlgid, PERPAGE_COUNT, pageindex);
			isFirst++;
		}

		setPagingToolbar();
		showDlgMessageGroupInBrowser(pagingdata.getDatalist());
	}

	private void setPagingToolbar()
	{
		final String PAGE_TEXT_STYLE = "  %s ";

		CMenu menu = new CMenu();
		// One menu entry per page; the menu is rebuilt each time because pagecount can change
		// between loads, and zero pages give an empty menu.
		for (int i = 1; i <= pagecount; i++)
		{
			CCMenuItem mi = new CCMenuItem(String.format(PAGE_TEXT_STYLE, Integer.toString(i)), SWT.NONE);
			// A final copy, so each listener captures its own page number rather than the loop
			// variable.
			final int j = i;
			mi.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e)
				{
					pageindex = j;
					if (dialogid == null || "".equals(dialogid))
						showDlgMessageHistory();
					else
						showDlgMessageGroupHistory(dialogid);
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e)
				{

				}
			});
			menu.addItem(mi);
		}
		tiPaging.setMenu(menu);
		// For example, page 2 of 3 shows "第2页/3页".
		tiPaging.setText(String.format(PAGE_TEXT_STYLE, "第" + pageindex + "页/" + pagecount + "页"));
	}

	private void showDlgMessageInBrowser(List<DialogMessage> dmsglist)
	{
		String html = "";
		// A page with no messages shows a placeholder body instead of the list.
		if (dmsglist.size() == 0)
		{
			html = "<body id='editor' style='background:white;width:100%;height=100%;border-style:solid;font:宋体;font-size:12px;margin-left:5px 5px;word-wrap:break-word;overflow:auto'>没有更多消息</body>";
			browser.setText(html);
			return;
		}

		String receiver = "";
		String sender = "";
		String content = "";
		String senderid = "";
		// Messages whose sender id equals this login name, ignoring case, are drawn green and all
		// others blue.
		String currentuserid = IMClient.getApp().getLoginInfo().getUsername();

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < dmsglist.size(); i++)
		{
			receiver = dmsglist.get(i).getRecenickname();
			sender = dmsglist.get(i).getSendnickname();
			senderid = dmsglist.get(i).getSender();
			// The body is passed through htmlClean, while the sender name is escaped separately
			// when the template is filled.
			content = IMUtils.htmlClean(dmsglist.get(i).getContent());

			String sendtime = JsonUtil.getJsonDate(dmsglist.get(i).getSendtime());
			content = String.format(MSG_TEMPLATE, senderid.equalsIgnoreCase(currentuserid) ? "green" : "blue", escapeHtml(sender), sendtime, content);
			sb.append(content);
		}
		// The onload script scrolls the body to its bottom so the newest message on the page is
		// visible.
		html = "<body id='editor' onload=\"javascript:document.getElementById('editor').scrollTop=document.getElementById('editor').scrollHeight;\""
				+ " style='background:white;width:100%;height=100%;border-style:solid;font:宋体;font-size:12px;margin-left:5px 5px;word-wrap:break-word;overflow:auto'>"
				+ sb.toString() + "</body>";
		System.out.println(html);
		browser.setText(html);
	}

	/**
	 * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b"; null
	 * yields an empty string.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
			return "";
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	@Override
	public void initComponents()
	{

	}

	/**
	 * The caller chooses isFirst; passing 0 makes this load open on the last page.
	 */
	public void setChatUserId(String chatuserid, int isFirst)
	{
		this.chatuserid = chatuserid;
		this.isFirst = isFirst;
		this.showDlgMessageHistory();
	}

	/**
	 * Storing dialogid switches every paging control to group mode; pageindex and isFirst are left
	 * as they were.
	 */
	public void setGroupChatId(String dlgid, String dialogid)
	{
		this.dialogid = dlgid;
		this.showDlgMessageGroupHistory(dlgid);
	}

	private void showDlgMessageGroupInBrowser(List<DialogMessage> dmsglist)
	{
		String html = "";
		if (dmsglist.size() == 0)
		{
			html = "<body id='editor' style='background:white;width:100%;height=100%;border-style:solid;font:宋体;font-size:12px;margin-left:5px 5px;word-wrap:break-word;overflow:auto'>没有更多消息</body>";
			browser.setText(html);
			return;
		}

		String receiver = "";
		String sender = "";
		String content = "";
		String senderid = "";
		String currentuserid = IMClient.getApp().getLoginInfo().getUsername();

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < dmsglist.size(); i++)
		{
			receiver = dmsglist.get(i).getRecenickname();
			sender = dmsglist.get(i).getSendnickname();
			senderid = dmsglist.get(i).getSender();
			content = dmsglist.get(i).getContent();

			// Group content holding "msgdata" is parsed as JSON and only that field is used;
			// either way the text is HTML-decoded and then cleaned.
			if (content.indexOf("msgdata") != -1)
			{
				JSONObject jcontent = JSONObject.fromObject(content);
				content = HttpCodec.htmlDecode((String) jcontent.get("msgdata"));
			}
			else
				content = HttpCodec.htmlDecode(content);
			content = IMUtils.htmlClean(content);

			String sendtime = JsonUtil.getJsonDate(dmsglist.get(i).getSendtime());
			content = String.format(MSG_TEMPLATE, senderid.equalsIgnoreCase(currentuserid) ? "green" : "blue", escapeHtml(sender), sendtime, content);
			sb.append(content);
		}
		html = "<body id='editor' onload=\"javascript:document.getElementById('editor').scrollTop=document.getElementById('editor').scrollHeight;\""
				+ " style='background:white;width:100%;height=100%;border-style:solid;font:宋体;font-size:12px;margin-left:5px 5px;word-wrap:break-word;overflow:auto'>"
				+ sb.toString() + "</body>";
		System.out.println(html);
		browser.setText(html);
	}
}
