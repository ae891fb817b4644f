/*
 * Holds one copy request: both file paths, the peer's MAC, an action id and a completion handler.
 */
package ixdeno.client.devices.model;

import ixdeno.client.devices.filesystemlayer.PostActionHandler;

public class CopyFileStruct {
    public  String localFilePath;
    public  String remoteFilePath;
    public  String remoteMacAddress;
    public  String actionUuid;
    public PostActionHandler postActionHandler;
}
