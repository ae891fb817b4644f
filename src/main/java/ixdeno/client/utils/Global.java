package ixdeno.client.utils;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutorService;

import ixdeno.client.contacts.ContactsItem;
import ixdeno.client.history.HistoryItems;
import ixdeno.client.service.Common;

/**
 * App-wide state and settings, shared by every screen, service and worker thread. Static only.
 * Flags that one thread polls while another sets them are volatile.
 */
public class Global {

    // ---- App ----
    public static final String APP_PACKAGE = "ixdeno.client";
    public static boolean DEBUG_MODE = false;
    public static boolean UPLOAD_LOGS_TO_SERVER = false;
    public static boolean LOG_DEVICE_DETAILS_ON_SERVER = false;
    public static String shareIxdenoText = "Share files between all your devices with Ixdeno: "
            + "https://play.google.com/store/apps/details?id=" + APP_PACKAGE;

    // ---- Threads ----
    // The shared pool hosts endless loops (servers, pollers) next to short tasks, so it is large.
    public static int nThreads = 20;
    // Null until the first screen that needs it creates newFixedThreadPool(nThreads).
    public static ExecutorService executor = null;

    // ---- Start-up flags ----
    public static boolean CLEAR_MESSAGES_INITIATED = false;
    public static boolean FREE_PORTS_INITIALIZED = false;
    public static boolean MSG_HANDLER_INITIATED = false;
    public static boolean INDEX_FS_INITIALIZED = false;
    public static boolean FCM_REG_TOKEN_SENT_TO_SERVER = false;
    public static volatile boolean EXPLORER_FRAGMENT_INITIATED = false;
    public static volatile boolean MYDEVICES_FRAGMENT_INITIATED = false;
    public static volatile boolean TRANSFER_FRAGMENT_INITIATED = false;
    public static volatile boolean SHAREFILES_FILES_FRAGMENT_INITIATED = false;
    public static volatile boolean SHAREFILES_PHOTOS_FRAGMENT_INITIATED = false;
    public static volatile boolean SHAREFILES_MUSIC_FRAGMENT_INITIATED = false;
    public static volatile boolean SHAREFILES_VIDEOS_FRAGMENT_INITIATED = false;
    public static volatile boolean SHAREFILES_DOCUMENTS_FRAGMENT_INITIATED = false;
    public static volatile boolean SHAREFILES_APPS_FRAGMENT_INITIATED = false;

    // ---- Device identity (filled by DeviceDetails and the IP lookups) ----
    public static String OS = "Android";
    public static String OSVER = null;
    public static String VERSIONRELEASE = null;
    public static String DEVICE = null;
    public static String MODEL = null;
    public static String PRODUCT = null;
    public static String BRAND = null;
    public static String DISPLAY = null;
    public static String BuildID = null;
    public static String MANUFACTURER = null;
    public static String USER = null;
    public static String HOST = null;
    public static String MAC_ADDRESS = null;
    public static String DEVICEID_OR_SERIAL = null;
    public static String AMAZON_COGNITO_END_USER_IDENTIFIER = null;
    public static String ANDROID_ID = null;
    public static String MY_IP = null;
    public static String MY_PREVIOUS_IP = null;
    // The address the interface lookup falls back to when no network address is found.
    public static String defaultIPAddress = "127.0.0.1";
    public static final int MY_DEVICE_SECURE_CODE_LEN = 4;
    public static String MY_DEVICE_SECURE_CODE = null;

    // ---- User and shared preferences ----
    public static String MY_USERID = null;              // null = logged out
    public static String MY_USERID_FROM_SP = null;
    public static String USERID_VERIFIED_STATUS_FROM_SP = null;
    public static final String MY_SHARED_PREFERENCES = "ixdeno_preferences";
    public static final String SP_USERID_KEY = "userid";
    public static final String SP_VERIFIED_STATUS_KEY = "verified_status";
    public static final String SP_STAY_SIGNED_IN_KEY = "stay_signed_in";
    public static int USER_COUNTRY_CODE = 0;            // <= 0: not known yet

    // ---- Tabs, sort and filter ----
    public static final int TAB_SELECTED_EXPLORER = 0;
    public static final int TAB_SELECTED_DEVICES = 1;
    public static final int TAB_SELECTED_SHAREFILES_FILES = 0;
    public static int TAB_SELECTED_POSITION = 0;
    public static int SELECTED_SORT = -1;               // -1 = by name
    public static int SELECTED_FILTER = -1;             // -1 = no size filter
    public static final int VIEW_TYPE_EXPLORER = 1;
    public static final int VIEW_TYPE_SEARCH = 2;

