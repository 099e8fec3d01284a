/*
 * Runs a background worker that downloads queued HttpTask files one at a time. post adds a task
 * unless one of the same type, or an app update, is already queued, and then wakes the worker
 * through lock. run takes the head of the queue, downloads it with onTask and removes it
 * afterwards, so the task stays queued while it downloads and keeps duplicates out. The worker
 * also pauses while the app reports a pending HTTP task. requestStop ends the loop and cuts the
 * read loop short at its next chunk.
 */
package com.evsabex.OurPilot;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class HttpDownload extends Thread {
	/**
	 * Monitor used only for wait and notify between post, requestStop and run; the queue is
	 * guarded by the Vector's own lock.
	 */
	Object lock = new Object();
	private Vector<HttpTask> tasks = new Vector<HttpTask>();
	private volatile boolean running = true;
	
	public void post(HttpTask task) {
		if (task == null) return;
		try {
			// A new task is dropped if any queued task has type APP_UPDATE or the same type,
			// so while an update is queued nothing else gets in. The scan and the add hold the
			// queue's lock, so the worker cannot remove a task in between.
			synchronized (this.tasks) {
				for (HttpTask item : this.tasks) {
					if (item.type == HttpTask.APP_UPDATE)
						return;
					if (item.type == task.type)
						return;
				}
				
				this.tasks.add(task);
			}
			
			synchronized (this.lock) {
				this.lock.notify();
			}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Only app updates get a toast; other task types finish silently.
	 */
	private void showResult(HttpTask task, boolean success) {
		if (task.type != HttpTask.APP_UPDATE)
			return;
		
		String msg = task.type != HttpTask.APP_UPDATE ? "" : "更新包";
		
		if (success) {			
			OurApp.postShowToast(msg + "下载成功！");
		}
		else {
			OurApp.postShowToast(msg + "下载失败！");
		}
	
	}
	
	/**
	 * Streams the response into the task's file and returns true only when the server reported a
	 * positive Content-Length and exactly that many bytes were written. Both 200 and 417 are read
	 * into the file, but only 200 triggers the success toast and onDownload. Example: a
	 * Content-Length of 2500 may arrive as 1024, 1024 and 452 bytes; readLen then reaches 2500 and
	 * the loop stops.
	 */
	private boolean onTask(HttpTask task) {
		HttpURLConnection connection = null;
    	OutputStream outstream = null;
    	InputStream instream = null;
    	int totalLen = 0;
    	int readLen = 0;
    	boolean success = true;
    	
    	try {
    		// open output file
    		outstream = task.getOut();    		
    		// If getOut fails because there is no path or the directory or file can't be made, the
    		// task fails before any network use.
    		if (outstream == null) {
    			this.showResult(task, false);
    			return false;
    		}
    		
    		// create connection
			URL url = new URL(task.url);			
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");		
        	
        	connection.setUseCaches(false);
        	//set timeout
        	connection.setConnectTimeout(1000 * 30);
        	connection.setReadTimeout(1000 * 8);
        	
        	//get status
        	int status = connection.getResponseCode();
        	// Any other status writes nothing and leaves totalLen at 0, so it ends as a failure
        	// below.
        	if (status == HttpURLConnection.HTTP_OK || status == 417) {	        	    
	        	task.status = status;
        	
            	// get content length
            	totalLen = connection.getContentLength();
            	// When the length is unknown (-1), nothing is read and the task fails.
            	if (totalLen > 0) {
	        		// get input stream
	            	instream = connection.getInputStream();
        
        			byte[]buffer = new byte[1024];
        			readLen = 0; 
        			// Clearing running through requestStop stops the loop after the current chunk,
        			// leaving readLen short, which fails the check below.
        			while (this.running) {
        				int len = instream.read(buffer);
        				if (len < 0) break;
        		
        				outstream.write(buffer, 0, len);
        				readLen += len;
        			
        				if (readLen >= totalLen)
        					break;	
        			}
        		
        			instream.close();
        			instream = null;
            	}
        	}
        		
        	outstream.close();
        	outstream = null;
        		
        	connection.disconnect();
        		
        	// check success; a complete 417 response counts as success without further handling
        	if (totalLen <= 0 || totalLen != readLen)
        		success = false;
        	else if (status == HttpURLConnection.HTTP_OK) {
        		this.showResult(task, true);
        		task.onDownload();
        	}
    	}
    	catch (Exception e) {
    		success = false;    		
    	}
    	finally {
    		// Closes whatever the normal path didn't reach because of an exception; on the normal
    		// path the streams have already been set to null.
    		try {
	    		if (instream != null)
	    			instream.close();
	    			
	    		if (outstream != null)
	    			outstream.close();
	    		
	    		if (connection != null)
	    			connection.disconnect();
	    	}
	    	catch (Exception e1) {}
    	}
    	
    	if (!success)
    		this.showResult(task, false);
    		
    	return success;
	}
	
	public void requestStop() {
		this.running = false;
		
		try {
			synchronized (this.lock) {
				this.lock.notify();
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * The 200 ms and 1 s waits also act as polls, because hasHttpTask is not signalled through
	 * lock. A failed task waits 1 s and is then removed, not retried.
	 */
	public void run() {
		while (this.running) 
		{
			if (OurApp.hasHttpTask()) {
				// wait while the app has a pending http task
				try {
					synchronized (this.lock) {
						this.lock.wait(200);
					}
				}
				catch (Exception e) {}
				continue;
			}
			else if (this.tasks.isEmpty()) {
				try {
					synchronized (this.lock) {
						this.lock.wait(1000);
					}
				}
				catch (Exception e) {}
				continue;
			}
			
			boolean success = true;			
			HttpTask task = null;
			try {
				// firstElement throws on an empty queue; the exception is caught and the loop
				// starts over.
				task = this.tasks.firstElement();
			}
			catch (Exception e) {}
			if (task == null) continue;
			
			success = this.onTask(task);
			
			if (!success) {
				try {
					Thread.sleep(1000);					
				}
				catch (InterruptedException e) {
				}				
			}
			
			try {
				this.tasks.remove(task);
			}        			
			catch (Exception e) {} 
		}
	}
	
}
