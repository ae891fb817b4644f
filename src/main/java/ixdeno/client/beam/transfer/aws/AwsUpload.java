/*
 * Uploads a local file, or a folder's zip file, to an S3 bucket in fixed-size chunks named by
 * chunk index, then tells the receiver when every chunk is there. readInputFileSplitAndUpload
 * opens the source and hands it to splitInputDataAndUploadToS3, which sends metadata (online
 * target only), uploads each chunk and reports progress. It then lists the bucket prefix and
 * re-uploads missing chunks for a bounded number of rounds. Finally it either resends a completion
 * request until acknowledged or records an offline entry. The source path is kept in instance
 * fields so re-uploads can reopen the same file, so an instance handles one transfer at a time.
 */
package ixdeno.client.beam.transfer.aws;

import ixdeno.client.devices.FileTransferImpl;
import ixdeno.client.log.Log;
import ixdeno.client.service.Common;
import ixdeno.client.service.comm.DataSendUtil;
import ixdeno.client.service.transfer.HugeFileTransfer;
import ixdeno.client.session.SendSession;
import ixdeno.client.session.SessionManager;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.UtilRestApi;
import ixdeno.client.wakelock.WakeLockImpl;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AwsUpload {
	
	/**
	 * Chunk size in bytes, read once when the class loads. Each chunk is held whole in memory and
	 * cast to int.
	 */
	private static int alloc_size = Common.SINGLETON.AWS_DIRECT_TRANSFER_FILE_SIZE;
	
	/**
	 * Set only for a "file" transfer; reUploadBuffersetstoS3AWS reads it back to reopen the
	 * source.
	 */
	private String COPY_FILE_PATH_WITH_FILE_NAME=""; 
	
	public  String finalZipFilePathlocal="";
	
	private String isFileOrFolderlocal="";
	
	/**
	 * Reset to false at the start of each transfer; the resend loop in
	 * sendTransferCompleted_ToRemoteUser_WaitForAcknowledgement runs until it is true, and nothing
	 * in this class sets it to true.
	 */
	public boolean awsUploadCompletedACK = false;
	
	public void readInputFileSplitAndUpload(String targetDeviceId, String srcFilePath, String fileName, String metaDataFileName,
			String isFileOrFolder, String finalZipFilePath, String fileOrFolder, 
			boolean isTargetOnline, String remoteHostName, String remoteDeviceName, String remoteMacAddress) {
		
		awsUploadCompletedACK = false;
		finalZipFilePathlocal=finalZipFilePath;
		
		isFileOrFolderlocal=isFileOrFolder;
				
		RandomAccessFile file = null;
		try	{
			// A folder is read from its zip file. Any other value leaves file null, and the
			// NullPointerException from file.length() is caught inside
			// splitInputDataAndUploadToS3, which releases the wake lock.
			if(isFileOrFolder.equalsIgnoreCase("file"))
			{
				COPY_FILE_PATH_WITH_FILE_NAME = srcFilePath+"/"+fileName;
				file = new RandomAccessFile(COPY_FILE_PATH_WITH_FILE_NAME, "r");
			}else if(isFileOrFolder.equalsIgnoreCase("folder"))
			{
				file = new RandomAccessFile(finalZipFilePath, "r");	
			}
			
			splitInputDataAndUploadToS3(file, isFileOrFolder, targetDeviceId, metaDataFileName, fileName, fileOrFolder, isTargetOnline, remoteHostName, remoteDeviceName, remoteMacAddress);
			
		}catch(Exception e){
			Log.logExceptionWithSysout(e);
			//remove wake lock
			WakeLockImpl.SINGLETON.setWakeLock(false, targetDeviceId);
		}finally {
			// The file is closed here even though the callee read it, so the callee must not keep
			// the handle after it returns.
			if(file != null) {
				try {
					file.close();
				}catch( IOException e) {
					Log.logExceptionWithSysout(e);
				}
			}
		}
	}
	
	private  void splitInputDataAndUploadToS3(RandomAccessFile file, String isFileOrFolder, String targetDeviceId,
			String metaDataFileName, String fileName, String fileOrFolder, boolean isTargetOnline, String remoteHostName,
			String remoteDeviceName, String remoteMacAddress){
		
 		try {
			
 			//started copying..
			long start = 0;
			long lenghtRemains = file.length()-start;
			long lenghtRemainsForMetadata = file.length()-start;
			//number of buffersets (chunks of alloc_size), rounded up
			int number_of_buffer_sets = (int) (lenghtRemainsForMetadata%alloc_size == 0 
					?
					lenghtRemainsForMetadata/alloc_size			
							:
								(lenghtRemainsForMetadata/alloc_size+1)
							);
			
			if(isTargetOnline)
			{
				Log.addLogEntryWithSysout("AWS -> Start transferring '"+isFileOrFolder+"' ("+targetDeviceId+"|"+fileName+"|" 
						+ file.length()+"|"+number_of_buffer_sets+") to: "+remoteDeviceName+"||"+remoteHostName+"||"+remoteMacAddress);
				
				//send file meta data to the remote user
				HugeFileTransfer.SINGLETON.sendMetaDataToRemoteUserAWS(targetDeviceId, file.length(), 
						number_of_buffer_sets, metaDataFileName, fileName, isFileOrFolder, fileOrFolder, 
						remoteHostName, remoteDeviceName, remoteMacAddress);
			}else {
				Log.addLogEntryWithSysout("AWS -> Start offline uploading "+isFileOrFolder+" ("+targetDeviceId+"|"+fileName+"|" 
						+ file.length()+"|"+number_of_buffer_sets+") to: "+remoteDeviceName);
			}
			
			int bytesToBeRead = (int) ((alloc_size < lenghtRemains) ? alloc_size : lenghtRemains);
			
			

			// current is the byte offset of the next chunk. bufferset_number counts only
			// successful uploads and drives progress, while bufferset_number_for_offline counts
			// every chunk and is the chunk's S3 index.
			long current =0;
			
			//number of buffersets uploaded successfully
			int bufferset_number=0;
			
			AmazonS3Client amazonS3Client =  new AmazonS3Client(Common.SINGLETON.credentialsProvider);
			
			int bufferset_number_for_offline =0;
			while (lenghtRemains > 0){
				
				byte []data = new byte[bytesToBeRead];
				file.seek(current);
				file.read(data,0, bytesToBeRead);
				
				// A failed chunk is not retried here; it shows up as missing in
				// checkIfAllBuffersetsUploadedToS3 and is uploaded again there.
				if(uploadBinaryDataToAWSBucket(amazonS3Client, targetDeviceId, bufferset_number_for_offline, data))
				{
					Log.addLogEntryWithSysout("Successfully uploaded to AWS: "+bufferset_number_for_offline+".bin");
					bufferset_number++;
				}else
				{
					Log.addLogEntryWithSysout("Failed to upload to AWS: "+ bufferset_number_for_offline +".bin");
				}
				
				current = current + bytesToBeRead;
				// The remaining length is recomputed from file.length() each pass. With a 25-byte
				// file and alloc_size 10, reads are 10, 10 and then 5 bytes.
				lenghtRemains = file.length() - current;
				
				bytesToBeRead = (int) ((alloc_size < lenghtRemains)? alloc_size : lenghtRemains);
	       
				bufferset_number_for_offline++;
				
				updatePercentageTransferred(targetDeviceId, bufferset_number, number_of_buffer_sets);
				
	            if(lenghtRemains == 0) {
	            	break;
	            }
			}
			
			// Passes the total chunk count, including failed chunks, so every index from 0 up to
			// it is checked. The 10-second pause below comes after this check.
			boolean completed_upload = checkIfAllBuffersetsUploadedToS3(targetDeviceId, bufferset_number_for_offline, 1);
			
			//wait for 10 seconds
			Thread.sleep(10000);
			
			if(completed_upload)
			{
				if(isTargetOnline) 
				{
					//send "send completed" packet to remote user
					sendTransferCompleted_ToRemoteUser_WaitForAcknowledgement(
							targetDeviceId, remoteHostName, remoteDeviceName, remoteMacAddress);
					
				}else
				{
					// The offline entry stores size, chunk count and names so the receiver can
					// rebuild the data from the bucket once it is online.
					String x = new Date()+"\t **** "+Global.MY_USERID+" "+remoteDeviceName
							+" "+targetDeviceId+" "+file.length()+" "+number_of_buffer_sets+" "
							+metaDataFileName+" "+fileName+" "+isFileOrFolder;
					System.out.println(x);
					
					String status = Common.SINGLETON.insertEntryIntoTheOfflineTable(targetDeviceId, 
							remoteDeviceName, file.length(), number_of_buffer_sets, 
							metaDataFileName, fileName, isFileOrFolder);
					
					if(status.equalsIgnoreCase("success")) {
						Log.addLogEntryWithSysout("Successfully uploaded "+isFileOrFolder+" ("+targetDeviceId+"|"+fileName+"|" 
								+ file.length()+"|"+number_of_buffer_sets+"). Data will be downloaded to "+remoteDeviceName+", once online");
					}else {
						Log.addLogEntryWithSysout("Could not upload "+isFileOrFolder+" ("+targetDeviceId+"|"+fileName+"|" 
								+ file.length()+"|"+number_of_buffer_sets+") to "+remoteDeviceName);
					}
				}
			}else
			{
				//remove wake lock
				WakeLockImpl.SINGLETON.setWakeLock(false, targetDeviceId);
			}	
			
		}catch(Exception e) {
			Log.logExceptionWithSysout(e);
			//remove wake lock
			WakeLockImpl.SINGLETON.setWakeLock(false, targetDeviceId);
		}
	}

	/**
	 * Integer division truncates: 2 of 3 chunks gives 66. Any exception, such as no send session
	 * for the id, is only printed, so the upload carries on.
	 */
	private void updatePercentageTransferred(String targetDeviceId, int itemsUploaded, int totalItems) {
		try {
			SendSession sendSession = SessionManager.SINGLETON.getSendSession(targetDeviceId);
			String copyFileFolderName = sendSession.copyFileFolderName;
			long dataSize = sendSession.dataSize;
			int percentage = (itemsUploaded * 100) / totalItems;
			String deviceType = "sender";
			FileTransferImpl.SINGLETON.updatePercentageTransferredDevice(deviceType, copyFileFolderName, dataSize, percentage);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static final int MAX_UPLOAD_ROUNDS = 10;

	/**
	 * The whole prefix is listed again each round, and missing indexes are uploaded again. Rounds
	 * repeat until nothing is missing, and after MAX_UPLOAD_ROUNDS rounds with chunks still missing
	 * this returns false.
	 */
	private boolean checkIfAllBuffersetsUploadedToS3(String targetDeviceId, int number_of_buffer_sets, int round) {
		Log.addLogEntryWithSysout("Check if all buffersets are successfully uploaded to S3 for "+
		targetDeviceId+", number_of_buffer_sets: "+ number_of_buffer_sets);
		ArrayList<Integer> listOfFilesFromS3Bucket = getListOfFilesFromS3Bucket(targetDeviceId);
		
		int i = 0;
		boolean completed_upload = false;
		ArrayList<Integer> list = new ArrayList<Integer>();
		// Collects every index in [0, number_of_buffer_sets) absent from the listing. For example,
		// a count of 3 and a listing of [0, 2] gives [1].
		while (i<number_of_buffer_sets)
		{
			//check if listOfFilesFromS3Bucket has i
			if(listOfFilesFromS3Bucket.contains(i) ) {
			}else
			{
				list.add(i);
			}
			
			i++;
		}
		
		if(list.size()>0)
		{
			Log.addLogEntryWithSysout("list of buffersets missing in S3 for["+ targetDeviceId+"]: " + list);
			
			//upload the missing buffersets again
			reUploadBuffersetstoS3AWS(targetDeviceId, list);
			
			//recursive check
			if(round < MAX_UPLOAD_ROUNDS)
				completed_upload = checkIfAllBuffersetsUploadedToS3(targetDeviceId, number_of_buffer_sets, round + 1);
		}else
		{
			Log.addLogEntryWithSysout("Wow!!! All ("+number_of_buffer_sets+") buffersets are available in S3. Continue...");
			completed_upload=true;
		}
		return completed_upload;
	}
	
	private void sendTransferCompleted_ToRemoteUser_WaitForAcknowledgement(String targetDeviceId,
			String remoteHostName, String remoteDeviceName, String remoteMacAddress) 
	{
		// Runs on Global.executor so the caller returns at once. The request is resent every 60
		// seconds until awsUploadCompletedACK is true.
		Runnable target = new Runnable() {
			public void run() {
				while(!awsUploadCompletedACK)
				{
					Log.addLogEntryWithSysout("Request for the acknowledgement for the sendTransferCompleted_ToRemoteUser");
					
					sendTransferCompleted_ToRemoteUser(targetDeviceId, remoteHostName, remoteDeviceName, remoteMacAddress);
						
					try {
						Thread.sleep(60000);
					} catch (Throwable e) {
						Log.logExceptionWithSysout(e);
					}				
				}				
			}
		};
		Global.executor.execute(target);
	}

	private void reUploadBuffersetstoS3AWS(String targetDeviceId, ArrayList<Integer> list) {
		Log.addLogEntryWithSysout("list of buffersets reuploading to S3 for["+ targetDeviceId+"]: " + list);
		AmazonS3Client amazonS3Client =  new AmazonS3Client(Common.SINGLETON.credentialsProvider);		
		//a folder is uploaded as its zip file
		String path = isFileOrFolderlocal.equalsIgnoreCase("folder") ? finalZipFilePathlocal : COPY_FILE_PATH_WITH_FILE_NAME;
		for (int key : list) {
			RandomAccessFile file = null;
			try {
				file = new RandomAccessFile(path, "r");

				// Computed in long so large chunk indexes cannot overflow int. With alloc_size 10
				// and a 25-byte file, key 2 gives offset 20 and min(10, 5) = 5 bytes. An offset
				// past the end gives an empty chunk.
				long offset = (long) alloc_size * key;
				//the last bufferset may be shorter than alloc_size
				int bytesToBeRead = (int) Math.max(0, Math.min(alloc_size, file.length() - offset));
				byte[] data = new byte[bytesToBeRead];
				
				file.seek(offset);
				file.read(data, 0, bytesToBeRead);
				
				if(!uploadBinaryDataToAWSBucket(amazonS3Client, targetDeviceId, key, data))
				{
					Log.addLogEntryWithSysout("Reupload failed : "+targetDeviceId + "/"+key+".bin");
				}
			} catch (Exception e) {
				Log.logExceptionWithSysout(e);
			} finally {
				if (file != null) {
					try {
						file.close();
					} catch (IOException e) {
						Log.logExceptionWithSysout(e);
					}
				}
			}
		}
	}
	
	private void sendTransferCompleted_ToRemoteUser(String targetDeviceId,
			String remoteHostName, String remoteDeviceName, String remoteMacAddress) {
		javax.json.JsonObject x = DataSendUtil.getStringFor_sendTransferCompleted("request", "awsUploadCompleted",  targetDeviceId);
		UtilRestApi.sendHighPriorityRequestToPeerWithIP(x, remoteDeviceName, remoteHostName, remoteMacAddress);
	}
	
	//upload one bufferset to the S3 bucket as <senderId><SUFFIX><bufferSet>.bin
	private  boolean uploadBinaryDataToAWSBucket(AmazonS3 s3Client, String senderId, int bufferSet, byte[] bytes)
	{
		try {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
			// The key is the id, then SUFFIX, then the index, so getListOfFilesFromS3Bucket must
			// list with the same id and SUFFIX to find these objects.
			String key = senderId + Common.SINGLETON.SUFFIX+bufferSet+".bin";			
			ObjectMetadata metadata = new ObjectMetadata();
			metadata.setContentLength(bytes.length);
			// Content length is set from the array, so the SDK does not have to buffer the stream
			// to learn its size. Any exception returns false and is only logged.
			s3Client.putObject(new PutObjectRequest(Common.SINGLETON.BUCKET_NAME, key, inputStream, metadata).withCannedAcl(CannedAccessControlList.Private));
			return true;
		}catch(Exception e)
		{
			Log.logExceptionWithSysout(e);
			return false;
		}
	}
	
	private ArrayList<Integer> getListOfFilesFromS3Bucket(String targetDeviceId) {
		ArrayList<Integer> ret = new ArrayList<>();

		ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(Common.SINGLETON.BUCKET_NAME)
				.withPrefix(targetDeviceId + Common.SINGLETON.SUFFIX);

		AmazonS3 s3Client = new AmazonS3Client(Common.SINGLETON.credentialsProvider);

		ObjectListing objectListing = s3Client.listObjects(listObjectsRequest);
		List<S3ObjectSummary> summaries = objectListing.getObjectSummaries();
		// A listing returns one page at a time; pages are appended while the result is truncated,
		// so the index check sees every key under the prefix.
		while (objectListing.isTruncated()) {
			objectListing = s3Client.listNextBatchOfObjects(objectListing);
			summaries.addAll(objectListing.getObjectSummaries());
		}

		for (S3ObjectSummary objectSummary : summaries) {
			String key = objectSummary.getKey();
			String[] data = key.split("/");
			for (int i = 0; i < data.length; i++) {
				// Takes the text before ".bin" in any "/"-separated segment where ".bin" is not at
				// the start. A non-numeric part makes parseInt throw, and the exception leaves
				// this method.
				int index = data[i].indexOf(".bin");
				if(index>0) {
					int n = Integer.parseInt(data[i].substring(0, index));
					ret.add(n);					
				}				
			}

		}

		return ret;
	}
	
	//upload the file as publicly readable to the S3 bucket and get its URL
	public  String uploadFileToAWSBucket(File file)
	{
		try {
	        
			// Unlike the chunk uploads, this uses Global.BUCKET_NAME, the bare file name as key
			// and a public-read ACL. It returns the object's URL, or null after any exception.
			try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
	        String key = file.getName();	       
	        ObjectMetadata metadata = new ObjectMetadata();	       
	        metadata.setContentLength(file.length());
	        
	        AmazonS3Client s3Client =  new AmazonS3Client(Common.SINGLETON.credentialsProvider);
	        s3Client.putObject(new PutObjectRequest(Global.BUCKET_NAME, key,	in, metadata)
	                .withCannedAcl(CannedAccessControlList.PublicRead));
		     
			String url = s3Client.getResourceUrl(Global.BUCKET_NAME, key);
			
			return url;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
                
	/**
	 * Runs only the presence check and re-upload rounds for a fixed id and chunk count. The source
	 * path fields are still empty here, so every re-upload fails to open a file and is logged.
	 */
	public static void main(String[] args) throws IOException {
			new AwsUpload().checkIfAllBuffersetsUploadedToS3("fa816b2a-b53b-44d2-8deb-1d31e5fad761", 4111, 1);
	}
}
