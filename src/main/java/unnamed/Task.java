package unnamed;

/**
 * A unit of work run on a thread of its own through AdbLocator.startTask; stop() asks it to end
 * and interrupts its thread, so blocking waits such as take() or sleep() return at once.
 */
public abstract class Task implements Runnable {
	private volatile boolean stopped = false;
	private volatile Thread thread;

	@Override
	public final void run() {
		// Recorded before execute so a later stop() can interrupt this thread. A stop before run
		// sets only the flag.
		thread = Thread.currentThread();
		execute();
	}

	public abstract void execute();

	public final void stop() {
		stopped = true;
		Thread running = thread;
		if (running != null) {
			running.interrupt();
		}
	}

	public final boolean isStopped() {
		return stopped;
	}
}
