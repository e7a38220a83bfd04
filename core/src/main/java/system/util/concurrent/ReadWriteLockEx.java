package system.util.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A named reentrant read-write lock (a thread holding the write lock may also take the read lock).
 * Waits are given in seconds. With tracing on, every take and release is written to the standard
 * error with the lock's name and the thread.
 */
public class ReadWriteLockEx {
	private final String name;
	private final ReentrantReadWriteLock lock;
	private volatile boolean trace;

	public ReadWriteLockEx(String name) {
		this(name, false);
	}

	/** @param fair whether waiting threads get the lock in arrival order */
	public ReadWriteLockEx(String name, boolean fair) {
		this.name = name;
		this.lock = new ReentrantReadWriteLock(fair);
	}

	public String getName() {
		return name;
	}

	public void setTrace(boolean value) {
		trace = value;
	}

	/** Takes the read lock, waiting as long as needed. */
	public void tryReadLock() {
		lock.readLock().lock();
		trace("read lock");
	}

	/** Takes the read lock if it comes within {@code seconds}; false when it did not. */
	public boolean tryReadLock(int seconds) {
		boolean ok = acquire(lock.readLock(), seconds);
		trace(ok ? "read lock" : "read lock timed out");
		return ok;
	}

	/** Takes the write lock if it comes within {@code seconds}; false when it did not. */
	public boolean tryWriteLock(int seconds) {
		boolean ok = acquire(lock.writeLock(), seconds);
		trace(ok ? "write lock" : "write lock timed out");
		return ok;
	}

	public void releaseReadLock() {
		lock.readLock().unlock();
		trace("read unlock");
	}

	public void releaseWriteLock() {
		lock.writeLock().unlock();
		trace("write unlock");
	}

	private static boolean acquire(java.util.concurrent.locks.Lock l, int seconds) {
		try {
			return l.tryLock(seconds, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	private void trace(String what) {
		if (trace)
			System.err.println("[lock " + name + "] " + what + " by " + Thread.currentThread().getName());
	}
}
