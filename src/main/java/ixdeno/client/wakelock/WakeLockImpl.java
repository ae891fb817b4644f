/*
 * A process-wide singleton forwards wake lock requests to at most one registered listener and
 * drops them while none is set.
 */
package ixdeno.client.wakelock;

public class WakeLockImpl {

    private WakeLockListener wakeLockListener;
    public static WakeLockImpl SINGLETON = new WakeLockImpl();

    private WakeLockImpl() {

    }

    public void setWakeLock(boolean acquire, String name) {
        if (wakeLockListener != null) {
            wakeLockListener.setWakeLock(acquire, name);
        }
    }

    /**
     * Replaces any listener registered before.
     */
    public void addWakeLockListener(WakeLockListener wakeLockListener) {
        this.wakeLockListener = wakeLockListener;
    }

    public void removeWakeLockListener() {
        wakeLockListener = null;
    }

}
