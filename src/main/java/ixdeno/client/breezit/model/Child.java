package ixdeno.client.breezit.model;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * One selectable entry of a share-files tab (photo, song, video, document or app).
 * fileSize is the human-readable size text shown in the row.
 */
public class Child {

    private String name;
    private String path;
    private String fileSize;
    private long lastModified;
    private long firstCreated;
    private Uri albumArtURI;
    private Drawable apkIcon;
    private boolean checked;

    public Child() {}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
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

    public Uri getAlbumArtURI() {
        return albumArtURI;
    }

    public void setAlbumArtURI(Uri albumArtURI) {
        this.albumArtURI = albumArtURI;
    }

    public Drawable getApkIcon() {
        return apkIcon;
    }

    public void setApkIcon(Drawable apkIcon) {
        this.apkIcon = apkIcon;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
