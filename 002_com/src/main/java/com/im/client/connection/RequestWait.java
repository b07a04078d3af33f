/*
 * Records its creation time and reports a timeout once more than 300000 ms, five minutes, have
 * passed.
 */
package com.im.client.connection;

class RequestWait{
	

	boolean timeout=false;
	long startTime;
	
	
	RequestWait(){
	   startTime=System.currentTimeMillis();
	}
	
	boolean isTimeout(){
		
		
		if(System.currentTimeMillis()-startTime>300000)
			return true;
		else
			return false;
	}
	
}
