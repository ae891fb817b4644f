/*
 * Receives each wake lock acquire or release request with its name.
 */
package ixdeno.client.wakelock;

public interface WakeLockListener {
    void setWakeLock(boolean acquire, String name);
}
