/*
 * Part of the IM server replacement, a stand-in for the real server this project does not have:
 * its state. Users, departments, groups, business friends, common words, files and the settings
 * sent at login come from the data file; sessions, presence, message queues, visitors and uploaded
 * files live in memory.
 */
package imstub;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import com.im.util.DigestUtil;

public class Store {

	/** A session without a request for this long no longer counts as online. */
	static final long SESSION_IDLE = 30000;

	final JSONObject data;
	/** The data file's folder, which holds update.properties too. */
	final Path home;
	final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	final Map<Integer, JSONObject> groups = new LinkedHashMap<Integer, JSONObject>();
	final JSONArray friends;
	final Map<String, Integer> status = new HashMap<String, Integer>();
	final Map<String, String> sessions = new HashMap<String, String>();
	final Map<String, Long> lastSeen = new HashMap<String, Long>();
	final Set<String> kicked = new HashSet<String>();
	final Set<String> loggedOut = new HashSet<String>();
	final Map<String, List<JSONObject>> queues = new HashMap<String, List<JSONObject>>();
	final Map<String, JSONObject> visitors = new LinkedHashMap<String, JSONObject>();
	final Set<String> echo = new HashSet<String>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<String, Integer> friendRequests = new HashMap<String, Integer>();
	final List<JSONObject> log = new ArrayList<JSONObject>();
	final List<JSONObject> leaveWords = new ArrayList<JSONObject>();
	private int nextId = 1;

	public Store(String path) throws Exception {
		data = JSONObject.fromObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		home = Paths.get(path).toAbsolutePath().getParent();
		for (Object o : data.getJSONArray("users")) {
			JSONObject u = (JSONObject) o;
			users.put(u.getString("userid"), u);
		}
		for (Object o : data.getJSONArray("usergroup")) {
			JSONObject g = (JSONObject) o;
			groups.put(g.getInt("g"), g);
		}
		friends = data.getJSONArray("bfusers");
	}

	public synchronized boolean checkPassword(String userid, String sha1Hex) {
		JSONObject u = users.get(userid);
		return u != null && sha1Hex != null && sha1Hex.equalsIgnoreCase(DigestUtil.shaHex(u.getString("password")));
	}

	public synchronized void deliver(String to, JSONObject message) {
		List<JSONObject> q = queues.get(to);
		if (q == null)
			queues.put(to, q = new ArrayList<JSONObject>());
		q.add(message);
	}

	public synchronized Set<String> onlineUsers() {
		Set<String> online = new HashSet<String>();
		for (Map.Entry<String, String> e : sessions.entrySet())
			if (System.currentTimeMillis() - lastSeen.get(e.getKey()) < SESSION_IDLE)
				online.add(e.getValue());
		return online;
	}

	/** The online users of one company. */
	public synchronized Set<String> onlineUsers(int company) {
		Set<String> online = onlineUsers();
		online.removeIf(u -> users.get(u).getInt("companyid") != company);
		return online;
	}

	/** The company of a user or a visitor, 0 for neither. */
	synchronized int companyOf(String id) {
		JSONObject o = users.containsKey(id) ? users.get(id) : visitors.get(id);
		return o == null ? 0 : o.getInt("companyid");
	}

	public synchronized void setStatus(String userid, int s) {
		status.put(userid, s);
		JSONObject content = new JSONObject();
		content.put("status", s);
		for (String other : onlineUsers(companyOf(userid)))
			if (!other.equals(userid))
				deliver(other, message(userid, "1", other, "1", "U_PRESENCE", content.toString()));
	}

	/** A GET_MSG message; each one is handed out once. */
	synchronized JSONObject message(String from, String fromtype, String to, String totype, String msgtype, String content) {
		JSONObject m = new JSONObject();
		m.put("msgid", String.valueOf(nextId++));
		m.put("from", from);
		m.put("fromtype", fromtype);
		m.put("to", to);
		m.put("totype", totype);
		m.put("sendtime", now());
		m.put("msgtype", msgtype);
		m.put("content", content);
		return m;
	}

	synchronized JSONArray take(String to) {
		JSONArray a = new JSONArray();
		List<JSONObject> q = queues.remove(to);
		if (q != null)
			a.addAll(q);
		return a;
	}

	synchronized String login(String userid, String oldSid) {
		String sid = oldSid != null && userid.equals(sessions.get(oldSid)) ? oldSid : UUID.randomUUID().toString();
		for (Iterator<Map.Entry<String, String>> it = sessions.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> e = it.next();
			if (e.getValue().equals(userid) && !e.getKey().equals(sid)) {
				kicked.add(e.getKey());
				it.remove();
			}
		}
		sessions.put(sid, userid);
		lastSeen.put(sid, System.currentTimeMillis());
		return sid;
	}

	/** The session's user, or null; a session ended by a login elsewhere answers "kicked". */
	synchronized String userOf(String sid) {
		if (sid == null)
			return null;
		if (kicked.contains(sid))
			return "kicked";
		if (sessions.containsKey(sid))
			lastSeen.put(sid, System.currentTimeMillis());
		return sessions.get(sid);
	}

	synchronized void logout(String sid) {
		loggedOut.add(sid);
		String user = sessions.remove(sid);
		if (user != null && !onlineUsers().contains(user))
			setStatus(user, 4);
	}

	/** The user as INIT shows it, with the status others see. */
	synchronized JSONObject userJson(String userid) {
		JSONObject u = JSONObject.fromObject(users.get(userid));
		u.remove("password");
		u.remove("permissions");
		Integer s = status.get(userid);
		u.put("status", s == null || !onlineUsers().contains(userid) ? 4 : s);
		return u;
	}

