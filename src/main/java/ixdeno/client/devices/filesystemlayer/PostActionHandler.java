/*
 * Callback that receives a key-value result map when an action finishes.
 */
package ixdeno.client.devices.filesystemlayer;

import java.util.Map;

public interface PostActionHandler {
	public void postAction(Map<String, Object> map);
}