    // ---- Local explorer ----
    // COPY, COPY_FROM_DEVICE, COPY_FROM_SEARCH_VIEW, MOVE, RENAME, DELETE or null
    public static String EXPLORER_ACTION = null;
    public static String copiedPath = null;
    public static ArrayList<String> selectedPathsForExplorerActionsAL = new ArrayList<String>();
    public static ArrayList<Integer> copiedDuplicateBucketPathsAL = new ArrayList<Integer>();
    public static final int INTERNAL_STORAGE = 1;
    public static final int SDCARD_STORAGE = 2;
    public static volatile int SDCARD_ACCESS_STATE = 0; // 0 waiting, 1 granted, 2 cancelled
    public static volatile boolean TRANSFER_IN_PROGRESS = false;
    public static File INTERNAL_STORAGE_PATH = null;
    public static File SDCARD_PATH = null;
    public static File GALLERY_PATH = null;
    public static File DOWNLOADS_PATH = null;
    public static File DCIM_PATH = null;
    public static File WHATSAPP_PATH = null;
    public static final String AT_SENDER = "sender";

    // ---- Search index ----
    // Everything lives below the app's one temp folder (Common.USER_TEMP_DIR_FOR_FILE).
    private static final String APP_BASE_DIR = Common.SINGLETON.USER_TEMP_DIR_FOR_FILE;
    // Folder holding all index data; deleted as a whole when the index is rebuilt.
    public static String PATH_FOR_ALL_INDEXES_FILE = APP_BASE_DIR + File.separator + "fsindex";
    // Folders whose numbered files ("<folder>/<n>") belong to the n-th index process.
    public static String BASE_PATH_FOR_INDEXES = PATH_FOR_ALL_INDEXES_FILE + File.separator + "indexes";
    public static String BASE_PATH_FOR_FILELIST_FILES = PATH_FOR_ALL_INDEXES_FILE + File.separator + "filelists";
    public static String BASE_KEYWORDS_META_INDEX_FILE_PATH = PATH_FOR_ALL_INDEXES_FILE + File.separator + "keywordsmetaindex";
    // Marker file: present once a full traversal has been written.
    public static String TRAVERSING_DONE_FILE_PATH = PATH_FOR_ALL_INDEXES_FILE + File.separator + "traversing_done";
    // File names are split into keywords at every run of characters that are not letters or digits.
    public static final String SPLIT_PATTERN = "[^\\p{L}\\p{N}]+";
    public static long INITIAL_DELAY_FOR_UPDATE_FILE_SYSTEM_INDEX = 5 * 60;   // seconds
    public static volatile boolean SEARCH_IN_PROGRESS = false;
    public static ArrayList<File> SEARCH_RESULTS = new ArrayList<File>();

    // ---- My devices ----
    // Positions in a MyDevices.myDevicesMap entry. The default entry holds the first three, a
    // complete entry all six.
    public static final int DEVICE_NAME_INDEX = 0;
    public static final int IP_INDEX = 1;
    public static final int OS_INDEX = 2;
    public static final int CONNECTION_TYPE_INDEX = 3;
    public static final int BEAM_METASERVER_PORT_INDEX = 4;
    public static final int HTTPD_COMMUNICATION_PORT_INDEX = 5;
    public static final int userMapWithIPPortConnType_SIZE = 6;
    public static String REMOTE_MAC_ADDRESS = null;
    public static String REMOTE_DEVICE_NAME = null;
    public static ArrayList<String> selectedDevicesAL = new ArrayList<String>();
    public static Stack<String> deviceNavigationStack = new Stack<String>();

    // ---- Message queue, sockets and the remote service (milliseconds) ----
    public static long TIME_GAP_FOR_DOWNLOAD_HIGHPRIORITY_MSG = 2 * 1000;
    public static long TIME_GAP_FOR_DOWNLOAD_LOWPRIORITY_MSG = 10 * 1000;
    public static int SOCKET_TIMEOUT_CONNECTION_ESTABLISHER = 5 * 1000;
    public static int SOCKET_TIMEOUT_HANDSHAKE = 10 * 1000;
    public static final int SERVICE_REQUEST_CODE = 1001;
    public static long SERVICE_TRIGGER_AT = 5 * 1000;
    public static long SERVICE_CHECK_INTERVAL = 60 * 1000;

