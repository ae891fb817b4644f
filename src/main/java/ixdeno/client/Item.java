/*
 * Holds one browsable entry: display name, a size or item count with its text form, timestamps,
 * path, type tag, check state, and an optional icon and album-art URI. Instances are plain mutable
 * holders filled through the constructor or setters, and compareTo orders them by name with case
 * ignored.
 */
package ixdeno.client;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public class Item implements Comparable<Item> {
	
	private String name;
	/**
	 * The seven-argument constructor stores its fileSize argument here.
	 */
	private long noOfItemsOrFileSize;
	private String noOfItemsOrFileSizeStr;
	private long lastModified;
	/**
	 * Neither constructor sets this, so it stays 0 until setFirstCreated is called.
	 */
	private long firstCreated;
	private String path;
	private String imageType;
	private String fileSizeHumanReadable;
	private boolean isChecked;
	private Drawable apkIcon;
	private Uri albumArtURI;
	
	/**
	 * Leaves every field at its default: null references, 0 and false.
	 */
	public Item() {}
	
	public Item(String name, long fileSize, String fileSizeStr, long lastModified, String path, String imageType, boolean isChecked) {
		
		this.name = name;
		this.noOfItemsOrFileSize = fileSize;
		this.noOfItemsOrFileSizeStr = fileSizeStr;
		this.lastModified = lastModified;
		this.path = path;
		this.imageType = imageType;
		this.isChecked = isChecked;
	}
	
	//<editor-fold defaultstate="collapsed" desc="getters and setters">
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getNoOfItemsOrFileSize() {
		return noOfItemsOrFileSize;
	}
	public void setNoOfItemsOrFileSize(long fileSize) {
		this.noOfItemsOrFileSize = fileSize;
	}
	public String getNoOfItemsOrFileSizeStr() {
		return noOfItemsOrFileSizeStr;
	}
	public void setNoOfItemsOrFileSizeStr(String fileSizeStr){
		this.noOfItemsOrFileSizeStr = fileSizeStr;
	}
	public long getLastModified() {
		return lastModified;
	}
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	public long getFirstCreated() {
		return firstCreated;
	}
	public void setFirstCreated(long firstCreated) {
		this.firstCreated = firstCreated;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getImageType() {
		return imageType;
	}
	public void setImageType(String imageType){
		this.imageType = imageType;
	}
	public String getFileSizeHumanReadable() {
		return this.fileSizeHumanReadable;
	}
	public void setFileSizeHumanReadable(String fileSizeHumanReadable){
		this.fileSizeHumanReadable = fileSizeHumanReadable;
	}
	public boolean isChecked() {
		return isChecked;
	}
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	public Drawable getApkIcon(){
		return this.apkIcon;
	}
	
	public void setApkIcon(Drawable icon){
		this.apkIcon = icon;
	}

	//</editor-fold>

	/**
	 * Album Art URI
	 * @return Uri
	 */
	public Uri getAlbumArtURI(){
		return this.albumArtURI;
	}

	public void setAlbumArtURI(Uri _artUri){
		this.albumArtURI = _artUri;
	}

	/**
	 * Compares lower-cased names, so apple sorts before Banana. A null name on this item throws
	 * IllegalArgumentException, and a null name on the other item throws NullPointerException from
	 * toLowerCase.
	 */
	@Override
	public int compareTo(Item another) {
		if(this.name != null)
			return this.name.toLowerCase().compareTo(another.getName().toLowerCase()); 
		else 
			throw new IllegalArgumentException();
	}
}
