package util;

/**
 * A boolean guarded by this object's monitor. Threads can block until it reaches a wanted value,
 * and every change wakes all waiters.
 */
public final class BooleanLatch {

	private boolean value;
	
	public BooleanLatch(boolean value) {
		this.value = value;
	}
	public final synchronized void setValue(boolean value) {

		// Only a real change wakes waiters, so setting the value it already holds sends no signal.
		if (value != this.value) {
			this.value = value;
			notifyAll(); // signal change
		}
	}

	public final synchronized boolean getValue() {
		return value;
	}

	public final synchronized boolean isFalse() {
		if (value == false)
			return true;
		else
			return false;
	}
	/**
	 * waitFor this flag to turn to true
	 * 
	 * @param iTimeout  allows you to pick a timeout for the wait
	 *
	 * @throws InterruptedException
	 */
	public final synchronized boolean waitUntilTrue(long iTimeout) throws InterruptedException {
		return waitFor(true, iTimeout);
	}
	
	/**
	 * waitFor this flag to turn to False
	 * @param iTimeout  allows you to pick a timeout for the wait
	 *
	 * @throws InterruptedException
	 */
	public final synchronized boolean waitUntilFalse(long iTimeout) throws InterruptedException {
		return waitFor(false, iTimeout);
	}
	
	/**
	 * waitFor this flag to turn to the target value
	 * 
	 * @param iTimeout  allows you to pick a timeout for the wait (value of 0 causes no timeout)
	 *
	 * @return true if we waited for the Boolean value we expected, false if we timed out instead.
	 * @throws InterruptedException
	 */
	private synchronized boolean waitFor(boolean targetBoolean, long iTimeout) throws InterruptedException {
		if (iTimeout == 0) {
			// The loop re-checks after every wake, so a spurious wakeup or a change that was
			// undone keeps the thread waiting.
			while (value != targetBoolean)
				wait();
		}
		else {
			// A negative timeout skips the wait entirely and just reports the current value.
			long targetTime = System.currentTimeMillis() + iTimeout;
			while (value != targetBoolean && iTimeout > 0) {
				wait(iTimeout);
				// The time left is recomputed after each wake, so spurious wakeups never stretch
				// the total wait past the deadline.
				iTimeout = targetTime - System.currentTimeMillis();
			}
		}
		// Checked once more after a timeout, so a change that lands right at the deadline still
		// counts.
		if (value == targetBoolean)
			return true;
		else
			return false;
	}
}
