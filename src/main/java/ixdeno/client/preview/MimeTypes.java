package ixdeno.client.preview;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * File type lookups by extension: the icon drawable shown for a file, and its MIME type from the
 * platform's MimeTypeMap.
 */
public class MimeTypes {

    private static final Map<String, String> ICONS = new HashMap<String, String>();

    static {
        icon("type_image", "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "svg", "ico", "tif", "tiff");
        icon("type_video", "mp4", "3gp", "3gpp", "mkv", "avi", "mov", "wmv", "flv", "webm", "m4v", "mpg", "mpeg", "ts");
        icon("type_music", "mp3", "wav", "ogg", "oga", "m4a", "aac", "flac", "wma", "amr", "mid", "midi", "opus");
        icon("type_documents", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf", "csv");
        icon("type_pdf", "pdf");
        icon("type_text", "txt", "log", "xml", "json", "html", "htm", "md", "ini", "conf", "properties",
                "java", "c", "cpp", "h", "js", "css", "py", "sh");
        icon("type_archive", "zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "xz", "jar");
        icon("type_apps", "apk");
        icon("type_contact", "vcf");
    }

    private static void icon(String drawableName, String... extensions) {
        for (String ext : extensions) ICONS.put(ext, drawableName);
    }

    private MimeTypes() {}

    /**
     * Drawable name for a lower-case extension without the dot ("jpg" -> "type_image"), or null
     * when the extension has no icon of its own.
     */
    public static String getIconForExt(String lowerExt) {
        if (lowerExt == null) return null;
        return ICONS.get(lowerExt);
    }

    /** MIME type of the file by its name's extension, or null when unknown. */
    public static String getMimeType(File file) {
        return lookupMimeType(file.getName());
    }

    /**
     * MIME type of a file name or path by its extension. Never null: an unknown type is
     * "application/octet-stream".
     */
    public static String getMimeType(String fileNameOrPath) {
        String mimeType = lookupMimeType(new File(fileNameOrPath).getName());
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    private static String lookupMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) return null;
        String ext = fileName.substring(dot + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }
}
