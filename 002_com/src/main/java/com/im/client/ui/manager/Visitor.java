/*
 * Holds one visitor's record as a JSON object plus typed copies of its values, and pushes the
 * whole object to DataManager keyed by visitorid. The constructor fills defaults for optional
 * keys, copies the values into fields, then saves once. Most setters update the field and the JSON
 * key together and save again, so the JSON returned by getJsonData stays in step with the getters.
 * The visitorid read at construction is the save key, and no setter changes it.
 */
package com.im.client.ui.manager;

import net.sf.json.JSONObject;

public class Visitor {
    /**
     * The live object passed to DataManager on every save; getJsonData hands out this same
     * instance, so edits made through it skip the typed fields.
     */
    private JSONObject jo;

    private String visitid;
    private String visitorid;
    private String userid;
    private String preuserid;
    private String onlinetime;
    private String position;
    private String ip;
    private String curl;
    private String referer;
    private String keyword;
    private String nickname;
    private String dialogid;

    private boolean hasmessage;
    private boolean dialogfounded;
    private int status;

    private boolean shield = false;

    private int visittimes;

    public Visitor(JSONObject jo) {
        super();

        setField(jo);
        save();
    }

    /**
     * Defaults must be written before any getter runs, because json-lib's typed getters throw when
     * a key is absent; keys with no default, such as visitid, visitorid, ip or visittimes, must
     * already be in the input.
     */
    public void setField(JSONObject jo) {
        this.jo = jo;

        initExtraField();

        visitid = jo.getString("visitid");
        visitorid = jo.getString("visitorid");
        userid = jo.getString("userid");
        preuserid = jo.getString("preuserid");
        onlinetime = jo.getString("onlinetime");
        position = jo.getString("position");
        ip = jo.getString("ip");
        curl = jo.getString("curl");
        referer = jo.getString("referer");
        keyword = jo.getString("keyword");
        nickname = jo.getString("nickname");

        hasmessage = jo.getBoolean("message");

        status = jo.getInt("status");
        dialogfounded = jo.getBoolean("dialogfounded");
        visittimes = jo.getInt("visittimes");

        // shield becomes true only when the stored value's trimmed text equals on, ignoring case;
        // the default false written by initExtraField gives false.
        if (jo.containsKey("shield")) {
            String ss = jo.getString("shield");
            shield = ss.trim().equalsIgnoreCase("on");
        }

        // dialogid is copied from visitid only here, so a later setVisitid leaves dialogid at the
        // old value.
        this.dialogid = visitid;
    }

    /**
     * Adds only missing keys, so values already in the incoming JSON are kept; status defaults to
     * 4.
     */
    private void initExtraField() {
        if (jo.has("message") == false) {
            jo.put("message", false);
        }

        if (jo.has("d") == false) {
            jo.put("d", "");
        }

        if (jo.has("dialogfounded") == false) {
            jo.put("dialogfounded", false);
        }

        if (jo.has("status") == false) {
            jo.put("status", 4);
        }

        if (jo.has("preuserid") == false) {
            jo.put("preuserid", "");
        }

        if (jo.has("shield") == false) {
            jo.put("shield", false);
        }
    }

    // 访问次数
    public int getVisittimes() {
        return visittimes;
    }

    /**
     * Unlike most setters, this changes only the field; the JSON and the stored copy keep the old
     * count.
     */
    public void setVisittimes(int visittimes) {
        this.visittimes = visittimes;
    }

    // 是否屏蔽
    public boolean isShield() {
        return shield;
    }

    /**
     * Also changes only the field, without touching the JSON or saving.
     */
    public void setShield(boolean shield) {
        this.shield = shield;
    }

    public String getVisitid() {
        return visitid;
    }

    public void setVisitid(String visitid) {
        this.visitid = visitid;
        jo.put("visitid", visitid);

        save();
    }

    public boolean isDialogfounded() {
        return dialogfounded;
    }

    public void setDialogfounded(boolean dialogfounded) {
        this.dialogfounded = dialogfounded;
        jo.put("dialogfounded", dialogfounded);

        save();
    }

    // 唯一ID
    public String getVisitorid() {
        return visitorid;
    }

    /**
     * Sends the whole JSON, not just the changed key, so each setter call stores a full snapshot.
     */
    private void save() {
        DataManager.getDataManager().updateVisitorField(visitorid, jo);
    }

    // 坐席的ID
    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
        jo.put("userid", userid);

        save();
    }

    // 在线时间
    public String getOnlinetime() {
        return onlinetime;
    }

    public void setOnlinetime(String onlinetime) {
        this.onlinetime = onlinetime;
        jo.put("onlinetime", onlinetime);

        save();
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
        jo.put("position", position);

        save();
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
        jo.put("ip", ip);
        save();
    }

    // 当前访问的网址
    public String getCurl() {
        return curl;
    }

    public void setCurl(String curl) {
        this.curl = curl;
        jo.put("curl", curl);

        save();
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
        jo.put("referer", referer);

        save();
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
        jo.put("keyword", keyword);

        save();
    }

    // 是否有新消息
    public boolean isHasmessage() {
        return hasmessage;
    }

    public void setHasmessage(boolean hasmessage) {
        this.hasmessage = hasmessage;
        // Stored under the key message, the same key setField reads.
        jo.put("message", hasmessage);

        save();
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
        jo.put("nickname", nickname);

        save();
    }

    public String getNickname() {
        return nickname;
    }

    public String getDialogid() {
        return dialogid;
    }

    public JSONObject getJsonData() {
        return jo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
        jo.put("status", status);

        save();
    }

    public String getPreuserid() {
        return preuserid;
    }

    public void setPreuserid(String preuserid) {
        this.preuserid = preuserid;

        jo.put("preuserid", preuserid);

        save();
    }
}
