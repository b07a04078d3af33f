/*
 * Part of the IM server replacement, a stand-in for the real server this project does not have:
 * the pages the client opens in its browser (IMClientConst's URLs, the AV page, the update file),
 * plainest HTML over the Store's data, and the visitor interface under /visitor/ (JSON, for curl).
 */
package imstub;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class Pages {

	private final ImServer im;
	private final Store store;
	private final Map<String, List<String>> trace = new HashMap<String, List<String>>();
	private final Map<Integer, Map<String, String>> groupFiles = new HashMap<Integer, Map<String, String>>();

	Pages(ImServer im) {
		this.im = im;
		this.store = im.store;
	}

	void handle(HttpExchange x, String path, String user, Map<String, String> p, Map<String, byte[]> parts) throws Exception {
		if (user == null)
			user = p.containsKey("user") ? p.get("user") : p.containsKey("userid") ? p.get("userid") : p.get("userId");
		if (user != null && !store.users.containsKey(user))
			user = null;
		String host = "http://" + x.getRequestHeaders().getFirst("Host");
		String cmd = ImServer.or(p.get("cmd"), ""), post = ImServer.or(p.get("do"), "");
		StringBuilder b = new StringBuilder();
		synchronized (store) {
			if (path.startsWith("/visitor/")) {
				im.json(x, visitor(path.substring(9), p, host, x.getRemoteAddress().getAddress()));
				return;
			} else if (path.equals("/update/update.properties")) {
				im.send(x, 200, "text/plain", Files.readAllBytes(store.home.resolve("update.properties")));
				return;
			} else if (path.startsWith("/im/face/")) {
				int n = Integer.parseInt(path.replaceAll("\\D", "")) % 8;
				String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='24' height='24'><circle cx='12' cy='12' r='11' fill='"
						+ new String[] { "#fd0", "#fa0", "#f88", "#8cf", "#9e9", "#ccc", "#fc6", "#e9f" }[n]
						+ "' stroke='#960'/><circle cx='8' cy='9' r='1.5'/><circle cx='16' cy='9' r='1.5'/><path d='M7 15 Q12 "
						+ (11 + n) + " 17 15' stroke='#000' fill='none'/></svg>";
				im.send(x, 200, "image/svg+xml", svg.getBytes(StandardCharsets.UTF_8));
				return;
			} else if (path.startsWith("/im/commonfile/")) {
				String[] name = path.substring(15).split("/", 2); // company/name: the link works without a session, for a visitor
				for (Object o : commonFiles(name[0]))
					if (((JSONObject) o).getString("name").equals(name[name.length - 1])) {
						im.send(x, 200, "text/plain", ((JSONObject) o).getString("content").getBytes(StandardCharsets.UTF_8));
						return;
					}
			} else if (path.equals("/avmeeting/audioandvideos.html")) {
				b.append("<div id='d'></div><button onclick=\"ascalljsFunction('closevid')\">关闭视频</button> ")
						.append("<button onclick=\"ascalljsFunction('closeAu')\">关闭音频</button><script>")
						.append("window.onload=function(){var n='rtmp roomid myname myid othername otherid chattype wndmode quality'.split(' '),f=String(callBackInitData()).split('|'),h='';")
						.append("for(var i=0;i<f.length;i++)h+=(n[i]||i)+': '+f[i]+'<br>';document.getElementById('d').innerHTML=h;};</script>");
			} else if (path.equals("/site/reg.asp") || path.equals("/site/forget.asp")) {
				b.append(path.endsWith("reg.asp") ? "账号由各公司的管理员开设" : "密码由各公司的管理员重设").append("，请联系: ");
				for (JSONObject u : store.users.values())
					if (u.getJSONArray("permissions").toString().contains("[52,"))
						b.append(esc(u.getString("internalname"))).append(" (").append(esc(u.getString("userid"))).append(") ");
			} else if (user == null) {
				b.append("请先登录");
			} else if (cmd.equals("CMD_INFO") || path.equals("/im/admin/showinfo.do")) {
				JSONObject v = store.visitors.get(p.get("vid"));
				if (v != null && post.equals("rename")) {
					v.put("nickname", p.get("nickname"));
					JSONObject c = new JSONObject();
					c.put("vid", v.getString("visitid"));
					c.put("data", v);
					toAgents(v.getString("visitid"), "V_CHGINFO", c.toString());
				}
				b.append(v == null ? "没有这个访客" : table(v));
				if (v != null && path.endsWith("showinfo.do"))
					b.append("<form method='post'><input type='hidden' name='do' value='rename'>昵称 <input name='nickname' value='")
							.append(esc(v.getString("nickname"))).append("'> <input type='submit' value='修改'></form>");
			} else if (cmd.equals("CMD_SHOW_CS")) {
				JSONObject u = store.users.containsKey(p.get("user")) ? store.userJson(p.get("user")) : null;
				b.append(u == null ? "没有这个用户" : table(u));
			} else if (path.equals("/im/user/s_msglog.jsp") || path.equals("/im/admin/showrecord.do")) {
				String who = p.containsKey("vid") ? p.get("vid") : user;
				b.append("<table border='1'><tr><th>时间</th><th>发送</th><th>接收</th><th>内容</th></tr>");
				for (JSONObject m : store.log)
					if (who.equals(m.getString("from")) || who.equals(m.getString("to")) || who.equals(m.optString("dlgid"))
							|| m.getString("content").matches(".*\"gusers\":\"([^\"]*\\W)?" + who + "(\\W[^\"]*)?\".*")
							|| m.getString("msgtype").equals("GROUP_TEXT_MSG") && store.groups.containsKey(m.getInt("dlgid"))
									&& store.groups.get(m.getInt("dlgid")).getJSONArray("users").contains(who))
						b.append("<tr><td>").append(m.getString("sendtime")).append("</td><td>").append(esc(m.getString("from")))
								.append("</td><td>").append(esc(m.getString("to"))).append("</td><td>").append(m.getString("content")).append("</td></tr>");
				b.append("</table>");
			} else if (path.equals("/im/sel/succsel.do")) {
				b.append("<h3>访客留言</h3>");
				for (JSONObject w : store.leaveWords)
					if (w.getInt("companyid") == store.companyOf(user))
						b.append(table(w));
			} else if (path.equals("/im/user/s_cuslog.jsp")) {
				b.append("<h3>我接待的访客</h3>");
				for (JSONObject v : store.visitors.values())
					if (user.equals(v.getString("userid")) || user.equals(v.getString("preuserid")))
						b.append(table(v));
			} else if (path.equals("/im/stats/stat_index.jsp")) {
				int company = store.companyOf(user), visitors = 0, now = 0, messages = 0, words = 0;
				for (JSONObject v : store.visitors.values())
					if (v.getInt("companyid") == company) {
						visitors++;
						now += v.getInt("status") != 4 ? 1 : 0;
					}
				for (JSONObject m : store.log)
					messages += store.companyOf(m.getString("from")) == company ? 1 : 0;
				for (JSONObject w : store.leaveWords)
					words += w.getInt("companyid") == company ? 1 : 0;
				b.append(table(JSONObject.fromObject("{'同事':" + store.company(user).size() + ",'在线同事':" + store.onlineUsers(company).size() + ",'访客':"
						+ visitors + ",'在线访客':" + now + ",'消息':" + messages + ",'留言':" + words + "}")));
			} else if (path.equals("/im/admin/showinlay.do")) {
				b.append("把下面的代码放进网站的页面，访客即可与客服交谈:<pre>").append(esc("<script>\nfunction imEnter(nick){ return fetch('" + host
						+ "/visitor/enter?companyid=" + store.users.get(user).getInt("companyid") + "&nickname=' + encodeURIComponent(nick) + '&curl=' + encodeURIComponent(location.href)).then(r => r.json()); }\n</script>"))
						.append("</pre>访客接口: ").append(host).append("/visitor/ (enter, say, type, read, download, page, leave)");
			} else if (path.equals("/im/admin")) {
				if (post.equals("sys")) {
					for (String to : p.get("to").isEmpty() ? store.onlineUsers(store.companyOf(user)).toArray(new String[0]) : new String[] { p.get("to") })
						store.deliver(to, store.message(user, "1", to, "1", "MSG_SYSTEM", p.get("text")));
					b.append("<p>系统消息已发送</p>");
				}
				b.append("<h3>同事</h3>");
				List<String> colleagues = new ArrayList<String>();
				for (Object u : store.company(user)) {
					colleagues.add(((JSONObject) u).getString("userid"));
					b.append(table((JSONObject) u));
				}
				b.append("<h3>群</h3>");
				for (JSONObject g : store.groups.values())
					if (store.companyOf(g.getString("admin")) == store.companyOf(user))
						b.append(table(g));
				b.append("<h3>系统消息</h3><form method='post'><input type='hidden' name='do' value='sys'>接收 <select name='to'><option value=''>全部在线</option>")
						.append(options(colleagues)).append("</select> <input name='text'> <input type='submit' value='发送'></form>");
			} else if (path.equals("/im/admin/showshield.do")) {
				JSONObject v = store.visitors.get(p.get("vid"));
				if (v == null)
					b.append("没有这个访客");
				else {
					if (post.equals("shield")) {
						v.put("shield", v.getString("shield").equals("on") ? "off" : "on");
						toAgents(v.getString("visitid"), "SHIELD_MSG", "{\"vid\":\"" + v.getString("visitid") + "\",\"code\":" + (v.getString("shield").equals("on") ? 1 : 0) + "}");
					}
					boolean on = v.getString("shield").equals("on");
					b.append(esc(v.getString("nickname"))).append(on ? " 已屏蔽" : " 未屏蔽")
							.append("<form method='post'><input type='hidden' name='do' value='shield'><input type='submit' value='").append(on ? "解除屏蔽" : "屏蔽").append("'></form>");
				}
			} else if (path.equals("/im/admin/words.do")) {
				b.append("<script>function pick(t){if(typeof onselectedCWord=='function')onselectedCWord(t);else selectedWord(t);}")
						.append("function test_common(t){var l=document.getElementsByTagName('li');for(var i=0;i<l.length;i++)l[i].style.display=l[i].innerText.indexOf(t)>=0?'':'none';}</script><ul>");
				JSONObject words = store.data.getJSONObject("words");
				String company = String.valueOf(store.users.get(user).getInt("companyid"));
				for (Object w : words.containsKey(company) ? words.getJSONArray(company) : new JSONArray())
					b.append("<li><a href='#' onclick=\"pick(").append(esc(js((String) w))).append(");return false\">").append(esc((String) w)).append("</a></li>");
				b.append("</ul>");
			} else if (path.equals("/im/admin/fileTree.do")) {
				b.append("<ul>");
				String company = String.valueOf(store.users.get(user).getInt("companyid"));
				for (Object o : commonFiles(company)) {
					String name = ((JSONObject) o).getString("name");
					b.append("<li><a href='#' onclick=\"selectedWord(").append(esc(js(host + "/im/commonfile/" + company + "/" + name))).append(");return false\">").append(esc(name)).append("</a></li>");
				}
				b.append("</ul>");
			} else if (path.equals("/im/user/faces.jsp")) {
				for (int i = 1; i <= 8; i++)
					b.append("<img src='/im/face/").append(i).append(".svg' onclick=\"selectedFace('").append(host).append("/im/face/").append(i).append(".svg')\"> ");
			} else if (path.equals("/im/user/visittrace.jsp")) {
				b.append("<ol>");
				for (String page : trace.containsKey(p.get("visitorid")) ? trace.get(p.get("visitorid")) : new ArrayList<String>())
					b.append("<li>").append(esc(page)).append("</li>");
				b.append("</ol>");
			} else if (path.equals("/im/admin/inituserdata.do")) {
				JSONObject u = store.users.get(user);
				if (post.equals("save"))
					for (String k : new String[] { "internalname", "stylename", "email", "phone" })
						u.put(k, p.get(k));
				b.append("<form id='f'>");
				for (String k : new String[] { "internalname", "stylename", "email", "phone" })
					b.append(k).append(" <input name='").append(k).append("' value='").append(esc(u.optString(k))).append("' oninput='setModified()'><br>");
				b.append("</form><script>function save(){var f=document.getElementById('f'),d='do=save&user=").append(user).append("';")
						.append("for(var i=0;i<f.elements.length;i++)d+='&'+f.elements[i].name+'='+encodeURIComponent(f.elements[i].value);")
						.append("var x=new XMLHttpRequest();x.open('POST',location.pathname,false);x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');x.send(d);}</script>");
			} else if (path.equals("/im/admin/viewmonitor.do")) {
				for (String agent : store.onlineUsers(store.companyOf(user))) {
					b.append("<h3>").append(esc(agent)).append("</h3>");
					for (JSONObject v : store.visitors.values())
						if (agent.equals(v.getString("userid")))
							b.append(esc(v.getString("nickname"))).append(" (").append(v.getString("visitid")).append(")<br>");
				}
			} else if (path.equals("/im/admin/group/ugroupadd.do")) {
				boolean temp = "true".equals(p.get("istemp"));
				if (post.equals("create") && p.get("groupname").trim().isEmpty())
					b.append(callback("createGroupFailed('名称不能为空')"));
				else if (post.equals("create")) {
					JSONObject g = store.newGroup(p.get("groupname").trim(), user, temp);
					for (String k : p.keySet())
						if (k.startsWith("m_") && store.users.containsKey(k.substring(2)) && !k.substring(2).equals(user)) {
							g.getJSONArray("users").add(k.substring(2));
							store.deliver(k.substring(2), store.message(user, "1", k.substring(2), "1", "MSG_SYSTEM", "{\"nextaction\":\"GET_USER_GROUP_LIST\"}"));
						}
					b.append(callback("createGroupComplete('" + g.getInt("g") + "')"));
				} else {
					b.append("<form method='post'><input type='hidden' name='do' value='create'><input type='hidden' name='istemp' value='").append(temp)
							.append("'>").append(temp ? "讨论组" : "群").append("名称 <input name='groupname'><br>成员:<br>");
					for (Object o : store.company(user))
						if (!((JSONObject) o).getString("userid").equals(user))
							b.append("<label><input type='checkbox' name='m_").append(((JSONObject) o).getString("userid")).append("'>")
									.append(esc(((JSONObject) o).getString("internalname"))).append("</label><br>");
					b.append("<input type='submit' value='创建'></form>");
				}
			} else if (path.equals("/im/admin/group/ugroupedit.do") || path.equals("/im/admin/commFilegroupFile.do")) {
				int gid = Integer.parseInt(ImServer.or(p.get("groupid"), ImServer.or(p.get("groupId"), "0")));
				JSONObject g = store.groups.get(gid);
				if (g == null)
					b.append("没有这个群");
				else if (path.endsWith("ugroupedit.do")) {
					if (post.equals("invite") && store.users.containsKey(p.get("to"))) {
						JSONObject c = JSONObject.fromObject("{'code':1,'g':" + gid + "}");
						c.put("groupname", g.getString("groupname"));
						c.put("fromname", store.users.get(user).getString("internalname"));
						c.put("additional_msg", p.get("text"));
						store.deliver(p.get("to"), store.message(user, "1", p.get("to"), "1", "USER_GROUP", c.toString()));
						b.append("<p>邀请已发送</p>");
					}
					b.append(table(store.groupJson(g, false))).append("成员: ");
					for (Object u : g.getJSONArray("users"))
						b.append(esc(store.users.get((String) u).getString("internalname"))).append(" ");
					List<String> others = new ArrayList<String>();
					for (Object o : store.company(user))
						if (!g.getJSONArray("users").contains(((JSONObject) o).getString("userid")))
							others.add(((JSONObject) o).getString("userid"));
					b.append("<form method='post'><input type='hidden' name='do' value='invite'>邀请 <select name='to'>").append(options(others))
							.append("</select> 附言 <input name='text'> <input type='submit' value='邀请'></form>");
				} else {
					Map<String, String> files = groupFiles.get(gid);
					if (files == null)
						groupFiles.put(gid, files = new HashMap<String, String>());
					if (parts.containsKey("file")) {
						String key = "g" + gid + "-" + p.get("file.filename");
						store.files.put(key, parts.get("file"));
						files.put(p.get("file.filename"), key);
					}
					b.append(esc(g.getString("groupname"))).append(" 的共享文件:<ul>");
					for (Map.Entry<String, String> f : files.entrySet())
						b.append("<li><a href='/im/download?uuid=").append(esc(java.net.URLEncoder.encode(f.getValue(), "UTF-8"))).append("'>").append(esc(f.getKey())).append("</a></li>");
					b.append("</ul><form method='post' enctype='multipart/form-data'><input type='file' name='file'> <input type='submit' value='上传'></form>");
				}
				b.append("<button onclick='closeWindow()'>关闭</button>");
			} else if (path.equals("/im/admin/bussfriend.jsp")) {
				boolean friend = p.containsKey("bfid");
				String me = store.users.get(user).getString("internalname");
				if (post.equals("add") && friend) {
					String to = p.get("to");
					if (!store.users.containsKey(to) || to.equals(user))
						b.append(callback("addBusinessFriendFailed('没有这个用户')"));
					else {
						store.friendRequests.put(user + ">" + to, Integer.parseInt(ImServer.or(p.get("partid"), "0")));
						JSONObject c = JSONObject.fromObject("{'code':1}");
						c.put("fromname", me);
						c.put("additional_msg", p.get("text"));
						store.deliver(to, store.message(user, "1", to, "1", "BUSSINESS_FRIEND", c.toString()));
						b.append(callback("addBusinessFriendComplete('请求已发送')"));
					}
				} else if (post.equals("add")) {
					JSONObject g = store.groups.get(Integer.parseInt(ImServer.or(p.get("g"), "0")));
					if (g == null)
						b.append(callback("addGroupFailed('没有这个群')"));
					else {
						JSONObject c = JSONObject.fromObject("{'code':11,'g':" + g.getInt("g") + "}");
						c.put("groupname", g.getString("groupname"));
						c.put("fromname", me);
						c.put("additional_msg", p.get("text"));
						store.deliver(g.getString("admin"), store.message(user, "1", g.getString("admin"), "1", "USER_GROUP", c.toString()));
						b.append(callback("addGroupComplete('请求已发送')"));
					}
				} else {
					b.append("<form method='post'><input type='hidden' name='do' value='add'>");
					if (friend) {
						b.append("商友账号 <input name='to'> 分组 <select name='partid'><option value='0'>默认分组</option>");
						for (Object o : store.bfparts(user))
							b.append("<option value='").append(((JSONObject) o).getInt("partid")).append("'>").append(esc(((JSONObject) o).getString("partname"))).append("</option>");
						b.append("</select>");
					} else {
						b.append("群 <select name='g'>");
						for (JSONObject g : store.groups.values())
							if (!g.getBoolean("istemp") && !g.getJSONArray("users").contains(user) && store.companyOf(g.getString("admin")) == store.companyOf(user))
								b.append("<option value='").append(g.getInt("g")).append("'>").append(esc(g.getString("groupname"))).append("</option>");
						b.append("</select>");
					}
					b.append(" 附言 <input name='text'> <input type='submit' value='发送请求'></form><button onclick='closeWindow()'>关闭</button>");
				}
			} else {
				im.send(x, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		im.send(x, 200, "text/html", ("<!DOCTYPE html><html><head><meta charset='UTF-8'></head><body>" + b + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/** The visitor interface: enter, say, type, read, page, leave (download is ImServer's). */
	private JSONObject visitor(String what, Map<String, String> p, String host, InetAddress ip) {
		JSONObject r = ImServer.reply(what, 0);
		if (what.equals("enter")) {
			JSONObject v = store.newVisitor(ImServer.or(p.get("nickname"), "访客"), ip, Integer.parseInt(ImServer.or(p.get("companyid"), "1")), ImServer.or(p.get("curl"), ""),
					ImServer.or(p.get("referer"), ""), ImServer.or(p.get("keyword"), ""));
			String vid = v.getString("visitid");
			trace.put(vid, new ArrayList<String>());
			trace.get(vid).add(v.getString("curl"));
			toAgents(vid, "V_PRESENCE", "{\"status\":0,\"vid\":\"" + vid + "\",\"visitordata\":" + v + "}");
			r.put("vid", vid);
			return r;
		}
		JSONObject v = store.visitors.get(p.get("vid"));
		if (v == null) {
			r.put("status", 3);
			return r;
		}
		String vid = v.getString("visitid");
		if (what.equals("say")) {
			if (v.getString("shield").equals("on"))
				return r; // a shielded visitor's words reach nobody until the shield is off
			// a visitor nobody has taken, or whose agent has gone offline, is queued to one agent of its company at its words
			String agent = store.onlineUsers().contains(v.getString("userid")) ? null : store.leastBusy(v.getInt("companyid"));
			if (agent != null)
				im.takeVisitor(vid, agent, 2);
			if (store.agentsOf(v).isEmpty()) {
				JSONObject w = new JSONObject();
				w.put("nickname", v.getString("nickname"));
				w.put("time", Store.now());
				w.put("text", p.get("text"));
				w.put("companyid", v.getInt("companyid"));
				store.leaveWords.add(w);
				r.put("leaveword", true);
			} else
				toAgents(vid, "MSG", p.get("text"));
		} else if (what.equals("type") && store.echo.contains(vid))
			toAgents(vid, "ECHO_MSG", p.get("text"));
		else if (what.equals("page")) {
			v.put("curl", p.get("curl"));
			trace.get(vid).add(p.get("curl"));
			JSONObject c = new JSONObject();
			c.put("vid", vid);
			c.put("curl", p.get("curl"));
			toAgents(vid, "V_CHGPAGE", c.toString());
		} else if (what.equals("leave")) {
			v.put("status", 4);
			toAgents(vid, "V_PRESENCE", "{\"status\":4,\"vid\":\"" + vid + "\"}");
		} else if (what.equals("read")) {
			JSONArray a = store.take(vid);
			for (Object o : a) {
				JSONObject m = (JSONObject) o;
				if (m.getString("msgtype").equals("MSG_FILE"))
					m.put("url", host + "/visitor/download?uuid=" + m.getJSONObject("content").getString("uuid"));
			}
			r.put("data", a);
		}
		return r;
	}

	/** A message from the visitor (or about it) to its agents; presence and page changes go to every online agent. */
	private void toAgents(String vid, String msgtype, String content) {
		boolean dialog = msgtype.equals("MSG") || msgtype.equals("ECHO_MSG");
		Set<String> to = dialog ? store.agentsOf(store.visitors.get(vid)) : store.onlineUsers(store.companyOf(vid));
		for (String agent : to) {
			JSONObject m = store.message(vid, "0", agent, "1", msgtype, content);
			if (dialog)
				m.put("dlgid", vid);
			store.deliver(agent, m);
			if (msgtype.equals("MSG"))
				store.log.add(m);
		}
	}

	private JSONArray commonFiles(String company) {
		JSONObject files = store.data.getJSONObject("files");
		return files.containsKey(company) ? files.getJSONArray(company) : new JSONArray();
	}

	/** A call back into the client, made once the page has loaded: WebKit2 adds the client's functions while the page loads. */
	private static String callback(String call) {
		return "<script>onload=function(){" + call + "}</script>";
	}

	private static String table(JSONObject j) {
		StringBuilder b = new StringBuilder("<table border='1'>");
		for (Object k : j.keySet())
			b.append("<tr><th>").append(esc(String.valueOf(k))).append("</th><td>").append(esc(String.valueOf(j.get(k)))).append("</td></tr>");
		return b.append("</table>").toString();
	}

	private static String options(Iterable<String> values) {
		StringBuilder b = new StringBuilder();
		for (String v : values)
			b.append("<option>").append(esc(v)).append("</option>");
		return b.toString();
	}

	private static String js(String s) {
		return "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "'";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
