/*
 * Builds the replies for remote requests that browse this device's shared folders. Shared roots
 * come from Common's file-system list as nickname|realPath strings. getFileSystemOfDevice lists
 * those roots. getChildFileSystem lists the visible entries of one folder, but only when
 * isInsideSharedFolder places that folder under a root. ResponseSendUtil wraps both results
 * together with the requester's node id.
 */
package ixdeno.client.beam.server;

import ixdeno.client.beam.model.CFile;
import ixdeno.client.beam.model.Folder;
import ixdeno.client.service.Common;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.Util;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class FileSystemHandler {

    public static FileSystemHandler SINGLETON = new FileSystemHandler();

    private FileSystemHandler() {
    }

    public JsonObject getFileSystemOfDevice(String fileSystemRequestFromNodeUUID) {
        JsonArrayBuilder stringForFileSystem = getString_ForFileSystem(Common.SINGLETON.getFileSystem());
        //response
        return ResponseSendUtil.getStringFor_ResponseForGetFileSystem(fileSystemRequestFromNodeUUID, stringForFileSystem);
    }

    /**
     * Needs filePath as a JSON string, and childNodeUUID, isFile and isSecure present under any
     * JSON type, because get followed by toString fails on a missing key. The toString form of
     * childNodeUUID keeps its quotes, which are removed before use.
     */
    public JsonObject getChildFileSystem(JsonObject jsonObject) {
        String filePath = jsonObject.getString("filePath");
        String childNodeUUID = jsonObject.get("childNodeUUID").toString();
        String isFileString = jsonObject.get("isFile").toString();
        String isSecureString = jsonObject.get("isSecure").toString();

        Boolean.parseBoolean(isFileString);
        Boolean.parseBoolean(isSecureString);
        filePath = filePath.trim();
        childNodeUUID = childNodeUUID.replaceAll("\"", "");

        String stringFor_childNode = getStringFor_childNode(getChildNode_ForSelectedPath(filePath));
        //response
        return ResponseSendUtil.getStringFor_ResponseForGetChildFileSystem(childNodeUUID, stringFor_childNode);
    }

    /**
     * Each entry must contain a '|'. The part before it becomes uncPath and the part after it
     * realPath, so Docs|/sdcard/Docs gives uncPath Docs and realPath /sdcard/Docs. isFile is
     * checked on disk at call time, and isSecure is always reported false.
     */
    private static JsonArrayBuilder getString_ForFileSystem(ArrayList stringArray) {
        JsonArrayBuilder childJsonArray = Json.createArrayBuilder();
        for (int i = 0, size = stringArray.size(); i < size; i++) {
            JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();

            //[nick_name|real_path]
            String eachFileString = (String) stringArray.get(i);
            String uncPath = eachFileString.split("\\|")[0]; //url|realPath
            String realPath = eachFileString.split("\\|")[1]; //url|realPath
            boolean isFile = new File(realPath).isFile();

            jsonObjectBuilder.add("uncPath", uncPath);
            jsonObjectBuilder.add("realPath", realPath);
            jsonObjectBuilder.add("isSecure", false);
            jsonObjectBuilder.add("isFile", isFile);
            childJsonArray.add(jsonObjectBuilder);
        }
        return childJsonArray;
    }

    /**
     * Returns an empty list for a path outside every shared root. It also returns an empty list
     * when listFiles gives null, as it does for a non-directory or an unreadable one.
     */
    private ArrayList getChildNode_ForSelectedPath(String path) {
        ArrayList displayNode = new ArrayList();

        if (!isInsideSharedFolder(path)) {
            return displayNode;
        }

        File[] listFiles = new File(path).listFiles();
        if (listFiles == null) {
            return displayNode;
        }

        for (File file : listFiles) {
            // Skips hidden entries, names starting with a dot, and names containing '[' or ']'.
            // Directories become Folder with isFile false and other entries CFile with isFile
            // true, each tagged with this device's MAC.
            if (!file.isHidden() && !file.getName().startsWith(".") && !(file.getName().contains("[") || file.getName().contains("]"))) {
                if (file.isDirectory()) {
                    displayNode.add(new Folder(file.getName(), false, false, Global.MAC_ADDRESS));
                } else {
                    displayNode.add(new CFile(file.getName(), true, false, Global.MAC_ADDRESS));
                }

            }
        }
        return displayNode;
    }

    /**
     * Resolves the path and each root to canonical form, so '..' segments and symbolic links are
     * resolved before the prefix test. A root matches itself or anything below it. The separator
     * suffix stops /sdcard/Docs2 from counting as inside /sdcard/Docs. Root entries without a '|'
     * are skipped, and an IOException while resolving yields false.
     */
    public static boolean isInsideSharedFolder(String path) {
        try {
            String canonicalPath = new File(path).getCanonicalPath();
            ArrayList roots = Common.SINGLETON.getFileSystem();
            if (roots == null) {
                return false;
            }
            for (Object entry : roots) {
                String[] parts = String.valueOf(entry).split("\\|");
                if (parts.length < 2) {
                    continue;
                }
                String rootPath = new File(parts[1]).getCanonicalPath();
                String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
                if (canonicalPath.equals(rootPath) || canonicalPath.startsWith(rootPrefix)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Gson serializes the entries' fields, so each element carries name, isFile, isSecure and
     * macAddress, including those inherited by Folder.
     */
    private static String getStringFor_childNode(ArrayList<CFile> childNode) {
        String jsonVal = new Gson().toJson(childNode);
        return jsonVal;
    }

    /**
     * Asks Util whether the name already exists in the target directory, and wraps that result
     * together with the same directory and name.
     */
    public String handle_isFileFolderExist_ForAndroid(String targetDirPathString, String copyFileFolderName) {
        return ResponseSendUtil.sendStringFor_IfFileOrFolderExists(targetDirPathString, copyFileFolderName, Util.checkIfFileOrFolderExists(targetDirPathString, copyFileFolderName));
    }
}
