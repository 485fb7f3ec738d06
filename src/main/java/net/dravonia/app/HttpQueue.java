/*
 * Keeps one process-wide FIFO of HttpReq objects, which callers add to and poll from under a lock
 * on the list.
 */
package net.dravonia.app;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

public class HttpQueue {
    Queue<HttpReq> inQueue = new LinkedList<HttpReq>();

    private HttpQueue() {}
    private static HttpQueue singleton = new HttpQueue();
    
    /* Static 'instance' method */
    public static HttpQueue getInstance( ) {
       return singleton;
    }
    
    public boolean addHttpReq(HttpReq e) {
    	boolean ok = true;
    	synchronized (inQueue) {
			// The queue holds at most 100 pending requests. When it is full, it logs an error and
			// returns false instead of adding.
			if(inQueue.size()<100) {
				inQueue.add(e);
			}
			else {
	    		Log.e("HttpQueue", "Http-Queue is full!");
	    		ok = false;
			}
		}
       	return ok;
    }
    
    public HttpReq getNextRequest() {
    	HttpReq httpReq = null;
    	synchronized (inQueue) {
			// poll returns null when the queue is empty.
			httpReq = inQueue.poll();
		}
    	return httpReq;
    }
}
