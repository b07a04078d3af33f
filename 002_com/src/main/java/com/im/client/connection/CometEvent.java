/*
 * Event carrying one complete comet message; its source must be a String.
 */
package com.im.client.connection;

import java.util.EventObject;

public class CometEvent extends EventObject{
	private static final long serialVersionUID = -3150471480102683123L;
private String data=null;

 public String getData() {
	return data;
}

public CometEvent(Object source) {
  super(source);
  data=(String)source;
 }
}
