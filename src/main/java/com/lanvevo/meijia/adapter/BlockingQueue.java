/*
 * Bounded task queue for one consumer. add drops the oldest entry once 35 are held and wakes a
 * waiting getTask, which blocks until an entry exists.
 */
package com.lanvevo.meijia.adapter;

import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;

public class BlockingQueue<T> {
	private static final int size = 35;
	ArrayBlockingQueue<T> queue = new ArrayBlockingQueue<T>( size );
	
	private String TAG = "BlockingQueue";
	public synchronized T getTask() {
		// Interrupts are swallowed and the wait resumes, so getTask returns only with a task.
		while ( queue.isEmpty() ) {
			try {
				wait();
			} catch ( InterruptedException e ) {}
		}
		
		return queue.poll();
	}
	
	public synchronized void add(T task){
		try {
			// drop the oldest task when the queue is full
			if ( queue.size() == size ) {
				queue.remove();
				Log.d( TAG, "remove task..." );
				
			}
			queue.put( task );
			notify();
		} catch ( InterruptedException e ) {
			queue.remove();
		}
	}
}
