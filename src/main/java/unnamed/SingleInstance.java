package unnamed;

import java.io.File;
import java.io.IOException;

public final class SingleInstance {
	private final static String lockPath =
			System.getProperty("java.io.tmpdir") +
			File.separator + "revtet.lock";
	
	private final static File lockFile = new File(lockPath);

	private static boolean locked;
	
	/**
	 * Lock is a plain file in the temp dir: existing file means another holder.
	 */
	private static boolean tryAcquireLock() throws IOException {
		// When debugging we ignore the lock
		// 	We treat this case as if we got the lock but don't set the internal flag
		//	so that we don't have to worry about releasing it.
		if (AdbLocator.isDebugEnabled()) {
			try { lockFile.delete(); } catch (Exception e) { }
			return true;
		}

		if (locked) {
			// We already have it
			return true;
		}
		else if (lockFile.exists()) {
			// We don't hold the lock but the file exists: remove it and report failure
			try { lockFile.delete(); } catch (Exception e) { }
			return false;
		}
		else {
			// We don't have the lock and it doesn't exist so we acquire it, unless another
			// instance created it since the check
			if (!lockFile.createNewFile()) {
				return false;
			}

			// Release lock on exit
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					try { lockFile.delete(); }
					catch (Exception e) { }
				}
			});

			lockFile.deleteOnExit();
			locked = true;
			return true;
		}
	}
	
	// Returns true if an instance is already running, false otherwise.
	public static boolean isAnotherInstanceRunning() {
		try {			
			// If we can't acquire the lock, another instance is running
			return !tryAcquireLock();
		}
		catch (IOException fnfe) {
			fnfe.printStackTrace();
			return false;
		}
	}

	public static void releaseLock() {
		try { lockFile.delete(); }
		catch (Exception e) { }
	}
}
