/*
 * Wraps two static executors that are never shut down: a single thread for ordered work and a
 * cached pool for independent work. Both paths wrap each task in SafeRunnable, which logs a thrown
 * Throwable with its stack trace. Each executor creates its threads through its own
 * NamedThreadFactory.
 */
package com.evrovan.plus.util;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SogouPlus的后台线程。submit的任务在同一个工作线程上按提交顺序执行，
 * 所以会话、事件的记录顺序与调用顺序一致；execute的任务在另一个线程池中执行，不阻塞记录。
 * 任务抛出的异常只打日志（不经SogouPlus.onException，以免循环），工作线程不会因此退出。
 */
public final class TaskExecutor {

	private static final String TAG = TaskExecutor.class.getSimpleName();

	/**
	 * 提交给{@link #submit(Task)}的任务
	 */
	public static abstract class Task implements Runnable {
		@Override
		public abstract void run();
	}

	private static final ExecutorService serialExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("SogouPlus-task"));
	/**
	 * The cached pool adds a thread when none is idle and reuses idle ones, dropping them after 60
	 * s without work.
	 */
	private static final ExecutorService poolExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("SogouPlus-exec"));

	public static void submit(Task task) {
		serialExecutor.execute(new SafeRunnable(task));
	}

	public static void execute(Runnable runnable) {
		poolExecutor.execute(new SafeRunnable(runnable));
	}

	private static class SafeRunnable implements Runnable {
		private final Runnable runnable;

		SafeRunnable(Runnable runnable) {
			this.runnable = runnable;
		}

		@Override
		public void run() {
			try {
				runnable.run();
			} catch (Throwable t) {
				LogUtils.e(TAG, "task failed: " + Log.getStackTraceString(t));
			}
		}
	}

	// 守护线程，不阻止进程退出
	private static class NamedThreadFactory implements ThreadFactory {
		private final String name;
		private final AtomicInteger count = new AtomicInteger();

		NamedThreadFactory(String name) {
			this.name = name;
		}

		@Override
		public Thread newThread(Runnable r) {
			// Each factory numbers its own threads from 1, so the pool's third thread gets the
			// suffix -3.
			Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	}
}
