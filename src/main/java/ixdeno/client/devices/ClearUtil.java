/*
 * Static helper exposing resetSelectedPaths, whose body performs no work.
 */
package ixdeno.client.devices;

public class ClearUtil {

    public static void resetSelectedPaths() {
	}
	
}
