/*
 * Keeps one long-lived Jetty HTTP exchange as a comet channel and reuses it for every poll.
 * sendCometPacket resets and resends that exchange only when the client is started, comet is
 * enabled and no request is in flight. Response content arrives in chunks through
 * onResponseContent, which decodes UTF-8 across chunk boundaries, strips heartbeat markers, joins
 * JSON text split over chunks and hands each complete text to every registered listener as a
 * CometEvent. onResponseStatus clears that carried-over state at the start of each response, and
 * start must run before any send succeeds.
 */
package com.im.client.connection;

import com.im.client.IMClient;
import com.im.client.protocol.HttpPacketWraper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.json.JSONObject;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.io.Buffer;

public class CometConnection {
	
	    /**
	     * Compared against the value the exchange's getStatus returns.
	     */
	    public final static int STATUS_START = 0;
	    public final static int STATUS_WAITING_FOR_CONNECTION = 1;
	    public final static int STATUS_WAITING_FOR_COMMIT = 2;
	    public final static int STATUS_SENDING_REQUEST = 3;
	    public final static int STATUS_WAITING_FOR_RESPONSE = 4;
	    public final static int STATUS_PARSING_HEADERS = 5;
	    public final static int STATUS_PARSING_CONTENT = 6;
	    public final static int STATUS_COMPLETED = 7;
	    public final static int STATUS_EXPIRED = 8;
	    public final static int STATUS_EXCEPTED = 9;
	    public final static int STATUS_CANCELLING = 10;
	    public final static int STATUS_CANCELLED = 11;
	    
	    /**
	     * Removed from every decoded chunk before reassembly, so a chunk holding only this marker
	     * produces nothing.
	     */
	    private final String HEARTBEAT_CODE = "`#";
 
	    private CopyOnWriteArrayList<CometEventListener> listeners=new CopyOnWriteArrayList<CometEventListener>();
	    private static final Logger logger = LogManager.getLogger(CometConnection.class);
	    private HttpClient httpClient = null;
	    private ContentExchange exchange = null;
	    /**
	     * Incremented before each poll and sent as the serial parameter, so the first poll sends
	     * 1.
	     */
	    private int readPacketSerial=0;
	    /**
	     * Holds a JSON text split across content chunks until a later chunk ending in '}' makes it
	     * parse. Each new response starts it empty.
	     */
	    private String preReceiveData="";
	    /**
	     * The bytes of a character split across content chunks wait here for the next chunk.
	     */
	    private CharsetDecoder decoder=Charset.forName("utf-8").newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
	    /**
	     * Starts empty, so the first chunk of a response is decoded on its own.
	     */
	    private ByteBuffer undecoded=ByteBuffer.allocate(0);
	    /**
	     * Set on each comet send and ping; the ping is skipped until the configured interval has
	     * passed since this time.
	     */
	    private long lastSendPacketTime=0;
	    
	    public CometConnection(){
	    	
	    	initCometConnection();
	    	listeners = new CopyOnWriteArrayList<CometEventListener>();
	    }
	    
	    public void addCometEventListener(CometEventListener listener){
	    	listeners.add(listener);
	    }
	    
	    public void removeCometEventListener(CometEventListener listener){
	    	listeners.remove(listener);
	    }
	    
	    public void stop(){
	    	try{
	    		exchange.cancel();
	    		httpClient.stop();
	    	}catch(Exception e){
	    		logger.error(e);
	    	}
	    }
	    
	    public void start(){
	    	try{
	    		httpClient.start();
	    	}catch(Exception e){
	    		logger.error(e);
	    	}
	    }
	    
	    /**
	     * Allows a send only in the idle or finished states (0, 7, 8, 9, 11); states 1–6 and 10
	     * mean a request is still using the exchange, so they refuse.
	     */
	    private boolean canSend(){
	    	
	    	if(!httpClient.isStarted()) {logger.info("httpclient is not start");return false;}
	    	
	    	 int status = exchange.getStatus();
	    	 if(IMClient.getApp().getConnectionCfg().isEnableComet()&&(status==STATUS_CANCELLED||status==STATUS_COMPLETED||status==STATUS_EXCEPTED||status==STATUS_EXPIRED||status==STATUS_START)){
	    		    return true;
	         }else{
	        	 return false;
	         }
	    }
	    
	    
	    
	    /**
	     * Uses its own exchange and blocks until it is done. With a 30000 ms interval and a last
	     * send 10 s ago, it returns without sending.
	     */
	    private void sendKeepAlivePacket(){
	    	
	    	if(System.currentTimeMillis()-lastSendPacketTime<IMClient.getApp().getConnectionCfg().getPingPacketsInterval())return;
	    	ContentExchange contentExchange=new ContentExchange();

	    	httpClient.setConnectorType(HttpClient.CONNECTOR_SELECT_CHANNEL);

	    	HashMap reqPacket=HttpPacketWraper.pingCometPacket();
	    	String uri=reqPacket.get("url")+"?"+URLEncodedUtils.format((List)reqPacket.get("data"),  "UTF-8");
	    	contentExchange.setURL(uri);
	    	setRequestCookies(contentExchange);
	    	try{
	    		lastSendPacketTime=System.currentTimeMillis();
	    		httpClient.send(contentExchange);
	    		contentExchange.waitForDone();
	    	}catch (IOException e) {
					e.printStackTrace();
			
	    	} catch (InterruptedException e) {
					e.printStackTrace();
			
	    	}
	    }
	    
