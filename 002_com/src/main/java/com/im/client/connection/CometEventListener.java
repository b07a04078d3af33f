/*
 * Callback receiving each complete comet message as a CometEvent.
 */
package com.im.client.connection;

import java.util.EventListener;

public interface CometEventListener extends EventListener
{

 public void onReceiveData(CometEvent event);
 
}