	synchronized JSONArray company(String userid) {
		JSONArray a = new JSONArray();
		int company = users.get(userid).getInt("companyid");
		for (JSONObject u : users.values())
			if (u.getInt("companyid") == company)
				a.add(userJson(u.getString("userid")));
		return a;
	}

	synchronized JSONArray depts(String userid) {
		JSONArray a = new JSONArray();
		for (Object o : data.getJSONArray("dept"))
			if (((JSONObject) o).getInt("companyid") == users.get(userid).getInt("companyid"))
				a.add(o);
		return a;
	}

	/** [same department's agents, subordinates]: DataManager's servicers. */
	synchronized JSONArray servicer(String userid) {
		StringBuilder same = new StringBuilder();
		for (JSONObject u : users.values())
			if (u.getInt("deptid") == users.get(userid).getInt("deptid"))
				same.append(same.length() > 0 ? "," : "").append(u.getString("userid"));
		JSONArray a = new JSONArray();
		a.add(same.toString());
		a.add("");
		return a;
	}

	synchronized JSONObject groupJson(JSONObject g, boolean withUsers) {
		JSONObject j = new JSONObject();
		j.put("g", g.getInt("g"));
		j.put("groupname", g.getString("groupname"));
		j.put("admin", g.getString("admin"));
		j.put("istemp", g.getBoolean("istemp"));
		if (withUsers) {
			JSONArray a = new JSONArray();
			for (Object u : g.getJSONArray("users"))
				a.add(userJson((String) u));
			j.put("users", a);
		}
		return j;
	}

	synchronized JSONArray groupsOf(String userid) {
		JSONArray a = new JSONArray();
		for (JSONObject g : groups.values())
			if (g.getJSONArray("users").contains(userid))
				a.add(groupJson(g, false));
		return a;
	}

	synchronized JSONArray bfparts(String userid) {
		JSONObject parts = data.getJSONObject("bfpart");
		return parts.containsKey(userid) ? parts.getJSONArray(userid) : new JSONArray();
	}

	synchronized JSONArray friendsOf(String userid) {
		JSONArray a = new JSONArray();
		for (Object o : friends) {
			JSONObject f = (JSONObject) o;
			if (f.getString("user").equals(userid)) {
				JSONObject u = userJson(f.getString("friend"));
				u.remove("deptid");
				u.put("partid", f.getInt("partid"));
				a.add(u);
			}
		}
		return a;
	}

	synchronized void unfriend(String a, String b) {
		for (Iterator it = friends.iterator(); it.hasNext();) {
			JSONObject f = (JSONObject) it.next();
			if (f.getString("user").equals(a) && f.getString("friend").equals(b)
					|| f.getString("user").equals(b) && f.getString("friend").equals(a))
				it.remove();
		}
	}

	/** Adds friend to user's list only; the other direction is left as it is. */
	synchronized void befriend(String user, String friend, int partid) {
		for (Iterator it = friends.iterator(); it.hasNext();) {
			JSONObject f = (JSONObject) it.next();
			if (f.getString("user").equals(user) && f.getString("friend").equals(friend))
				it.remove();
		}
		JSONObject f = new JSONObject();
		f.put("user", user);
		f.put("friend", friend);
		f.put("partid", partid);
		friends.add(f);
	}

	synchronized JSONObject newGroup(String name, String admin, boolean temp) {
		int id = 1;
		while (groups.containsKey(id))
			id++;
		JSONObject g = new JSONObject();
		g.put("g", id);
		g.put("groupname", name);
		g.put("admin", admin);
		g.put("istemp", temp);
		JSONArray members = new JSONArray();
		members.add(admin);
		g.put("users", members);
		groups.put(id, g);
		return g;
	}

	synchronized JSONObject newVisitor(String nickname, InetAddress ip, int companyid, String curl, String referer, String keyword) {
		int times = 1;
		for (JSONObject o : visitors.values())
			times += o.getString("nickname").equals(nickname) ? 1 : 0;
		JSONObject v = new JSONObject();
		String vid = "v" + (visitors.size() + 1);
		v.put("visitid", vid);
		v.put("visitorid", vid);
		v.put("nickname", nickname);
		v.put("userid", "");
		v.put("preuserid", "");
		JSONObject t = new JSONObject();
		t.put("time", System.currentTimeMillis());
		v.put("onlinetime", t);
		v.put("position", ip.isLoopbackAddress() ? "本机" : ip.isSiteLocalAddress() ? "局域网" : "外网");
		v.put("ip", ip.getHostAddress());
		v.put("companyid", companyid);
		v.put("curl", curl);
		v.put("referer", referer);
		v.put("keyword", keyword);
		v.put("status", 0);
		v.put("visittimes", times);
		v.put("shield", "off");
		visitors.put(vid, v);
		return v;
	}

	/** The online users a visitor's words go to: its agent, or every online user of its company before one takes it. */
	synchronized Set<String> agentsOf(JSONObject v) {
		String agent = v.getString("userid");
		Set<String> to = onlineUsers(v.getInt("companyid"));
		if (!agent.isEmpty())
			to.retainAll(Collections.singleton(agent));
		return to;
	}

	/** The online user of the company with the fewest visitors queued or taken, the first in the data file on a tie; null if none is online. */
	synchronized String leastBusy(int company) {
		String best = null;
		int fewest = Integer.MAX_VALUE;
		Set<String> online = onlineUsers(company);
		for (String u : users.keySet()) {
			int n = 0;
			for (JSONObject v : visitors.values())
				n += u.equals(v.getString("userid")) && v.getInt("status") != 4 ? 1 : 0;
			if (online.contains(u) && n < fewest) {
				best = u;
				fewest = n;
			}
		}
		return best;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