	    /**
	     * With comet disabled, the shared exchange is cancelled; with comet enabled but a request
	     * in flight, this returns without doing anything.
	     */
	    public void sendCometPacket(){
	    	
	    	if(!canSend()){
                //不支持comet接收消息
	    		if(!IMClient.getApp().getConnectionCfg().isEnableComet())
	    			exchange.cancel();			
	    		return ;
			}
			// A finished exchange must be reset before it can be sent again.
			exchange.reset();
	    	HashMap reqPacket=HttpPacketWraper.getMessagePacketWithComet();
			
			// Produces url?data&serial=N&s=username, with N already incremented.
			String uri=String.format("%s?%s&serial=%s&s=%s",reqPacket.get("url"),URLEncodedUtils.format((List)reqPacket.get("data"),  "UTF-8"),++readPacketSerial,IMClient.getApp().getLoginInfo().getUsername());
	        
			logger.info("sendCometPacket:"+uri);
			exchange.setURL(uri);
			exchange.setMethod("post");
			setRequestCookies(exchange);
			try {
				httpClient.send(exchange);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			lastSendPacketTime=System.currentTimeMillis();
	    }
	    
	    /**
	     * Only the first session cookie, as name=value, goes into the Cookie header.
	     */
	    private void setRequestCookies(ContentExchange exchange){
	     	  String[] ck=HttpClientUtils.getSessionCookieHeader();
	    	  exchange.setRequestHeader("Cookie", ck[0]);
	      }
	    
	    /**
	     * Compare with the STATUS_ constants above.
	     */
	    public int getStatus(){
	    	 return exchange.getStatus();
	    }
	    
	    /**
	     * Sets a 5000 ms idle timeout and up to 20 connections per address; the anonymous exchange
	     * below is reused for all polls.
	     */
	    private void initCometConnection(){
	    	
	        httpClient = new HttpClient();

	        httpClient.setIdleTimeout(5000);
	        httpClient.setMaxConnectionsPerAddress(20);

	        httpClient.setConnectorType(HttpClient.CONNECTOR_SELECT_CHANNEL);

	        exchange = new ContentExchange(){
		    	   @Override
		          protected void onResponseComplete() throws IOException {
		       	   
		       	   byte[] bytes=this.getResponseContentBytes();
		       	   if(bytes==null)return;
		       	   String str=new String(bytes);
		       	
		       	   System.out.println("onResponseComplete:"+str);
		       	 
		          }
		    	   
		    	   /**
		    	    * 头部响应
		    	    */
		        protected void onResponseStatus(Buffer version, int status, Buffer reason) throws IOException{
		        	// Without this, text or bytes left from the previous response would be
		        	// prefixed to the new one.
		        	preReceiveData="";
		        	undecoded=ByteBuffer.allocate(0);
		        	decoder.reset();
		        }
		    	    
		    	    /**
		    	    * 头部响应
		    	    */
				protected void onResponseHeader(Buffer name, Buffer value) throws IOException {
					logger.info("onResponseHeader:"+name.toString()+";value:"+value.toString());
				} 
			    	    
		    	
				protected void onResponseContent(Buffer content) throws IOException {
					String str="";
					if(content!=null)
						try{
						   byte[] bytes=content.asArray();
						   // Leftover bytes go first. For a 3-byte character split 2+1, the 2
						   // bytes wait in undecoded and are joined with the next chunk's first
						   // byte here.
						   ByteBuffer in=ByteBuffer.allocate(undecoded.remaining()+bytes.length).put(undecoded).put(bytes);
						   in.flip();
						   CharBuffer chars=CharBuffer.allocate(in.remaining());
						   // With endOfInput false, an incomplete trailing sequence stays unread
						   // in the buffer, and the next line keeps it for the next chunk.
						   decoder.decode(in,chars,false);
						   undecoded=in;
						   str=chars.flip().toString();
						 		logger.info("onresp: "+str);
						}catch(Exception e){
							logger.error(e);
						}
			     
					 
					str=str.replaceAll(HEARTBEAT_CODE, "").trim();
					if(str.isEmpty())return;
					
					logger.info("onResponseContent:"+str);
					//处理不完整的包
					int index=str.lastIndexOf('}');
					if(index==str.length()-1){
							String tmpstr=preReceiveData+str;
							try{
								JSONObject.fromObject(tmpstr);
								str=tmpstr;
								preReceiveData="";
								logger.info("A full package:"+str);
							}catch(Exception e){
								// The text ended in '}' but does not yet parse, such as an inner
								// object closing at a chunk end, so all of it is kept.
								preReceiveData=tmpstr;
								str="";
								logger.info("Exception@Not a full package:"+preReceiveData);
							}
					}else{
							preReceiveData+=str;
							str="";
							logger.info("Not a full package:"+preReceiveData);
					}
				 
				    
					if(str.isEmpty())return;
					
					// The joined JSON text becomes the event source.
					CometEvent evt=new CometEvent(str);
					
					// The copy-on-write list's iterator lets listeners be added or removed while this
					// loop is delivering.
					for(CometEventListener listener:listeners)
						listener.onReceiveData(evt);
				}
		     
		          @Override
		          protected void onRetry() throws IOException {
		       	   System.out.println("onRetry:");
		       	      
		          }
		      
		          /**
		          * 出现异常
		          */
		          protected void onException(Throwable ex) {
		         ex.printStackTrace();
		          }
		     };
	    }

}
