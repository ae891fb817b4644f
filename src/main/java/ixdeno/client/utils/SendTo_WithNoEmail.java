/*
 * Uploads the files the user picked to an S3 bucket under a fresh random UUID prefix, then shows
 * the user a link to share. uploadFileToS3AndSendToFriend chooses what to send: a zip built from
 * several paths, or a single file or folder. It then runs up to five rounds of uploadObjectToS3
 * followed by checkIfFileUploadedToS3, because the upload method swallows its own errors. On
 * success it sets an expiry rule for the prefix and gets a pre-signed URL from
 * GeneratePreSignedUrl. generateShortURL_Firebase then tries to shorten that URL through a REST
 * call and falls back to the long one. Status text, progress and button labels reach the screen
 * through the activity stored by the first method, so the helpers depend on that call having run.
 */
package ixdeno.client.utils;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import ixdeno.client.SendToWithNoEmailActivity;
import ixdeno.client.beam.transfer.aws.GeneratePreSignedUrl;
import ixdeno.client.service.Common;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.amazonaws.util.IOUtils;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class SendTo_WithNoEmail {

    /**
     * The link shown to the user at the end. It starts as the long pre-signed URL and is replaced
     * by the short link when one comes back.
     */
    private String preSignedShortUrl = null;
    /**
     * Stored on each upload call. Every status and progress update goes through it, so the private
     * helpers must not run before uploadFileToS3AndSendToFriend has set it.
     */
    private SendToWithNoEmailActivity sendToWithNoEmailActivity;
    /**
     * Read only by the dynamic-link and toast helpers below.
     */
    private Context context;

    public SendTo_WithNoEmail() {}

    /**
     * The path list must not be null. An empty list returns at the null check with no status
     * shown. The same expirydays value sets both the bucket expiry rule and the lifetime of the
     * pre-signed URL. The method blocks on network calls, and Android forbids network work on the
     * main thread, so it has to be called from a worker thread.
     */
    public void uploadFileToS3AndSendToFriend(SendToWithNoEmailActivity sendToWithNoEmailActivity, Context context, String file_path, ArrayList<String> pathlist, int expirydays) {
        this.sendToWithNoEmailActivity = sendToWithNoEmailActivity;
        this.context = context;

        String filePathToUse = null;

        try {
            File fileToUse = null;
            String filenameWithExtensionToUse = null;
            // Several paths are packed into one archive first. A null archive ends the method
            // silently.
            if(pathlist.size() > 1){
                fileToUse = CreateZipForMultipleFileFolders.createZipForMultipleFiles(file_path, pathlist);

                if(fileToUse == null) return;

                filenameWithExtensionToUse = fileToUse.getName();
                // The S3 key name is the returned file's name with ".zip" appended.
                // checkIfFileUploadedToS3 looks for exactly this name.
                filenameWithExtensionToUse += ".zip";

            }else if(pathlist.size() == 1) {
                filePathToUse = pathlist.get(0);

                fileToUse = new File(filePathToUse);

                filenameWithExtensionToUse = fileToUse.getName();

                // A single folder is zipped later by uploadObjectToS3 under getName() + ".zip".
                // Appending the same suffix here keeps the existence check aligned with that key,
                // so a folder "Docs" is checked as "Docs.zip".
                if(fileToUse.isDirectory()) filenameWithExtensionToUse += ".zip";
            }

            if(fileToUse == null) return;

            filePathToUse = fileToUse.getPath();

            // Each send gets its own top-level prefix, so sending the same file twice gives
            // different keys. The value is fixed before the loop so that every retry writes and
            // checks the same key.
            String uuidStr = UUID.randomUUID().toString();

            boolean fileUploaded = false;
            int retries = 0;

            setStatusOnMainThread("Preparing files to be sent...", Global.INFO,"Processing...");
            System.out.println("Preparing files to be sent...");
            AmazonS3Client s3 = new AmazonS3Client(Common.SINGLETON.credentialsProvider);

            // Attempts run with retries 0 through 4, which makes five at most. Success is judged
            // by listing the bucket rather than by the upload call, since uploadObjectToS3 only
            // logs its failures.
            while(!fileUploaded && retries < 5){
                System.out.println(new Date() + "\t Uploading attempt: " + retries + ", uuidStr: " + uuidStr  + " | " + filePathToUse);

                uploadObjectToS3(uuidStr, filePathToUse, filenameWithExtensionToUse);

                fileUploaded = checkIfFileUploadedToS3(s3, uuidStr, filenameWithExtensionToUse);

                retries++;
            }

            if(!fileUploaded){
                //Still not uploaded after trying 5 times...
                String str = "Failed to upload the file '" + filenameWithExtensionToUse + "'";
                setStatusOnMainThread(str, Global.FAILED,"Retry");

                System.out.println(str);
                return;
            }

            // This forces the bar to 100 because the polling loop never reports 100% itself, and
            // the folder path reports no progress at all.
            setProgressBarOnMainThread(100);
            S3LifecycleConfiguration.setExpirationDateInDays_ForSecureSharedObject(uuidStr, expirydays);

            GeneratePreSignedUrl generatePreSignedUrl = new GeneratePreSignedUrl();

            // The URL points at the key uuid/name and lives for expirydays, matching the expiry
            // rule set just above.
            String result = generatePreSignedUrl.generatePreSignedUrl(uuidStr + "/" + filenameWithExtensionToUse, expirydays);
            generateShortURL_Firebase(result, uuidStr, filenameWithExtensionToUse);

        } catch (Throwable e) {

            // Messages that look like network loss say the network is unreachable; any other
            // error says the upload failed. Both get a Retry prompt.
            String msg = e.getMessage() == null ? "" : e.getMessage();
            // The connection phrases are matched case-insensitively, but ENETUNREACH is matched
            // against the original message. For example, "Unable to resolve host ..." counts as a
            // network error, while "enetunreach" in lower case does not.
            if(msg.toLowerCase().contains("failed to connect") || msg.toLowerCase().contains("connect failed") || msg.toLowerCase().contains("unable to resolve host") || msg.contains("ENETUNREACH")){
                setStatusOnMainThread("Network is unreachable \nPlease check your connection and try again", Global.ERROR, "Retry");

            } else {
                setStatusOnMainThread("Failed to upload. Please try again", Global.FAILED, "Retry");
                System.out.println("uploadFileToS3AndSendToFriend: " + e.getMessage());
            }
        }
    }

    /**
     * getShortURLFromFirebaseREST already returns the long URL on any failure. The null check
     * therefore catches only a response whose shortLink value is null, and in that case the long
     * URL is used again.
     */
    private void generateShortURL_Firebase(String url, String uuidStr, String filenameWithExtensionToUse) {
        preSignedShortUrl = url;

        try {
            preSignedShortUrl = getShortURLFromFirebaseREST(url);
        }catch (Exception e) {
            e.printStackTrace();
        }

        if(preSignedShortUrl == null){
            System.out.println(new Date() + "\t Could not create short url for: " + uuidStr + "/" + filenameWithExtensionToUse);
            preSignedShortUrl = url;
        }

        String trimmedUrl = preSignedShortUrl.trim();

        // Showing the link with a Close button is the success end state of the whole flow.
        setStatusOnMainThread(trimmedUrl, Global.INFO,"Close");
        System.out.println(trimmedUrl);
    }

    /**
     * Builds a long dynamic link and POSTs it to the shortening endpoint, then returns the
     * shortLink field of the JSON reply. A missing field, a non-object reply, an HTTP error or any
     * thrown error is printed and the input URL is returned unchanged.
     */
    private String getShortURLFromFirebaseREST(String url) {
        String shortURLResponse = url;

        try {
            // The target URL is percent-encoded once to become the link parameter of the dynamic
            // link.
            String query_params_firebase_link = Global.FIREBASE_URL + "?link=" + URLEncoder.encode(url, "UTF-8");

            String REST_GET_URL = Global.GET_SHORT_LINK_FROM_FIREBASE_REST + "?key=" + URLEncoder.encode(Global.FIREBASE_API_KEY, "UTF-8");
            // The whole dynamic link is encoded again as one parameter, so the earlier escapes are
            // escaped a second time. For example, "%3A" becomes "%253A".
            REST_GET_URL += "&longDynamicLink=" + URLEncoder.encode(query_params_firebase_link, "UTF-8");

            URL obj = new URL(REST_GET_URL);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            // All parameters travel in the query string, and no request body is written.
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setUseCaches(true);
            con.setRequestProperty("content-type", "application/json");
            con.setRequestProperty("Connection", "Keep-Alive");

            // HTTP Response
            InputStream _is;
            BufferedReader in = null;

            String inputLine;
            StringBuilder response = new StringBuilder();
            try {
                // HttpURLConnection throws here on an HTTP error status. That lands in the outer
                // catch, which returns the long URL.
                _is = con.getInputStream();
                in = new BufferedReader(new InputStreamReader(_is));
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                    response.append("\n");
                }
            } finally {
                // Runs even when reading fails, so the reader is closed and the connection
                // released on every path.
                if (in != null) in.close();
                con.disconnect();
            }

            String result = response.toString().trim();
            StringBuilder responseString = new StringBuilder(result);

            Gson g = new Gson();
            // The reply is parsed into a generic Object, so a JSON object comes back as a Map. An
            // array or a bare value skips the lookup and the input URL is returned.
            Object obj1 = g.fromJson(responseString.toString(), new TypeToken<Object>()
            {}.getType());

            if(obj1 instanceof Map) {
                Map map = (Map<?,?>) obj1;

                // The cast throws ClassCastException if shortLink is not a string. The Throwable
                // catch below handles it, and the long URL is returned.
                if(map.containsKey("shortLink")) return (String) map.get("shortLink");
            }


        }catch (Throwable e) {
            e.printStackTrace();
        }

        return shortURLResponse;
    }

    private String generateShortURL_Bitly(String url){
        return url;
    }

    public static void main(String[] args) {
    }

    private void createDynamicLink() {

        String appPackageName = context.getPackageName();

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https")
                .authority("YOUR_DL_DOMAIN")
                .path("/")
                .appendQueryParameter("link", "YOUR DEEPLINK")
                .appendQueryParameter("apn", appPackageName);

        Uri link = uriBuilder.build();
    }

    private void createDynamicLink_Basic() {
        Uri dynamicLinkUri = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse("https://www.example.com/"))
                .setDomainUriPrefix("https://example.page.link")
                // Set parameters
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build())
                .buildDynamicLink().getUri();

        System.out.println("dynamicLinkUri: " + dynamicLinkUri);
    }

    /**
     * A directory is zipped into the temp folder "ixdeno" and sent with a single put. A plain file
     * goes through TransferManager with its progress polled. Errors are only logged, and the
     * caller decides success by listing the bucket.
     */
    private void uploadObjectToS3(String uuidStr, String filePathToUse, String filenameWithExtensionToUse) {
        try {
            File file = new File(filePathToUse);
            if(file.isDirectory()){ //file is actually folder
                String zippedFileDirName = "ixdeno";
                // A null temp folder or a failed zip returns with nothing uploaded. The caller's
                // bucket check then fails and it tries again.
                String folderPath = Common.SINGLETON.createTempDirToSaveTempFile(zippedFileDirName);
                if(folderPath == null) return;

                File fileToZip = new File(filePathToUse);
                String newFileNameZipped = fileToZip.getName();
                newFileNameZipped += ".zip";

                String zipPath = folderPath + "/" + newFileNameZipped;
                if(!Util.createZipForUpload(filePathToUse, zipPath)){
                    return;
                }

                InputStream in = null;
                long byteLength = 0;
                try {
                    in = new FileInputStream(zipPath);
                    // The whole zip is read into memory only to count its bytes. A read error
                    // leaves the length at 0.
                    byteLength = IOUtils.toByteArray(in).length;
                } catch (IOException e) {
                    System.err.printf("Failed while reading bytes from %s", e.getMessage());
                } finally {
                    if (in != null) {
                        try { in.close(); } catch (IOException ignored) {}
                    }
                }

                // Upload to S3
                AmazonS3 s3Client = new AmazonS3Client(Common.SINGLETON.credentialsProvider);

                ObjectMetadata objectMetadata = new ObjectMetadata();
                // The declared length must match the bytes in the stream opened next, or S3
                // rejects or truncates the put.
                objectMetadata.setContentLength(byteLength);
                InputStream inputStream = new FileInputStream(zipPath); //Get stream again to reset

                // The key is uuid/<folder>.zip, which equals the name the caller built for a
                // folder, so the existence check finds it.
                PutObjectRequest putObjReq =  new PutObjectRequest(Global.BUCKET_NAME, uuidStr + "/" + newFileNameZipped, inputStream, objectMetadata);
                // The put blocks until it finishes. The folder path therefore shows no incremental
                // progress.
                s3Client.putObject(putObjReq);
            }else{
                long sizeOfProcessedFileInByte = file.length();

                AmazonS3 s3Client = new AmazonS3Client(Common.SINGLETON.credentialsProvider);

                // Each call builds its own three-thread pool, and the finally block shuts it down.
                ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
                TransferManager tm = new TransferManager(s3Client, pool);
                try {

                PutObjectRequest putObjReq =  new PutObjectRequest(Global.BUCKET_NAME, uuidStr + "/"+ filenameWithExtensionToUse, file);
                // upload returns at once while the transfer runs on the pool, and the loop below
                // polls it until it is done.
                Upload upload = tm.upload(putObjReq);

                double oldTransffered = 0;
                while(!upload.isDone()){
                    DecimalFormat df = new DecimalFormat("#.##");

                    double percentTransfered = upload.getProgress().getPercentTransfered();

                    // The log and the bar update only when the percentage changes and is not 100.
                    // For example, 37.5 logs "37.5%" and sets the bar to 37, because the int cast
                    // truncates.
                    if(percentTransfered != 100 && percentTransfered != oldTransffered){
                        System.out.println("*====== Uploading " + uuidStr + "/"+ filenameWithExtensionToUse + ". " + df.format(percentTransfered) +"% completed");

                        setProgressBarOnMainThread((int) percentTransfered);

                        oldTransffered = percentTransfered;
                    }

                    // Polls once a second. At 100% it skips the sleep so that isDone is checked
                    // again right away.
                    if(percentTransfered != 100) Thread.sleep(1000);
                }
                } finally {
                    // Stops the pool from taking new work, so its threads can end once the
                    // transfer is over.
                    pool.shutdown();
                }
            }

        }catch (AmazonServiceException ase) {
            // Every catch here only prints. Nothing is rethrown, including an interrupted sleep,
            // so the caller learns of failure only through the bucket listing.
            System.out.println("Caught an AmazonServiceException, which means your request made it " +
                            "to Amazon S3, but was rejected with an error response" +
                            " for some reason.");
            System.out.println("Error Message:    " + ase.getMessage());
            System.out.println("HTTP Status Code: " + ase.getStatusCode());
            System.out.println("AWS Error Code:   " + ase.getErrorCode());
            System.out.println("Error Type:       " + ase.getErrorType());
            System.out.println("Request ID:       " + ase.getRequestId());

            System.out.println("Failed to upload the file: "+ filenameWithExtensionToUse + ", Ref: " + uuidStr + ". Please retry...");

        } catch (AmazonClientException ace) {
            System.out.println("Caught an AmazonClientException, which means the client encountered " +
                            "an internal error while trying to communicate with S3, " +
                            "such as not being able to access the network.");
            System.out.println("Error Message: " + ace.getMessage());
            System.out.println("Failed to upload the file: "+ filenameWithExtensionToUse + ", Ref: " + uuidStr + ". Please retry...");

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Failed to upload the file: "+ filenameWithExtensionToUse + ", Ref: " + uuidStr + ". Please retry...");
        }
    }

    private boolean checkIfFileUploadedToS3(AmazonS3 s3,  String uuidStrFolder, String filenameWithExtensionToUse) {
        // listObjects returns a single page of results for this prefix.
        ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(Global.BUCKET_NAME).withPrefix(uuidStrFolder + Global.SUFFIX);
        ObjectListing objectListing = s3.listObjects(listObjectsRequest);
        List<S3ObjectSummary> objectSummaries = objectListing.getObjectSummaries();

        for (S3ObjectSummary os : objectSummaries) {
            String key = os.getKey();
            // A key must split into exactly two parts to count. For example, "abc/photo.jpg" gives
            // ["abc", "photo.jpg"] and matches, while "abc/sub/photo.jpg" is skipped.
            String[] keys = key.split("/");

            if(keys.length != 2) continue; //It should be only uuidStr folder, e.g. '9999/somefile.text'
            if(keys[1].equals(filenameWithExtensionToUse)) return true;
        }

        return false;
    }

    /**
     * Any exception from the activity is printed and swallowed, so a UI failure never stops the
     * upload flow.
     */
    private void setStatusOnMainThread(final String text, final int status, final String buttonText) {
        try {
            sendToWithNoEmailActivity.setStatusOnTheMainUIThread(text, status, buttonText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setProgressBarOnMainThread(final int progress) {
        try {
            sendToWithNoEmailActivity.setProgressBarOnTheMainUIThread(progress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a long toast in the centre of the screen using the stored context, and ignores any
     * failure.
     */
    private void showToastMessage(String errorMessaage) {
        try{
            Toast toast = Toast.makeText(context, errorMessaage, Toast.LENGTH_LONG );
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }catch(Exception ex){
        }
    }

}
