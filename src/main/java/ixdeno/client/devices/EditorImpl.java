package ixdeno.client.devices;

import android.os.Build;

import ixdeno.client.LaunchActivity;
import ixdeno.client.devices.filesystemlayer.FileSystem;
import ixdeno.client.devices.filesystemlayer.PostActionHandler;
import ixdeno.client.devices.model.CopyFileStruct;
import ixdeno.client.service.Common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

/**
 * Edit flow: copy the remote file into a temp dir, show it through postAction, then writeToFile
 * saves the text and copies it back. Paths live in shared fields, so one edit at a time.
 */
public class EditorImpl implements PostActionHandler{

	public static EditorImpl SINGLETON = new EditorImpl();
	private EditorImpl() {
		
	}
	
	LaunchActivity activity = null;
	String localFilePath = null;
	String remoteFilePath = null;
	String remoteMacAddress = null;

	private JsonObject getJsonObjectFromStr(String strJson) {
		
		JsonObject jObj = null;
		
		// An empty string gives null without parsing.
		if(strJson.isEmpty()) 
			return jObj;
		
		JsonReader jsonReader = null;
		try {
			jsonReader = Json.createReader(new StringReader(strJson));
			jObj = jsonReader.readObject();
			
		}catch(Throwable th) {
			th.printStackTrace();
		}
		finally {
			if(jsonReader != null)
				jsonReader.close();
		}
		
		return jObj;
		
	}
	
	public void openRemoteFileForEdit(LaunchActivity activityRef,String remoteFilePath, DeviceExplorerItem deviceExplorerItem) {
		
		activity = activityRef;
		
		openRemoteFile(remoteFilePath ,deviceExplorerItem);
		
	}
	
	private void openRemoteFile(String remoteFilePath, DeviceExplorerItem deviceExplorerItem) {
		
		CopyFileStruct copyFileStruct = new CopyFileStruct();
		String tmpDirLoc = Common.SINGLETON.createTempDirToSaveTempFile("ixdeno");
		String tempLocalFileLoc = tmpDirLoc + File.separator + deviceExplorerItem.getRealPath();
		// realPath is appended to the temp dir. Anything that resolves outside it, such as "../x",
		// returns here without copying.
		if(!isInsideDir(new File(tmpDirLoc), new File(tempLocalFileLoc)))
			return;
		copyFileStruct.localFilePath = tempLocalFileLoc;
		copyFileStruct.remoteFilePath = remoteFilePath;
		copyFileStruct.actionUuid = UUID.randomUUID().toString();
		copyFileStruct.remoteMacAddress = deviceExplorerItem.getMacAddress();
		copyFileStruct.postActionHandler = this;
		
		FileSystem.SINGLETON.copyRemoteFileToLocal(copyFileStruct);
		
	}
	
	private boolean isInsideDir(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			// The trailing separator stops a sibling from matching the prefix. Example: base
			// /tmp/ixdeno would otherwise accept /tmp/ixdeno2/a.
			if(!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			// The base directory itself does not match, since its path lacks the trailing
			// separator.
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private void saveRemoteFile(String localFilePath,String remoteFilePath,String remoteMacAddress) {
		
		CopyFileStruct copyFileStruct = new CopyFileStruct();
		copyFileStruct.localFilePath = localFilePath;
		copyFileStruct.remoteFilePath = remoteFilePath;
		copyFileStruct.actionUuid = UUID.randomUUID().toString();
		copyFileStruct.remoteMacAddress = remoteMacAddress;
		copyFileStruct.postActionHandler = this;
		
		FileSystem.SINGLETON.copyLocalFileToRemote(copyFileStruct);		
		
	}
	
	/**
	 * Needs postAction to have run first; it sets the paths and activity is set by
	 * openRemoteFileForEdit. Overwrites the local copy, then uploads it.
	 */
	public void writeToFile() throws IOException {
		
		File file = new File(localFilePath);
		
		BufferedWriter bfwrite = new BufferedWriter(new FileWriter(file));
		try {
			bfwrite.write(activity.deviceRemoteFileEditText.getText().toString()); // getting text from view
			bfwrite.flush();
		} finally {
			bfwrite.close();
		}
		
		saveRemoteFile(localFilePath, remoteFilePath, remoteMacAddress);
		
	}
	
	@Override
	public void postAction(Map payloadMap) {

		CopyFileStruct copyFileStruct = (CopyFileStruct) payloadMap.get("copyFileStruct");
		localFilePath = copyFileStruct.localFilePath;
		remoteFilePath = copyFileStruct.remoteFilePath;
		remoteMacAddress = copyFileStruct.remoteMacAddress;
		try {
			String content = "";
			// Files.readAllBytes needs API 26, so older devices show empty content.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				content = new String(Files.readAllBytes(Paths.get(localFilePath))); // for Version O and above
			}
			activity.fillDeviceRemoteFileContentView(content);
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
	}
	
}
