/*
 * Runs every submitted task on one shared pool of two threads; extra tasks wait in its queue.
 */
package com.lanvevo.meijia.utils.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MeijiaThreadPool {

	private static ExecutorService pool = Executors.newFixedThreadPool(2);
	public static void execute(Runnable hander) {
		pool.execute(hander);
	}
}
