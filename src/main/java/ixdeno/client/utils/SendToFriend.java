/*
 * Packages the chosen paths into a single S3 object, uploads it under a fresh random prefix with
 * up to five attempts, and sends a shortened pre-signed download link to recipients by email and
 * SMS. All of this runs in one background task started by uploadFileToS3AndSendToFriend. The
 * private helpers do the upload, check that it landed, send to each recipient, and post status and
 * progress to the UI thread. The task and helpers share three fields: context for toasts,
 * contentLength as the size shown to recipients, and sendFailed as the result of the sends. A
 * sender not verified in the app goes through an offline send path plus a verification email
 * instead of direct sending. The transfer history is uploaded only when the chosen path reaches
 * its end without an early return.
 */
package ixdeno.client.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import ixdeno.client.beam.transfer.aws.GeneratePreSignedUrl;
import ixdeno.client.log.Log;
import ixdeno.client.service.Common;
import ixdeno.client.service.SendToActivity;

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
import com.pddstudio.urlshortener.URLShortener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Simple S3 - ZIP file and folder(s) and upload the file to Amazon S3 and send an email to the friend
 * to be able to download the file using the link.
 */
public class SendToFriend extends Activity {
	/**
	 * Used only by showToastMessage, as the Toast context when setting status on the activity
	 * throws.
	 */
	Context context;
	/**
	 * Byte size of the object from the latest upload attempt. uploadObjectToS3 resets it to zero
	 * on every call, so after retries it reflects the last attempt only: the zipped byte count for
	 * a folder, or File.length() for a file.
	 */
	Long contentLength = 0L;
	/**
	 * Sticky failure flag shared by both send loops. It is cleared just before emailing, so one
	 * failed recipient in either loop yields the "one or more recipients" status.
	 */
	boolean sendFailed = false;
	/**
	 * @param copiedPathsAL - ArrayList of paths of the files and folders to be zipped and uploaded to S3
	 * @param sender - who is sending this
	 * @param validEmails - list of email addresses to be sent to
	 * @param validContacts - list of contacts to be sent an sms to
	 * @param expiresInDays - how many days the file will be stored in S3
	 * @param senderComments - any notes or comments that sender wants to send to receiver
	 */
	public void uploadFileToS3AndSendToFriend(final Context context, final String zipFolderName, final String sender, final ArrayList<String> validEmails, 
			final ArrayList<String> validContacts, final ArrayList<String> copiedPathsAL, final boolean sendEmailToFriend, final int expiresInDays, 
			final String senderComments){
		// For example, 7 days becomes 168 hours. The hours go into recipient messages, while the
		// day count goes to the lifecycle rule and the pre-signed URL.
		final int expiresInHours = expiresInDays * 24;
		// Stored before the task starts so the toast fallback has a context while the task runs.
		this.context = context; 
		/**
		 * Creating Background task to do the following
		 * 1. Upload the file to S3 - single or files and folders
		 * 2. Create short url from S3 Pre-Signed url
		 * 3. Upload transfer details to server DB 
		 */
		AsyncTask<Void, Void, Void> task1 = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
			}
			// Always returns null and onPostExecute does nothing, so all user feedback goes
			// through setStatusOnMainThread from this thread.
			@Override
			protected Void doInBackground(Void... arg0) {
				try{
					
					File fileToUpload = null;
					String fileNameDirNameToS3 = null;
					// Several paths are zipped into one archive, and a null archive ends the task
					// with no status shown. The key name is the archive's own name with ".zip"
					// appended.
					if (copiedPathsAL.size() > 1){ //multiple files and/or folders
						fileToUpload = CreateZipForMultipleFileFolders.createZipForMultipleFiles(zipFolderName, copiedPathsAL);
						if (fileToUpload == null) {
							return null;
						}
						fileNameDirNameToS3 = fileToUpload.getName()+".zip";
					}
					else if (copiedPathsAL.size() == 1){ //only one file or folder
						File fileOrDir = new File(copiedPathsAL.get(0));
						fileNameDirNameToS3 = fileOrDir.getName();
						if (fileOrDir.isDirectory()) fileNameDirNameToS3 = fileNameDirNameToS3 + ".zip";
						fileToUpload = fileOrDir;
					}
					
					// An empty path list leaves fileToUpload null, so the task ends without any
					// status message.
					if (fileToUpload == null) return null;

					String filePath = fileToUpload.getPath(); 
					// The random UUID becomes the key prefix, keeping same-named uploads from
					// different sends apart. The same prefix is reused for the lifecycle rule, the
					// pre-signed URL and the history record.
					String uuidStr = UUID.randomUUID().toString();
					/**
					 * Files and Folders to S3
					 */
					int maxUploadAttempt = 5;
					int uploadAttempt = 0;
					boolean uploadedToS3 = false;
					setStatusOnMainThread("Preparing files to be sent...", Global.INFO, "Processing...");
					Log.addLogEntryWithSysout("Preparing files to be sent...");
					
					/**
					 * Upload the file to S3 (files/folders) for friend to download
					 */
					AmazonS3Client s3 = new AmazonS3Client(Common.SINGLETON.credentialsProvider);
					// Success is judged by listing the bucket, because uploadObjectToS3 catches
					// its own exceptions and returns nothing. Each attempt re-uploads the whole
					// object under the same key; if the third attempt is the first to be listed,
					// the loop exits with uploadAttempt at 3.
					while(!uploadedToS3 && uploadAttempt < maxUploadAttempt){
						Log.addLogEntryWithSysout(new java.util.Date() + "\t Uploading attempt: " + uploadAttempt + ", uuidStr: " + uuidStr + " | " + filePath);
						uploadObjectToS3(uuidStr, filePath, fileNameDirNameToS3);
						uploadedToS3 = checkIfFileUploadedToS3(s3, uuidStr, fileNameDirNameToS3);
						uploadAttempt++;
					}
					/**
					 * Prepare to send the upload/transfer details
					 */
					if(uploadedToS3){
						// Set explicitly because the polling loop never reports exactly 100 and
						// the folder path reports no progress at all.
						setProgressBarOnMainThread(100);
						/**
						 * Content will be automatically be removed after expiresInDays.
						 */
						S3LifecycleConfiguration.setExpirationDateInDays_ForSecureSharedObject(uuidStr, expiresInDays);
						/**
						 * Create downlodable link using pre-signed url
						 */
						GeneratePreSignedUrl preSignedUrlObj = new GeneratePreSignedUrl();
						// The key is uuid/name, the same key that uploadObjectToS3 wrote and
						// checkIfFileUploadedToS3 matched.
						String preSigned_File_Link = preSignedUrlObj.generatePreSignedUrl(uuidStr + "/" + fileNameDirNameToS3, expiresInDays);
						/**
						 * Create short url for the (pre-signed) url so that we can send it to friend
						 */
						String shortURL = generateShortURL(preSigned_File_Link);
						// A shortener failure is only logged, and the long pre-signed link is sent
						// instead.
						if(shortURL == null)
							Log.addLogEntryWithSysout(new java.util.Date() + "\t Could not create short url for: " + uuidStr + "/" + fileNameDirNameToS3);
						else
							preSigned_File_Link = shortURL;
						
						String fileSize = Util.humanReadableByteCount(contentLength, false); 
						// Verified sender: every email address is tried, then every contact, and
						// the final status depends on whether either loop set sendFailed.
						if(sendEmailToFriend){ // user is already verified in the app
							sendFailed = false;
							sendEMailToFriends(sender, validEmails, preSigned_File_Link, fileNameDirNameToS3, fileSize, expiresInHours, senderComments);
							sendSMSToFriends(sender, validContacts, preSigned_File_Link, fileNameDirNameToS3, fileSize, expiresInHours, senderComments);
							if(!sendFailed)
								setStatusOnMainThread("Successfully sent", Global.SUCCESS, "Close");
							else
								setStatusOnMainThread("Failed to send to one or more recipients", Global.FAILED, "Resend");
						}
						else{ // new user or not verified user
							// Unverified sender: recipients are joined with commas, e.g. ["a@x",
							// "b@y"] becomes "a@x,b@y". Email, SMS and the verification email are
							// requested in that order, and each ends the task on null or
							// "no_internet", which also skips the history upload.
							String validEmailsStr = Util.getStringFromArrayList(validEmails, ","); //separate multiple email List withn comma
							String validContactsStr = Util.getStringFromArrayList(validContacts, ","); //separate multiple No List withn comma
							String status = SendToUtil.userNotVerifiedSendTo_Offline(Global.ANDROID_ID, sender, validEmailsStr, 
									preSigned_File_Link, fileNameDirNameToS3, fileSize, expiresInHours, senderComments, "email");
							if(status == null){
								setStatusOnMainThread("Failed to send an email. Please try again", Global.ERROR, "Resend");
								return null;
							}
							else if(status.equalsIgnoreCase("no_internet")){
								setStatusOnMainThread("Network is unreachable \nPlease check your connection and try again", Global.ERROR, "Resend");
								return null;
							}
							
							status = SendToUtil.userNotVerifiedSendTo_Offline(Global.ANDROID_ID, sender, validContactsStr, preSigned_File_Link,
									fileNameDirNameToS3, fileSize, expiresInHours, senderComments, "sms");
							if(status == null){
								setStatusOnMainThread("Failed to send an SMS. Please try again", Global.ERROR, "Resend");
								return null;
							}
							else if(status.equalsIgnoreCase("no_internet")){
								System.out.println("uploadFileToS3AndSendToFriend -> SMS: " + "Network is unreachable \nPlease check your connection and try again");
								setStatusOnMainThread("Network is unreachable \nPlease check your connection and try again", Global.ERROR, "Resend");
								return null;
							}
							
							// Asks the server to email the sender a verification message, so the
							// queued sends can go out once the sender is verified.
							status = SendToUtil.sendUserVerificationEmail(Global.ANDROID_ID, sender);
							if(status == null){
								Log.addLogEntryWithSysout("uploadFileToS3AndSendToFriend -> SendVerificationEmail: " + "Could not send verification email to: " + sender);
								setStatusOnMainThread("Could not send verification email", Global.ERROR, "Resend");
								return null;
							}
							else if(status.equalsIgnoreCase("no_internet")){
								setStatusOnMainThread("Network is unreachable \nPlease check your connection and try again", Global.ERROR, "Resend");
								return null;
							}
							setStatusOnMainThread("An email has been sent to the email address in the From field. "
									+ "\nFile/folder will be sent to To entries once you verify your email", Global.INFO, "Close");
							Log.addLogEntryWithSysout("An email has been sent to the email address in the From field. "
									+ "\nFile/folder will be sent to To entries once you verify your email");
						}
						/**
						 * Upload the transfer history details to server
						 */
						String validEmailsStr = Util.getStringFromArrayList(validEmails, ",");
						String validContactsStr = Util.getStringFromArrayList(validContacts, ",");
						// Paths are joined with "|" instead of commas, e.g. "/a/b.txt|/c". The
						// history upload runs after either send path, and its result is not
						// checked.
						String copiedPathsArr = Util.getStringFromArrayList(copiedPathsAL, "|"); //separate multiple paths with |
						SendToUtil.uploadTransferHistoryToServer(uuidStr, sender, validEmailsStr, validContactsStr, copiedPathsArr, expiresInDays, senderComments);
					}
					else{
						// Reached when all five attempts ended without the expected key being
						// listed.
						String msg = "Failed to upload the file '" + fileNameDirNameToS3 + "'";
						setStatusOnMainThread(msg, Global.FAILED, "Resend");
						Log.addLogEntryWithSysout(msg);
					}
				}catch(Exception e){
					e.printStackTrace();
					// String.valueOf turns a null message into "null", so the checks below do not
					// throw. Network-like messages set a network status, while anything else is
					// only logged and leaves the last status on screen.
					String errorMsg = String.valueOf(e.getMessage());
					if(errorMsg.toLowerCase().contains("failed to connect") || errorMsg.toLowerCase().contains("connect failed") 
							|| errorMsg.toLowerCase().contains("unable to resolve host") || errorMsg.contains("ENETUNREACH")){
						System.out.println("uploadFileToS3AndSendToFriend: " + e.getMessage());
						setStatusOnMainThread("Network is unreachable \nPlease check your connection and try again", Global.ERROR, "Resend");
						return null;
					}		
					else
						Log.addLogEntryWithSysout("uploadFileToS3AndSendToFriend: " + e.getMessage());
				}
				return null;
			}
			protected void onPostExecute(Void result) {
				// executed in UI thread
			}
		};
		// Runs the task on the shared Global.executor.
		task1.executeOnExecutor(Global.executor);
	}
	/**
	 * Returns the shortener result as is; the caller treats null as failure and keeps the long
	 * link.
	 */
	private String generateShortURL(String url) {
		return URLShortener.shortUrl(url);
	}
	private void sendEMailToFriends(String sender, ArrayList<String> validEmails, String preSigned_File_Link, String fileNameDirNameToS3, String fileSize,
			int expiresInHours, String senderComments) {
		// Every recipient is tried even after a failure. Only a result starting with
		// "successfully" (any case) counts as sent, and null, "no_internet" or any other text sets
		// sendFailed.
		for (String toFriend : validEmails) {
			String msg = "Sending mail to: " + toFriend;
			setStatusOnMainThread(msg, Global.INFO, "Processing...");
			Log.addLogEntryWithSysout(msg);
			String result = SendToUtil.sendMailToFriendToDownloadFile(sender, toFriend, preSigned_File_Link, 
					fileNameDirNameToS3, fileSize, expiresInHours, senderComments);
			if(result != null && result.toLowerCase().startsWith("successfully")){
				msg = "Successfully sent to: " + toFriend;
				setStatusOnMainThread(msg, Global.SUCCESS, "Processing...");
				Log.addLogEntryWithSysout(msg);
			}
			else if("no_internet".equalsIgnoreCase(result)){
				sendFailed = true;
				System.out.println("sendEMailToFriends: " + "Network is unreachable \nPlease check your connection and try again");
				setStatusOnMainThread("Network is unreachable \nPlease check your connection and try again", Global.ERROR, "Resend");
			}
			else{
				sendFailed = true;
				msg = "Failed to send to: " + toFriend;
				setStatusOnMainThread(msg, Global.FAILED, "Resend");
				Log.addLogEntryWithSysout(msg);
			}
		}
	}
	private void sendSMSToFriends(String sender, ArrayList<String> validEmails, String preSigned_File_Link, String fileNameDirNameToS3,
			String fileSize, int expiresInHours, String senderComments) {
		// The caller passes its contact list here, and each contact is tried in turn without
		// stopping early on failure.
		for (String toFriend : validEmails) {
			String msg = "Sending sms to: " + toFriend;
			setStatusOnMainThread(msg, Global.INFO, "Processing...");
			Log.addLogEntryWithSysout(msg);
			String result = SendToUtil.sendSMSToFriendToDownloadFile(sender, toFriend, preSigned_File_Link, 
					fileNameDirNameToS3, fileSize, expiresInHours, senderComments);
			// Opposite of the email rule: any result that does not start with "failed" and is not
			// "no_internet" counts as success. No result at all (a server error) is a failure.
			if(result == null || result.toLowerCase().startsWith("failed")){
				sendFailed = true;
				msg = "Failed to send to: " + toFriend;
				setStatusOnMainThread(msg, Global.FAILED, "Resend");
				Log.addLogEntryWithSysout(msg);
			}
			else if(result.equalsIgnoreCase("no_internet")){
				sendFailed = true;
				System.out.println("sendSMSToFriends: " + "Network is unreachable \nPlease check your connection and try again");
				setStatusOnMainThread("Network is unreachable \nPlease check your connection and try again", Global.ERROR, "Resend");
			}
			else{
				msg = "Successfully sent to: " + toFriend;
				setStatusOnMainThread(msg, Global.SUCCESS, "Processing...");
				Log.addLogEntryWithSysout(msg);
			}
		}
	}
	@SuppressWarnings("deprecation")
	private void uploadObjectToS3(String uuidStr, String fileToUpload, String fileNameDirNameToS3)
	{
		try {
			File file = new File(fileToUpload);
			// Reset first so a failed attempt does not carry over the size from an earlier one.
			contentLength = 0L;
			AmazonS3 s3 = new AmazonS3Client(Common.SINGLETON.credentialsProvider);
			// Folders are zipped first and uploaded as a single object
			if(file.isDirectory()){
				// A folder is zipped to name.zip in a temp directory. A null temp dir returns
				// without uploading, so the listing check fails and the caller retries.
				String tempDir = Common.SINGLETON.createTempDirToSaveTempFile("ixdeno");
				if(tempDir == null)
					return;
				String tempFile = file.getName()+".zip";
				tempDir = tempDir + "/" + tempFile;
				if(Util.createZipForUpload(fileToUpload, tempDir)){
					byte[] bytes = null;
					// The whole archive is read into memory only to learn its byte count, which
					// the request needs as content length because the object is passed as a
					// stream.
					try {
						FileInputStream fis = new FileInputStream(tempDir);
						try {
							bytes = IOUtils.toByteArray(fis);
						} finally {
							fis.close();
						}
						contentLength = (long) bytes.length;
					} catch (IOException ioExc) {
						System.err.printf("Failed while reading bytes from %s", ioExc.getMessage());
					}
					ObjectMetadata objectMetadata = new ObjectMetadata();
					objectMetadata.setContentLength((long) contentLength);
					FileInputStream fis = new FileInputStream(tempDir);
					// The key is uuid/name.zip, matching the fileNameDirNameToS3 the caller
					// computed for a single folder.
					s3.putObject(new PutObjectRequest(Global.BUCKET_NAME, uuidStr+"/"+tempFile, fis, objectMetadata));
				}
			}
			else{
				contentLength = file.length();
				// A single file goes through TransferManager on its own three-thread pool, and the
				// finally block shuts that pool down whatever happens.
				ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
				TransferManager tm = new TransferManager(s3, executor);
				try {
	
				Upload upload = tm.upload(
					new PutObjectRequest(Global.BUCKET_NAME, uuidStr+"/"+fileNameDirNameToS3, file));
				double previousPercentComplete = 0.0;
				// Polls about once a second while below 100 percent, logging and moving the bar
				// only when the value changes. The formatter keeps up to two decimals, e.g. 42.857
				// prints as "42.86".
				while (upload.isDone() == false) {
		            DecimalFormat myFormatter = new DecimalFormat("#.##");
		            double percentComplete = upload.getProgress().getPercentTransfered();
		            if (percentComplete != 100) {
		            	if(percentComplete != previousPercentComplete){
			                String msg = "*====== Uploading " + uuidStr+"/"+fileNameDirNameToS3 + ". " + myFormatter.format(percentComplete) + "% completed";
			                Log.addLogEntryWithSysout(msg);
			                setProgressBarOnMainThread((int) percentComplete);
			                
			                previousPercentComplete = percentComplete;
		            	}
		                // wait for some time
		                Thread.sleep(1000);
		            }
		        }
				} finally {
					executor.shutdown();
				}
			}
		}
		catch(AmazonServiceException ase) {
			// All three catch blocks only log, so the caller learns about a failure only through
			// the listing check that follows.
			Log.addLogEntryWithSysout("Caught an AmazonServiceException, which means your request made it "
					+ "to Amazon S3, but was rejected with an error response" + " for some reason.");
			Log.addLogEntryWithSysout("Error Message:    " + ase.getMessage());
			Log.addLogEntryWithSysout("HTTP Status Code: " + ase.getStatusCode());
			Log.addLogEntryWithSysout("AWS Error Code:   " + ase.getErrorCode());
			Log.addLogEntryWithSysout("Error Type:       " + ase.getErrorType());
			Log.addLogEntryWithSysout("Request ID:       " + ase.getRequestId());
			Log.addLogEntryWithSysout("Failed to upload the file: " + fileNameDirNameToS3 + ", Ref: " + uuidStr + ". Please retry...");
		}
		catch(AmazonClientException ace) {
			Log.addLogEntryWithSysout("Caught an AmazonClientException, which means the client encountered " +
					"an internal error while trying to " + "communicate with S3, such as not being able to " +
					"access the network.");
			Log.addLogEntryWithSysout("Error Message: " + ace.getMessage());
			Log.addLogEntryWithSysout("Failed to upload the file: " + fileNameDirNameToS3 + ", Ref: " + uuidStr + ". Please retry...");
		}
		catch(Exception e) {
			Log.logExceptionWithSysout(e);
			Log.addLogEntryWithSysout("Failed to upload the file: " + fileNameDirNameToS3 + ", Ref: " + uuidStr + ". Please retry...");
		}
	}
	
	/**
	 * Lists keys under uuid + Global.SUFFIX and returns true when a key splits on "/" into exactly
	 * two parts whose second equals the expected name. For example, "uuid/report.pdf" matches
	 * "report.pdf", but "uuid/a/b" does not.
	 */
	private boolean checkIfFileUploadedToS3(AmazonS3 s3Obj, String uuidStr, String fileNameDirNameToS3){
        ObjectListing objectListing = s3Obj.listObjects(new ListObjectsRequest().withBucketName(Global.BUCKET_NAME)
        										.withPrefix(uuidStr+Global.SUFFIX));
        
        for(S3ObjectSummary summary: objectListing.getObjectSummaries()) {                      		
        	String arr[] = summary.getKey().split("/");
        	if(arr.length == 2)
        		if(arr[1].equals(fileNameDirNameToS3))
        			return true;
        }
        return false;
	}
	
	/**
	 * Posts to the UI thread; if SendToActivity.setStatus throws, the message is shown as a long,
	 * centered toast instead.
	 */
	private void setStatusOnMainThread(final String statusMsg, final int messageType, final String sendToBtnName){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					SendToActivity.setStatus(statusMsg, messageType, sendToBtnName);
				}catch(Exception ex){
					showToastMessage(statusMsg);
				}
			}
		});
	}
	
	/**
	 * Any error from SendToActivity.setProgressBar is ignored, so progress updates never stop the
	 * task.
	 */
	private void setProgressBarOnMainThread(final int percentComplete){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					SendToActivity.setProgressBar(percentComplete);
				}catch(Exception ex){
				}
			}
		});
	}
	
	/**
	 * Uses the context stored by uploadFileToS3AndSendToFriend, and any exception from building or
	 * showing the toast is swallowed.
	 */
	private void showToastMessage(String message) {
		try{
			Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}catch(Exception ex){}
	}
	public static void main(String args[])  {
	}
}
