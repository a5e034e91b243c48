package com.calnera.bookmap.pipper.missed;

import java.util.ArrayDeque;

/**
 * Runs submitted tasks in order on a single background daemon thread. The worker
 * is started lazily on submit, exits after {@link #IDLE_TIMEOUT_MS} without work,
 * and the queue of pending tasks is bounded by {@link #MAX_QUEUE_SIZE}.
 */
public final class SaveTaskQueue {

	/** The save worker's thread name. */
	public static final String THREAD_NAME = "Pipper-MissedSave";

	/** Maximum queued (not yet running) tasks before submits are rejected. */
	static final int MAX_QUEUE_SIZE = 1024;

	/** Idle period after which an empty queue's worker exits; the next submit starts a new one. */
	static final long IDLE_TIMEOUT_MS = 30_000L;

	private final Object lock = new Object();
	private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
	private Thread worker;
	private boolean shutdown;
	private boolean running;

	/**
	 * Enqueues a task for background execution.
	 *
	 * @return true when accepted; false when shut down or the bounded queue is full
	 */
	public boolean submit(Runnable task) {
		if (task == null) {
			return false;
		}
		synchronized (lock) {
			// The running task is not counted here, so up to MAX_QUEUE_SIZE + 1 tasks may be
			// outstanding.
			if (shutdown || tasks.size() >= MAX_QUEUE_SIZE) {
				return false;
			}
			tasks.addLast(task);
			// The previous worker may have exited on idle timeout or been cleared by shutdown. A
			// new one is started under the lock.
			if (worker == null || !worker.isAlive()) {
				worker = new Thread(this::workerLoop, THREAD_NAME);
				worker.setDaemon(true);
				worker.start();
			}
			lock.notifyAll();
			return true;
		}
	}

	private void workerLoop() {
		while (true) {
			Runnable task;
			synchronized (lock) {
				// Taken once per idle period, so notifyAll wakeups from running-flag changes do
				// not restart the timeout.
				long idleStart = System.currentTimeMillis();
				while (tasks.isEmpty() && !shutdown) {
					try {
						lock.wait(IDLE_TIMEOUT_MS);
					} catch (InterruptedException exception) {
						if (shutdown) {
							break;
						}
					}
					if (tasks.isEmpty() && System.currentTimeMillis() - idleStart >= IDLE_TIMEOUT_MS) {
						// Idle timeout: retire this worker; the next submit starts a new one.
						if (worker == Thread.currentThread()) {
							worker = null;
						}
						running = false;
						lock.notifyAll();
						return;
					}
				}
				// Reached when shutdown is set or nothing is queued.
				if (shutdown || tasks.isEmpty()) {
					running = false;
					lock.notifyAll();
					return;
				}
				task = tasks.pollFirst();
				running = true;
			}
			// Runs outside the lock so submit and awaitIdle are not blocked by a slow task.
			try {
				task.run();
			} catch (Throwable exception) {
				// Never let one failed task kill the worker that serves every later one.
			}
			synchronized (lock) {
				running = false;
				lock.notifyAll();
			}
		}
	}

	/**
	 * Blocks until the queue is empty and no task is executing.
	 *
	 * @return true when idle was reached within {@code timeoutMs}
	 */
	public boolean awaitIdle(long timeoutMs) {
		// A non-positive timeout still gives at least one wait round.
		long deadline = System.currentTimeMillis() + Math.max(1L, timeoutMs);
		synchronized (lock) {
			while (!tasks.isEmpty() || running) {
				long remaining = deadline - System.currentTimeMillis();
				if (remaining <= 0L) {
					return false;
				}
				try {
					lock.wait(remaining);
				} catch (InterruptedException exception) {
					// Restores the interrupt flag for the caller.
					Thread.currentThread().interrupt();
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Stops the worker after its current task (if any). Queued-but-unstarted tasks
	 * are discarded. Afterwards the queue is empty and reusable; a worker that does
	 * not stop within {@code waitMs} is interrupted and no longer waited for.
	 */
	public void shutdown(long waitMs) {
		Thread thread;
		synchronized (lock) {
			shutdown = true;
			lock.notifyAll();
			thread = worker;
		}
		// Skips the join when called from a task on the worker itself. Joining its own thread
		// would only wait out waitMs.
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join(Math.max(1L, waitMs));
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
			}
			if (thread.isAlive()) {
				thread.interrupt();
			}
		}
		synchronized (lock) {
			tasks.clear();
			if (worker != null && !worker.isAlive()) {
				worker = null;
			}
			// Clearing the flag lets later submits be accepted again.
			shutdown = false;
		}
	}

	/** True while the worker thread is alive. */
	public boolean isRunning() {
		synchronized (lock) {
			return worker != null && worker.isAlive();
		}
	}
}
