/*
 * Consumer loop for the image queue. It pauses 50 ms, blocks in getTask for the next ImageRender
 * and runs its setImage, repeating until shutdown sets stop.
 */
package com.lanvevo.meijia.adapter;

import android.util.Log;

public class RenderTask extends Thread {

	private BlockingQueue<ImageRender> queue;
	private boolean stop = false;
	private String TAG = "RenderTask";
	
	public RenderTask(BlockingQueue<ImageRender> queue) {
		this.queue = queue;
	}
	
	public void shutdown(){
		stop = true;
		interrupt();
		try {
			join();
		} catch ( InterruptedException e ) {}
	}
	
	public void run() {
		while(!stop){
			try {
				Thread.sleep( 50 );
			} catch ( InterruptedException e ) {
			}
			ImageRender request = queue.getTask();
			Log.d(TAG, "request task >>> " + request.getId());
			request.setImage();
		}
	}

}
