/*
 * Fetches one URL on its own thread and hands the body, as a UTF-8 string or null, to a Handler
 * message with the given what code. open must succeed before start, or run returns without sending
 * anything. After that, run sends one message if a handler is set, with obj null on an error, a
 * non-200 status, a missing or too-large length, or a short read. msg is shared between threads
 * and is accessed under the object's monitor.
 */
package com.evsabex.OurPilot;

import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpThread extends Thread {
	/**
	 * Bodies must be shorter than 5 MiB (5,242,880 bytes), because the whole body is buffered in
	 * one array of that length.
	 */
	public static final int MAX_CONTENT_LENGTH = 1024 * 1024 * 5;
	
	private HttpURLConnection connection = null;
	private Handler handler;
	private int what;
	private String msg;
	
	public HttpThread(Handler handler, int what) {
		this.handler = handler;
		this.what = what;
	}
	
	/**
	 * Clears any earlier result and configures a GET without caching; opening the connection here
	 * does not yet contact the server. Returns false and leaves connection null on a malformed URL
	 * or an open failure.
	 */
	public boolean open(String url) {
		synchronized (this) {
			this.msg = null;
		}
		
    	try {
			URL _url = new URL(url);			
			this.connection = (HttpURLConnection) _url.openConnection();
			this.connection.setRequestMethod("GET");
        	this.connection.setUseCaches(false);
        	//set timeout
        	this.connection.setConnectTimeout(1000 * 30);
        	this.connection.setReadTimeout(1000 * 8);
        	return true;
    	}
    	catch (Exception e) {
    		this.connection = null;
    	}
    	
    	return false;
	}
	
	/**
	 * Does nothing to the connection when open failed, but always clears the result.
	 */
	public void close() {
		if (this.connection != null) { 
			try {
	    		this.connection.disconnect();
	    	}
	    	catch (Exception e) {}
	    	finally {
	    		this.connection = null;
	    	}
		}
		
		synchronized (this) {
			this.msg = null;
		}
	}
	
	public void run() {
		// check connection
		if (this.connection == null)
			return;
		
		// get inputstream
		InputStream istream = null;
		try {
			// getInputStream throws for error statuses, so those go to the catch and give null
			// before the status check runs.
			istream = this.connection.getInputStream();
			
			// get response code
			if (this.connection.getResponseCode() == HttpURLConnection.HTTP_OK) {						
				// get content length
            	int length = this.connection.getContentLength();
            	// A length of -1 (unknown) or 0 also gives null.
            	if (length > 0 && length < HttpThread.MAX_CONTENT_LENGTH) {
            		byte[] buffer = new byte[length];
            		// read
            		int total = 0;            		
            		while (total<length) {            			
            			// read may return fewer bytes than asked, so the loop keeps filling from
            			// offset total until length is reached or the stream ends.
            			int len = istream.read(buffer,total,length-total);
            			if (len < 0) break;
            			
            			total += len;
            		}
            		
            		if (total == length) {
            			// assemble to get result
            			synchronized (this) {
            				this.msg = new String(buffer, 0, total, "utf-8");
            			}
            		}
            	}
            	else {
            		synchronized (this) {
            			this.msg = null;
            		}
            	}
			}
			else {
				synchronized (this) {
            		this.msg = null;
            	}
			}
		}
		catch (Exception e) {		
			synchronized (this) {
        		this.msg = null;
        	}
		}
		finally {
			if (istream != null) {
				try {					
					istream.close();
				}
				catch (Exception e1) {
				}
			}
		}
		
		// send to main thread
		synchronized (this) {
			// The message carries only what and the body, so the receiver must handle obj being
			// null.
			if (this.handler != null) {
				Message mes = new Message();
				mes.what = this.what;
				mes.obj = this.msg;
        	
				this.handler.sendMessage(mes);
			}
		}
	}	
	
}
