package com.im.client.protocol;

import com.im.client.IMClient;
import com.im.client.common.IMClientConst;
import com.im.client.common.IMUtils;
import com.im.client.ui.manager.DataManagerHelper;
import com.im.client.ui.manager.Visitor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Each builder returns a map whose "url" key names the endpoint and whose "data" key holds the
 * form fields as a List of NameValuePair. Upload packets add further top-level keys next to these.
 * A new map and list are built on every call, so callers may change the result freely.
 */
public class HttpPacketWraper {

    /**
     * The value is copied once, when the class is initialised. Methods using USER_USERGET keep
     * that copy even if IMClientConst.URL_USERGET is reassigned later, while getMessagePacket and
     * visitorDataPacket read the constant afresh on every call.
     */
    private static String USER_USERGET =  IMClientConst.URL_USERGET;

    public static HashMap getMessagePacket(){
        HashMap packet = new HashMap();
        packet.put("url", IMClientConst.URL_USERGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("cmd", "GET_MSG"));
        nvps.add(new BasicNameValuePair("s", IMClient.getApp().getLoginInfo().getUsername()));
        packet.put("data", nvps);

        return packet;
    }
    
    //5Comet的消息获取指令
    public static HashMap getMessagePacket5Comet(){
        HashMap packet = new HashMap();
        // The comet URL is read from the IMClientConst instance on each call. This builder and
        // getMessagePacket send the same fields to different endpoints.
        packet.put("url", IMClientConst.getInstance().URL_USERCOMETGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("cmd", "GET_MSG"));
        nvps.add(new BasicNameValuePair("s", IMClient.getApp().getLoginInfo().getUsername()));
        packet.put("data", nvps);

        return packet;
    }

    public static HashMap loginPacket(){
        HashMap packet = new HashMap();
        packet.put("url", USER_USERGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("cmd", "LOGIN"));
        nvps.add(new BasicNameValuePair("s", IMClient.getApp().getLoginInfo().getUsername()));
        // The password field takes whatever getEncrytPassword returns. The plain password is not
        // read here.
        nvps.add(new BasicNameValuePair("password", IMClient.getApp().getLoginInfo().getEncrytPassword()));
        nvps.add(new BasicNameValuePair("ver", IMClient.getApp().getConnectionCfg().getVer()));
        // The status is sent as its decimal string taken from the login info.
        // userStatatusChangePacket sends a caller-supplied status instead.
        nvps.add(new BasicNameValuePair("status", String.valueOf(IMClient.getApp().getLoginInfo().getStatus())));
        packet.put("data", nvps);
        
        // This prints the username to standard output every time a login packet is built.
        System.out.println("loginPacket " + IMClient.getApp().getLoginInfo().getUsername());

        return packet;
    }

    public static HashMap userStatatusChangePacket(int status) {
        HashMap packet = new HashMap();
        packet.put("url", USER_USERGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("cmd", "SEND_MSG"));
        nvps.add(new BasicNameValuePair("msgtype", "U_PRESENCE"));
        nvps.add(new BasicNameValuePair("fromtype", "1"));
        nvps.add(new BasicNameValuePair("s", IMClient.getApp().getLoginInfo().getUsername()));
        nvps.add(new BasicNameValuePair("from", IMClient.getApp().getLoginInfo().getUsername()));
        nvps.add(new BasicNameValuePair("status", String.valueOf(status)));
        packet.put("data", nvps);

        return packet;
    }

    public static HashMap  userSignChangePacket(String text){
    	 HashMap packet = new HashMap();
         packet.put("url", USER_USERGET);
         List<NameValuePair> nvps = new ArrayList<NameValuePair>();
         nvps.add(new BasicNameValuePair("cmd", "SEND_MSG"));
         nvps.add(new BasicNameValuePair("msgtype", "U_SIGN"));
         nvps.add(new BasicNameValuePair("s", IMClient.getApp().getLoginInfo().getUsername()));
         nvps.add(new BasicNameValuePair("content", text));
         packet.put("data", nvps);
        
         return packet;
    }