    // ---- Intranet transfers ----
    // Data up to this size goes in one part over one connection; larger data is split into parts
    // of this size, which is also the receiver's write chunk.
    public static int INTRANET_DIRECT_TRANSFER_FILE_SIZE = 10 * 1024 * 1024;
    public static int INTRANET_TRANSFER_NO_OF_SERVERS = 4;
    public static int INTRANET_TRANSFER_NO_OF_CLIENTS = 6;
    public static long BUFFER_SIZE_FOR_5MB = 5L * 1024 * 1024;
    public static long BUFFER_SIZE_FOR_10MB = 10L * 1024 * 1024;
    // Data above this size is received in 10 MB buffer sets, smaller data in 5 MB ones.
    public static long CUT_OFF_FILE_SIZE_FOR_5MB_BUFFER_SIZE = 100L * 1024 * 1024;
    public static volatile boolean TRANSFER_IN_PROGRESS_TO_REMOTE = false;
    public static volatile boolean LOW_MEMORY_AT_TARGET_DEVICE = false;
    // Bytes already served per transfer uuid; read and written by several server threads.
    public static Map<String, Long> uuidMapWithPercentageUpload = Collections.synchronizedMap(new HashMap<String, Long>());

    // ---- Transfer type ----
    public static final int ONLINE = 1;
    public static final int WIFI_DIRECT = 2;
    public static int TRANSFER_TYPE = ONLINE;

    // ---- Share files (hotspot) ----
    public static final String BREEZIT_NETWORK_PREFIX = "Breezit-";
    public static String currentNetwork = null;
    public static String currentNetworkPwd = null;
    public static String CONNECTED_TO_HOTSPOT_SSID = null;
    public static InetAddress HOTSPOT_IP = null;
    public static int HOTSPOT_STATUS = 0;
    public static Object hotspotDetails = null;
    public static volatile boolean TRANSFER_IN_PROGRESS_BREEZIT = false;
    public static int SELECTED_ITEM_CNT = 0;
    // Selected path -> name to send it under.
    public static Map<String, String> selectedPathsToSendShareFilesAL = new HashMap<String, String>();
    // Folder that received files are saved below.
    public static String DOWNLOAD_TO = APP_BASE_DIR + File.separator + "Received";
    public static final String DATE_DISPLAY_FORMAT = "dd MMM yyyy";
    public static final String TRANSFER_HISTORY_DATE_DISPLAY_FORMAT = "dd MMM yyyy, hh:mm a";

    // ---- Send to (links, mail, contacts, history) ----
    public static final int SUCCESS = 1;
    public static final int FAILED = 2;
    public static final int ERROR = 3;
    public static final int INFO = 4;
    public static ArrayList<String> selectedPathsToSendAL = new ArrayList<String>();
    public static ArrayList<String> selectedContactsAL = new ArrayList<String>();
    public static ArrayList<String> selectedHistoryAL = new ArrayList<String>();
    public static List<ContactsItem> deviceContactsList = new ArrayList<ContactsItem>();
    public static int myContactsReadStatus = 0;         // 0 not read, 1 reading, 2 done
    public static ArrayList<HistoryItems> myHistory = new ArrayList<HistoryItems>();
    public static String FROM_EMAIL = "";
    public static String TO_ENTRIES = "";
    public static final String BUCKET_NAME = "ixdeno-transfers";
    public static final String SUFFIX = "/";
    public static final String FIREBASE_URL = "http://links.example/";
    public static final String GET_SHORT_LINK_FROM_FIREBASE_REST = "http://shortlinks.example:8080/v1/shortLinks";
    public static final String FIREBASE_API_KEY = "ixdeno-shortlinks-key";

    // ---- Refer and earn ----
    public static Boolean REFERRAL_ACCESS = null;       // null = not asked yet
    public static final double REFERRAL_POINTS = 1.0;
    public static final int REFERRAL_LEVEL1 = 150;
    public static final int REFERRAL_LEVEL2 = 250;
    public static final int REFERRAL_LEVEL3 = 400;
    public static final int REFERRAL_LEVEL4 = 500;
}
