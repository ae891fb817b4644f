package ixdeno.client.preview;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * File type lookups by extension: the icon drawable shown for a file, and its MIME type.
 * The MIME type comes from the platform's MimeTypeMap, else from the small table below (which
 * also covers hosts where MimeTypeMap knows nothing).
 */
public class MimeTypes {

    private static final Map<String, String> ICONS = new HashMap<String, String>();
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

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

        mime("image/jpeg", "jpg", "jpeg");
        mime("image/png", "png");
        mime("image/gif", "gif");
        mime("image/bmp", "bmp");
        mime("image/webp", "webp");
        mime("image/heic", "heic");
        mime("image/heif", "heif");
        mime("image/svg+xml", "svg");
        mime("image/x-icon", "ico");
        mime("image/tiff", "tif", "tiff");
        mime("video/mp4", "mp4", "m4v");
        mime("video/3gpp", "3gp", "3gpp");
        mime("video/x-matroska", "mkv");
        mime("video/x-msvideo", "avi");
        mime("video/quicktime", "mov");
        mime("video/x-ms-wmv", "wmv");
        mime("video/x-flv", "flv");
        mime("video/webm", "webm");
        mime("video/mpeg", "mpg", "mpeg");
        mime("video/mp2t", "ts");
        mime("audio/mpeg", "mp3");
        mime("audio/x-wav", "wav");
        mime("audio/ogg", "ogg", "oga", "opus");
        mime("audio/mp4", "m4a");
        mime("audio/aac", "aac");
        mime("audio/flac", "flac");
        mime("audio/x-ms-wma", "wma");
        mime("audio/amr", "amr");
        mime("audio/midi", "mid", "midi");
        mime("application/msword", "doc");
        mime("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        mime("application/vnd.ms-excel", "xls");
        mime("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        mime("application/vnd.ms-powerpoint", "ppt");
        mime("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
        mime("application/vnd.oasis.opendocument.text", "odt");
        mime("application/vnd.oasis.opendocument.spreadsheet", "ods");
        mime("application/vnd.oasis.opendocument.presentation", "odp");
        mime("application/rtf", "rtf");
        mime("text/csv", "csv");
        mime("application/pdf", "pdf");
        mime("text/plain", "txt", "log", "md", "ini", "conf", "properties", "java", "c", "cpp", "h", "py", "sh");
        mime("text/xml", "xml");
        mime("application/json", "json");
        mime("text/html", "html", "htm");
        mime("text/javascript", "js");
        mime("text/css", "css");
        mime("application/zip", "zip");
        mime("application/x-rar-compressed", "rar");
        mime("application/x-7z-compressed", "7z");
        mime("application/x-tar", "tar");
        mime("application/gzip", "gz", "tgz");
        mime("application/x-bzip2", "bz2");
        mime("application/x-xz", "xz");
        mime("application/java-archive", "jar");
        mime("application/vnd.android.package-archive", "apk");
        mime("text/x-vcard", "vcf");
    }

    private static void icon(String drawableName, String... extensions) {
        for (String ext : extensions) ICONS.put(ext, drawableName);
    }

    private static void mime(String mimeType, String... extensions) {
        for (String ext : extensions) MIME_TYPES.put(ext, mimeType);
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
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mimeType == null) mimeType = MIME_TYPES.get(ext);
        return mimeType;
    }
}
