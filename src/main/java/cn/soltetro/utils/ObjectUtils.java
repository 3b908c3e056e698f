/*
 * Pairs wait and notify on a shared lock object and swallows interrupts. It also saves and loads
 * one object to a file with Java serialisation, and a failure gives null or false.
 */
package cn.soltetro.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Waits and notifies on a lock object, and stores one object in a file by Java serialisation.
 */
public class ObjectUtils {

	public static void NotifyAll(Object lock) {
		if (lock == null) {
			return;
		}
		synchronized (lock) {
			// notifyAll must be called while holding the monitor, or it throws
			// IllegalMonitorStateException.
			lock.notifyAll();
		}
	}

	/**
	 * Returns on a notify, or when the waiting thread is interrupted: the Stop methods interrupt
	 * threads to break this wait.
	 */
	public static void Wait(Object lock) {
		WaitForTime(lock, 0);
	}

	/**
	 * Returns on a notify, after ms milliseconds (0 waits without a limit) or on an interrupt.
	 * Without a lock, it only sleeps for ms.
	 */
	public static void WaitForTime(Object lock, long ms) {
		try {
			if (lock == null) {
				// With a null lock and ms of 0, the call returns almost at once.
				Thread.sleep(ms);
				return;
			}
			synchronized (lock) {
				// wait can also wake without a notify, so a caller that needs a condition must
				// check it again.
				lock.wait(ms);
			}
		} catch (InterruptedException e) {
			// The interrupt is consumed here: catching InterruptedException clears the thread's
			// interrupt flag, so a later isInterrupted() check will not see it.
			LogUtils.DebugLog("ObjectUtils wait interrupted");
		}
	}

	/**
	 * Returns null when the file is missing or can't be read.
	 */
	public static Object loadObjectData(String path) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			return in.readObject();
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean saveObjectData(Object obj, String path) {
		// The false flag truncates the file, so each save replaces the previous object.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path, false))) {
			out.writeObject(obj);
			return true;
		} catch (Exception e) {
			LogUtils.PST(e);
			return false;
		}
	}
}
