/*
 * Holds one chat message record as a serializable bean. It carries the message and dialog ids, the
 * sender and receiver with their nicknames and type codes, the content, the send time, a remark, a
 * forwarding user and a message type. The constructors fill growing subsets of these fields, and
 * everything else is set through the setters. Nothing is validated or defaulted, so any field that
 * was never set stays null.
 */
package com.im.client.db;

import java.io.Serializable;
import java.util.Date;

/**
 * serialVersionUID is fixed at 1L, so serialized copies stay readable only as long as field
 * changes remain serialization-compatible.
 */
public class DialogMessage implements Serializable { 
    // Fields    
	private static final long serialVersionUID = 1L;
	/**
	 * These are plain String constants; nothing in this class assigns them to msgtype or checks
	 * msgtype against them.
	 */
	public static final String TYPE_PASS = "PASS";
	public static final String TYPE_GROUP = "GROUP";

     private String msgid;
     private String dlgid;
     private String sender;
     private String sendnickname;
     /**
      * fromtype and totype are boxed Integers, so they read back as null whenever the constructor
      * used did not set them. Unboxing them without a check would throw.
      */
     private Integer fromtype;
     private String content;
     private Date sendtime;
     private Integer totype;
     private String receiver;
     private String recenickname;
     private String remark;
     private String passuser;
     private String msgtype;
     
     
    public String getPassuser() {
		return passuser;
	}

	public void setPassuser(String passuser) {
		this.passuser = passuser;
	}

	public String getMsgtype() {
		return msgtype;
	}

	public void setMsgtype(String msgtype) {
		this.msgtype = msgtype;
	}

	// Constructors

    /** default constructor */
    public DialogMessage() {
    }

	/** minimal constructor */
    public DialogMessage(String msgid, String dlgid) {
        // The minimal constructor fills only the two ids; sender, content, time and every other
        // field stay null.
        this.msgid = msgid;
        this.dlgid = dlgid;
    }
    
    /**
     * The argument named from is stored in sender. sendtime, totype, receiver, both nicknames,
     * remark, passuser and msgtype remain null.
     */
    public DialogMessage(String msgid, String dlgid, String from, Integer fromtype, String content) {
        this.msgid = msgid;
        this.dlgid = dlgid;
        this.sender = from;
        this.fromtype = fromtype;
        this.content = content;
    }
    
    /**
     * This constructor adds sendtime, totype and receiver to the five-argument set. The nicknames,
     * remark, passuser and msgtype must still be set separately.
     */
    public DialogMessage(String msgid, String dlgid, String from, Integer fromtype, String content, Date sendtime, Integer totype, String receiver) {
        this.msgid = msgid;
        this.dlgid = dlgid;
        this.sender = from;
        this.fromtype = fromtype;
        this.content = content;
        this.sendtime = sendtime;
        this.totype = totype;
        this.receiver = receiver;
    }

   
    // Property accessors

    public String getMsgid() {
        return this.msgid;
    }
    
    public void setMsgid(String msgid) {
        this.msgid = msgid;
    }

    public String getDlgid() {
        return this.dlgid;
    }
    
    public void setDlgid(String dlgid) {
        this.dlgid = dlgid;
    }

    public String getSender() {
        return this.sender;
    }
    
    /**
     * The parameter is named from, but the value is stored in the sender field, matching
     * getSender.
     */
    public void setSender(String from) {
        this.sender = from;
    }

    public Integer getFromtype() {
        return this.fromtype;
    }
    
    public void setFromtype(Integer fromtype) {
        this.fromtype = fromtype;
    }

    public String getContent() {
        return this.content;
    }
    
    public void setContent(String content) {
        this.content = content;
    }

    public Date getSendtime() {
        // The stored Date reference is returned as is, and Date is mutable, so changing the
        // returned object changes this message's send time.
        return this.sendtime;
    }
    
    public void setSendtime(Date sendtime) {
        this.sendtime = sendtime;
    }

    public String getReceiver() {
        return this.receiver;
    }
    
    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

	public Integer getTotype() {
		return totype;
	}

	public void setTotype(Integer totype) {
		this.totype = totype;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getSendnickname() {
		return sendnickname;
	}

	public void setSendnickname(String sendnickname) {
		this.sendnickname = sendnickname;
	}

	public String getRecenickname() {
		return recenickname;
	}

	public void setRecenickname(String recenickname) {
		this.recenickname = recenickname;
	}
}