    public static HashMap initPacket() {
        HashMap packet = new HashMap();
        packet.put("url", USER_USERGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("cmd", "INIT"));
        nvps.add(new BasicNameValuePair("s", IMClient.getApp().getLoginInfo().getUsername()));
        packet.put("data", nvps);

        return packet;
    }


    public static HashMap visitorDataPacket(String visitid) {
        HashMap packet = new HashMap();
        packet.put("url", IMClientConst.URL_USERGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("cmd", "CMD_INFO"));
        // This packet has no "s" field. It asks by visitor id alone, with code fixed to "info".
        nvps.add(new BasicNameValuePair("vid", visitid));
        nvps.add(new BasicNameValuePair("code", "info"));
        packet.put("data", nvps);

        return packet;
    }

    public static HashMap logoutPacket() {
        HashMap packet = new HashMap();
        packet.put("url", USER_USERGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // Only the command is sent. Unlike login and init there is no "s" field, so the session's
        // user is not named in the packet.
        nvps.add(new BasicNameValuePair("cmd", "LOGOUT"));
        packet.put("data", nvps);

        return packet;
    }

    public static HashMap inviteVisitorPacket(String vid, String vvid) {
        HashMap packet = new HashMap();
        packet.put("url", USER_USERGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("cmd", "SEND_MSG"));
        nvps.add(new BasicNameValuePair("msgtype", "MSG_INVITE"));
        nvps.add(new BasicNameValuePair("to", vid));
        // In this class totype 0 is used when the recipient is a visitor id, and 1 when it is a
        // user. fromtype is always 1, because the sender is always the logged-in user.
        nvps.add(new BasicNameValuePair("totype", String.valueOf(0)));
        nvps.add(new BasicNameValuePair("from", IMClient.getApp().getLoginInfo().getUsername()));
        nvps.add(new BasicNameValuePair("fromtype", String.valueOf(1)));
        nvps.add(new BasicNameValuePair("vid", vvid));
        packet.put("data", nvps);

        return packet;
    }


      public static HashMap toUserMessagePacket(String userid, String content, int messageId_UDP) {
        HashMap packet = new HashMap();
        packet.put("url", USER_USERGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("cmd", "SEND_MSG"));
        nvps.add(new BasicNameValuePair("msgtype", "MSG"));
        nvps.add(new BasicNameValuePair("to", userid));
        nvps.add(new BasicNameValuePair("totype", String.valueOf(1)));
        nvps.add(new BasicNameValuePair("from", IMClient.getApp().getLoginInfo().getUsername()));
        nvps.add(new BasicNameValuePair("fromtype", String.valueOf(1)));
        // The numeric id is sent as its decimal string, for example 42 becomes "42".
        nvps.add(new BasicNameValuePair("msgid_udp", messageId_UDP + ""));
        nvps.add(new BasicNameValuePair("content", content));
        packet.put("data", nvps);

        return packet;
    }
      
      /**获取用户群组列表包*/
      public static HashMap getUserGroupListPacket() {
          HashMap packet = new HashMap();
          packet.put("url", USER_USERGET);
          List<NameValuePair> nvps = new ArrayList<NameValuePair>();
          nvps.add(new BasicNameValuePair("cmd", "GET_USER_GROUP_LIST"));
          packet.put("data", nvps);
          return packet;
      }
      
      /**获取用户群组信息*/
      public static HashMap getUserGroupInfoPacket(int groupId, int ver) {
          HashMap packet = new HashMap();
          packet.put("url", USER_USERGET);
          List<NameValuePair> nvps = new ArrayList<NameValuePair>();
          nvps.add(new BasicNameValuePair("cmd", "GET_USER_GROUP_INFO"));
          // Both ids are sent as decimal strings. ver is the caller's known version of the group
          // info.
          nvps.add(new BasicNameValuePair("g", groupId + ""));
          nvps.add(new BasicNameValuePair("ver", ver + ""));
          packet.put("data", nvps);
          return packet;
      }
      
      /**用户群组通知包*/
      public static HashMap userGroupPacket(int code, String to, int groupId) {
          HashMap packet = new HashMap();
          packet.put("url", USER_USERGET);
          List<NameValuePair> nvps = new ArrayList<NameValuePair>();
          nvps.add(new BasicNameValuePair("cmd", "SEND_MSG"));
          nvps.add(new BasicNameValuePair("msgtype", "USER_GROUP"));
          nvps.add(new BasicNameValuePair("fromtype", String.valueOf(1)));
          // The code is passed through unchanged as a decimal string. This builder does not check
          // its range.
          nvps.add(new BasicNameValuePair("code", code + ""));
          nvps.add(new BasicNameValuePair("from", IMClient.getApp().getLoginInfo().getUsername()));
          nvps.add(new BasicNameValuePair("to", to));
          nvps.add(new BasicNameValuePair("g", groupId + ""));
          packet.put("data", nvps);
          return packet;
      }
      /**商务好友包*/
      public static HashMap businessFriendPacket(int code, String to) {
          HashMap packet = new HashMap();
          packet.put("url", USER_USERGET);
          List<NameValuePair> nvps = new ArrayList<NameValuePair>();
          nvps.add(new BasicNameValuePair("cmd", "SEND_MSG"));
          nvps.add(new BasicNameValuePair("msgtype", "BUSSINESS_FRIEND"));
          nvps.add(new BasicNameValuePair("fromtype", String.valueOf(1)));
          nvps.add(new BasicNameValuePair("code", code + ""));
          nvps.add(new BasicNameValuePair("from", IMClient.getApp().getLoginInfo().getUsername()));
          nvps.add(new BasicNameValuePair("to", to));
          // This builder sets totype 1 after "to", while the other builders put totype right after
          // "to". Field order does not change the name/value pairs sent.
          nvps.add(new BasicNameValuePair("totype", String.valueOf(1)));
    	  packet.put("data", nvps);
          return packet;
      }
      
      public static HashMap toGroupChatMessagePacket(String vid, String userid, String users, String dialogid,
              String content) {
          HashMap packet = new HashMap();
          packet.put("url", USER_USERGET);
          List<NameValuePair> nvps = new ArrayList<NameValuePair>();
          nvps.add(new BasicNameValuePair("cmd", "SEND_MSG"));
          nvps.add(new BasicNameValuePair("msgtype", "GROUP_MSG"));
          nvps.add(new BasicNameValuePair("to", userid));
          nvps.add(new BasicNameValuePair("d", dialogid));
          nvps.add(new BasicNameValuePair("totype", String.valueOf(1)));
          nvps.add(new BasicNameValuePair("from", IMClient.getApp().getLoginInfo().getUsername()));
          nvps.add(new BasicNameValuePair("fromtype", String.valueOf(1)));
          nvps.add(new BasicNameValuePair("gusers", users));
          // gvisitors is omitted for a null or empty vid, so the packet then has no visitor field
          // at all.
          if (vid != null && !vid.equals(""))
              nvps.add(new BasicNameValuePair("gvisitors", vid));
          nvps.add(new BasicNameValuePair("content", content));
          packet.put("data", nvps);

          return packet;
      }
      
      public static HashMap toUserGroupChatMessagePacket(int groupId, String groupName, String content) {
          HashMap packet = new HashMap();
          packet.put("url", USER_USERGET);
          List<NameValuePair> nvps = new ArrayList<NameValuePair>();
          nvps.add(new BasicNameValuePair("cmd", "SEND_MSG"));
          nvps.add(new BasicNameValuePair("msgtype", "GROUP_TEXT_MSG"));
          nvps.add(new BasicNameValuePair("to", groupId + ""));
          nvps.add(new BasicNameValuePair("totype", String.valueOf(1)));
          nvps.add(new BasicNameValuePair("from", IMClient.getApp().getLoginInfo().getUsername()));
          nvps.add(new BasicNameValuePair("fromtype", String.valueOf(1)));
          // The group id fills both "to" and "d", so a group chat is addressed and keyed by the
          // same number.
          nvps.add(new BasicNameValuePair("d", groupId + ""));
          nvps.add(new BasicNameValuePair("toname", groupName));
          nvps.add(new BasicNameValuePair("content", content));
          packet.put("data", nvps);
          return packet;
      }

     public static HashMap toSysMessagePacket(String userid, String content) {
        HashMap packet = new HashMap();
        packet.put("url", USER_USERGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("cmd", "SEND_MSG"));
        nvps.add(new BasicNameValuePair("msgtype", "MSG_SYSTEM"));
        nvps.add(new BasicNameValuePair("to", userid));
        nvps.add(new BasicNameValuePair("totype", String.valueOf(1)));
        nvps.add(new BasicNameValuePair("from", IMClient.getApp().getLoginInfo().getUsername()));
        nvps.add(new BasicNameValuePair("fromtype", String.valueOf(1)));
        nvps.add(new BasicNameValuePair("content", content));
        packet.put("data", nvps);

        return packet;
    }

    public static HashMap toVisitorMessagePacket(String vid, String dlgid, String content) {
        HashMap packet = new HashMap();
        packet.put("url", USER_USERGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("cmd", "SEND_MSG"));
        nvps.add(new BasicNameValuePair("msgtype", "MSG"));
        nvps.add(new BasicNameValuePair("d", dlgid));
        nvps.add(new BasicNameValuePair("to", vid));
        nvps.add(new BasicNameValuePair("totype", String.valueOf(0)));
        nvps.add(new BasicNameValuePair("from", IMClient.getApp().getLoginInfo().getUsername()));
        nvps.add(new BasicNameValuePair("fromtype", String.valueOf(1)));
        nvps.add(new BasicNameValuePair("content", content));
        packet.put("data", nvps);

        return packet;
    }

    public static HashMap filePacket(String receiver, int receiverType, String dlgid, String fileName, int opercode, double progress, String uuid) {
        HashMap packet = new HashMap();
        packet.put("url", USER_USERGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        nvps.add(new BasicNameValuePair("cmd", "SEND_MSG"));
        nvps.add(new BasicNameValuePair("msgtype", "MSG_FILE"));
        // "d" is only sent when a dialog id is given. An empty string is still sent as an empty
        // value.
        if (dlgid != null)
            nvps.add(new BasicNameValuePair("d", dlgid));
        nvps.add(new BasicNameValuePair("to", receiver));
        nvps.add(new BasicNameValuePair("totype", String.valueOf(receiverType)));
        nvps.add(new BasicNameValuePair("from", IMClient.getApp().getLoginInfo().getUsername()));
        nvps.add(new BasicNameValuePair("fromtype", String.valueOf(1)));
        nvps.add(new BasicNameValuePair("filename", fileName));
        // opercode is sent as the "code" field. Its values are whatever the receiving side assigns
        // to each file operation.
        nvps.add(new BasicNameValuePair("code",String.valueOf(opercode)));
        // String.valueOf on a double always yields a decimal point, for example 0.5 gives "0.5"
        // and 1 gives "1.0".
        nvps.add(new BasicNameValuePair("progress",String.valueOf(progress)));
        nvps.add(new BasicNameValuePair("uuid",uuid));

        // The base name is whatever follows the last platform File.separator, so "/tmp/a.txt" on
        // Unix gives "a.txt". With no separator, lastIndexOf returns -1 and +1 makes it 0, so the
        // whole name is kept. A path using the other platform's separator is also kept whole.
        // fileName must not be null, because it is already sent as "filename" and cut here.
        String file = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
        nvps.add(new BasicNameValuePair("file",file));
        nvps.add(new BasicNameValuePair("file_command", "send"));
        packet.put("data", nvps);

        return packet;
    }

    public static HashMap audioPacket(String receiver, int receiverType, String dlgid, int opercode) {
        HashMap packet = new HashMap();
        packet.put("url", USER_USERGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        nvps.add(new BasicNameValuePair("cmd", "SEND_MSG"));
        nvps.add(new BasicNameValuePair("msgtype", "MSG_AUDIO"));
        if (dlgid != null)
            nvps.add(new BasicNameValuePair("d", dlgid));
        nvps.add(new BasicNameValuePair("to", receiver));
        nvps.add(new BasicNameValuePair("totype", String.valueOf(receiverType)));
        nvps.add(new BasicNameValuePair("from", IMClient.getApp().getLoginInfo().getUsername()));
        nvps.add(new BasicNameValuePair("fromtype", String.valueOf(1)));
        nvps.add(new BasicNameValuePair("code",String.valueOf(opercode)));


        packet.put("data", nvps);

        return packet;
    }

    public static HashMap vedioPacket(String receiver, int receiverType, String dlgid, int opercode) {
        HashMap packet = new HashMap();
        packet.put("url", USER_USERGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        nvps.add(new BasicNameValuePair("cmd", "SEND_MSG"));
        nvps.add(new BasicNameValuePair("msgtype", "MSG_VEDIO"));
        if (dlgid != null)
            nvps.add(new BasicNameValuePair("d", dlgid));
        nvps.add(new BasicNameValuePair("to", receiver));
        nvps.add(new BasicNameValuePair("totype", String.valueOf(receiverType)));
        nvps.add(new BasicNameValuePair("from", IMClient.getApp().getLoginInfo().getUsername()));
        nvps.add(new BasicNameValuePair("fromtype", String.valueOf(1)));
        nvps.add(new BasicNameValuePair("code",String.valueOf(opercode)));


        packet.put("data", nvps);

        return packet;
    }

    public static HashMap passDialogPacket(String receiver, String dlgid, String vvid, int code, String desc) {
        HashMap packet = new HashMap();
        packet.put("url", USER_USERGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("cmd", "SEND_MSG"));
        nvps.add(new BasicNameValuePair("msgtype", "MSG_PASS_DLG"));

        Visitor v = DataManagerHelper.getDataManagerHelper().getVisitor(dlgid);
        // These lines print the dialog id, visitor id, visitor and both user names to standard
        // output on every call.
        System.out.println("aaa " + dlgid + " " + vvid + " " + v);
        System.out.println("from " + IMClient.getApp().getLoginInfo().getUsername());
        System.out.println("to " + receiver);

        // dlgid must map to a known visitor, since v is dereferenced here without a check and a
        // missing visitor throws NullPointerException before any field is added.
        String visitorNickName = v.getNickname();
        System.out.println("bbb " + vvid);
        nvps.add(new BasicNameValuePair("to", receiver));
        nvps.add(new BasicNameValuePair("totype", String.valueOf(1)));
        nvps.add(new BasicNameValuePair("from", IMClient.getApp().getLoginInfo().getUsername()));
        nvps.add(new BasicNameValuePair("fromtype", String.valueOf(1)));

        // Default text is built only when the caller gives none. For a code other than 0, 1 or 2,
        // desc stays null or empty and is handed to htmlEncode unchanged.
        if (desc == null || desc.isEmpty()) {
            // The accept and reject links pass receiver, the visitor id and dlgid, in that
            // order, to takeOverVisitor and takeOverVisitorReject.
            if (code == 0)
                desc = IMClient.getApp().getLoginInfo().getUsername() + " 请求把" + visitorNickName + "对话转发给您, <a href='javascript:takeOverVisitor(\"" + receiver +"\", \"" + vvid +"\", \"" + dlgid +"\");'>接受</a>, <a href='javascript:takeOverVisitorReject(\"" + receiver +"\", \"" + vvid +"\", \"" + dlgid +"\");'>拒绝</a>";
            else if (code == 1)
                desc = IMClient.getApp().getLoginInfo().getUsername() + "接受了您的对话转接请求.";
            else if (code == 2) {
                desc = IMClient.getApp().getLoginInfo().getUsername() + "拒绝了您的对话转接请求.";
            }
        }

        // Encoding runs after the default text is built, so generated text, including the code 0
        // links, passes through htmlEncode as well as caller text.
        desc = IMUtils.htmlEncode(desc);
        nvps.add(new BasicNameValuePair("content", desc));
        nvps.add(new BasicNameValuePair("code", String.valueOf(code)));
        nvps.add(new BasicNameValuePair("vid", vvid));
        // The dialog id is sent twice: inside the default text's links and here as "innerdlgid".
        // The visitor id goes separately as "vid".
        nvps.add(new BasicNameValuePair("innerdlgid", dlgid));
        packet.put("data", nvps);

        return packet;
    }

    //与 passDialogPacket 相同，但 to 与 from 互换
    public static HashMap passDialogPacket2(String receiver, String dlgid, String vvid, int code, String desc) {
        HashMap packet = new HashMap();
        packet.put("url", USER_USERGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("cmd", "SEND_MSG"));
        nvps.add(new BasicNameValuePair("msgtype", "MSG_PASS_DLG"));

        Visitor v = DataManagerHelper.getDataManagerHelper().getVisitor(dlgid);
        System.out.println("aaa " + dlgid + " " + vvid + " " + v);
        System.out.println("from " + IMClient.getApp().getLoginInfo().getUsername());
        System.out.println("to " + receiver);

        String visitorNickName = v.getNickname();
        System.out.println("bbb " + vvid);
        // Only to and from are swapped. The default text still names the logged-in user as the
        // actor and still puts receiver in the links, exactly as passDialogPacket does.
        nvps.add(new BasicNameValuePair("to", IMClient.getApp().getLoginInfo().getUsername()));
        nvps.add(new BasicNameValuePair("totype", String.valueOf(1)));
        nvps.add(new BasicNameValuePair("from", receiver));
        nvps.add(new BasicNameValuePair("fromtype", String.valueOf(1)));

        if (desc == null || desc.isEmpty()) {
            if (code == 0)
                desc = IMClient.getApp().getLoginInfo().getUsername() + " 请求把" + visitorNickName + "对话转发给您, <a href='javascript:takeOverVisitor(\"" + receiver +"\", \"" + vvid +"\", \"" + dlgid +"\");'>接受</a>, <a href='javascript:takeOverVisitorReject(\"" + receiver +"\", \"" + vvid +"\", \"" + dlgid +"\");'>拒绝</a>";
            else if (code == 1)
                desc = IMClient.getApp().getLoginInfo().getUsername() + "接受了您的对话转接请求.";
            else if (code == 2) {
                desc = IMClient.getApp().getLoginInfo().getUsername() + "拒绝了您的对话转接请求.";
            }
        }
        desc = IMUtils.htmlEncode(desc);
        nvps.add(new BasicNameValuePair("content", desc));
        nvps.add(new BasicNameValuePair("code", String.valueOf(code)));
        nvps.add(new BasicNameValuePair("vid", vvid));
        nvps.add(new BasicNameValuePair("innerdlgid", dlgid));
        packet.put("data", nvps);

        return packet;
    }


    public static HashMap pingPacket() {
        HashMap packet = new HashMap();
        packet.put("url", USER_USERGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("cmd", "PING"));
        packet.put("data", nvps);

        return packet;
    }
    
    
    /**
     * 发送comet心跳
     */
    public static HashMap pingCometPacket() {
        HashMap packet = new HashMap();
        // The heartbeat goes to the comet ping URL. pingPacket sends the same "PING" command to
        // USER_USERGET instead.
        packet.put("url", IMClientConst.getInstance().URL_PINGCOMETGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("cmd", "PING"));
        packet.put("data", nvps);

        return packet;
    }

    public static HashMap echoMessagePacket(String vid, String dlgid, boolean on) {
        HashMap packet = new HashMap();
        packet.put("url", USER_USERGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("cmd", "SEND_MSG"));
        nvps.add(new BasicNameValuePair("msgtype", "ECHO_MSG"));
        nvps.add(new BasicNameValuePair("to", vid));
        nvps.add(new BasicNameValuePair("totype", String.valueOf(0)));
        nvps.add(new BasicNameValuePair("from", IMClient.getApp().getLoginInfo().getUsername()));
        nvps.add(new BasicNameValuePair("fromtype", String.valueOf(1)));
        nvps.add(new BasicNameValuePair("d", dlgid));
        // The boolean is sent as code "1" for on and "0" for off.
        if (on)
            nvps.add(new BasicNameValuePair("code", "1"));
        else
            nvps.add(new BasicNameValuePair("code", "0"));
        packet.put("data", nvps);

        return packet;
    }


      public static JSONObject networkErrorLoopbackPacket(Exception e) {
        JSONObject j  = new JSONObject();
        j.put("cmd", "LOGIN");
        // These replies are built locally in the shape of a LOGIN reply, with cmd, status and
        // errdesc. errdesc is e.getMessage(), which may be null for exceptions created without a
        // message.
        j.put("status", 0xce);
        j.put("errdesc", e.getMessage());
        return j;
      }

    public static JSONObject errorLoginReplyLoopbackPacket(Exception e) {
        JSONObject j  = new JSONObject();
        j.put("cmd", "LOGIN");
        j.put("status", 0x05);
        j.put("errdesc", e.getMessage());
        return j;
    }


    public static HashMap reveiveVisitorPacket(String visitorId) {
        HashMap packet = new HashMap();
        packet.put("url", USER_USERGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("cmd", "CMD_RECEIVE_VISITOR"));
        nvps.add(new BasicNameValuePair("s", IMClient.getApp().getLoginInfo().getUsername()));
        // The visitor is sent as "v" here, while other builders use "vid" or "to".
        nvps.add(new BasicNameValuePair("v", visitorId));
        packet.put("data", nvps);

        return packet;
    }

    public static HashMap uploadPacket(String file, String uuid, String dialogId, String to) {
        HashMap packet = new HashMap();
        packet.put("url", IMClientConst.URL_SENDFILE);
        packet.put("send_file", "send_file");
        // "to" and "d" go into the map itself, not into "data". They are only sent if the code
        // that posts upload packets reads them from there.
        packet.put("to", to);
        // "d" is left out for a null dialogId, but an empty string is still put.
        if (dialogId != null)
            packet.put("d", dialogId);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // Here the field name is the uuid and the value is the file, the reverse of
        // downloadPacket, which sends "file" and "uuid" as separate fields.
        nvps.add(new BasicNameValuePair(uuid, file));

        packet.put("data", nvps);

        return packet;
    }

    //UDP 文件发送用的上传包，对话 id 为 "发送者-接收者"
    public static HashMap uploadPacketForUDP(String receiver, String file, String uuid) {
        HashMap packet = new HashMap();
        // This flag and the top-level "uuid" are set only by this method, so they are what marks
        // the packet as a UDP upload.
        packet.put("UploadForUDP",true);
        packet.put("to",receiver);
        packet.put("uuid",uuid);
        packet.put("url", IMClientConst.URL_SENDFILE);
        packet.put("send_file", "send_file");
        // The dialog id is "sender-receiver". A logged-in user "u1" sending to "u2" gives "u1-u2".
        String dialogid =  IMClient.getApp().getLoginInfo().getUsername()+"-"+receiver;
        packet.put("d",dialogid);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair(uuid, file));

        packet.put("data", nvps);

        return packet;
    }

    public static HashMap downloadPacket(String file, String uuid) {
        HashMap packet = new HashMap();
        packet.put("url", IMClientConst.URL_DOWNLOADFILE);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("file", file));
        nvps.add(new BasicNameValuePair("uuid", uuid));

        packet.put("data", nvps);
        return packet;
    }
    
    public static HashMap userEndVDialogPacket(String visitid) {
        HashMap packet = new HashMap();
        packet.put("url", USER_USERGET);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("cmd", "END_DLG"));
        nvps.add(new BasicNameValuePair("s", IMClient.getApp().getLoginInfo().getUsername()));
        // The dialog is ended by visitor id sent as "vid", together with the logged-in user as
        // "s".
        nvps.add(new BasicNameValuePair("vid", visitid));
        packet.put("data", nvps);

        return packet;
    }



}
