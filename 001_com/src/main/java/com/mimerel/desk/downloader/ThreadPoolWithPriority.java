/*
 * Runs callables on a set of daemon worker threads that all take work from one shared list, where
 * high-priority work jumps to the front. The list is also the lock and wait monitor that guards
 * the map of identifiers. Queueing an identifier that is still waiting or running returns the
 * existing FutureTask instead of adding a duplicate. Queued work only executes after startThreads
 * has been called.
 */
package com.mimerel.desk.downloader;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPoolWithPriority<T> {
	private static final Logger LOGGER = LoggerFactory.getLogger(ThreadPoolWithPriority.class);
	
	private final List<QueueEntry> queue = new LinkedList<>();
	private final Map<String, QueueEntry> pendingTasks = new HashMap<>();
	private final String poolId;
	
	private final class QueueEntry {
		private final String name;
		private final FutureTask<T> runnable;

		private QueueEntry(String name, FutureTask<T> r) {
			this.name = name;
			runnable = r;
		}

	}

	public ThreadPoolWithPriority(String poolId) {
		this.poolId = poolId;
	}
	public void startThreads(int size) {
		for (int i = 0; i < size; i++) {
			final Thread t = new Thread(this::taskBucket, poolId+ "-" + i);
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Worker loop: the timed wait re-checks for work every second, and an interrupt while waiting
	 * ends the thread.
	 */
	private void taskBucket() {
		while (true) {
			QueueEntry task;
			synchronized (queue) {
				while (queue.isEmpty()) {
					try {
						queue.wait(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
				task = queue.remove(0);
			}
			try {
				task.runnable.run();
			} catch (RuntimeException e) {
				LOGGER.warn("Unexpected failure", e);
			}
			// The identifier is freed only after the task ends, so a duplicate queued while it
			// runs still receives this same FutureTask.
			synchronized (queue) {
				pendingTasks.remove(task.name);
			}
		}
	}

	public FutureTask<T> queue(Callable<T> callable, String identifier, boolean highPriority) {
		final FutureTask<T> task = new FutureTask<>(callable);
		synchronized (queue) {
			if (identifier != null && pendingTasks.containsKey(identifier)) {
				LOGGER.info(poolId + ": already running: " + identifier);
				return pendingTasks.get(identifier).runnable;
			}
			QueueEntry entry = new QueueEntry(identifier, task);
			if (identifier != null) {
				pendingTasks.put(identifier, entry);
			}
			if (highPriority) { // should go to the head of the queue
				queue.add(0, entry);
			} else {
				queue.add(entry);
			}
			queue.notifyAll();
		}
		return task;
	}

}
