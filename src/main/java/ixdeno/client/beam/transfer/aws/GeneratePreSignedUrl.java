package ixdeno.client.beam.transfer.aws;

import ixdeno.client.log.Log;
import ixdeno.client.service.Common;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.HttpMethod;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;

import java.io.IOException;
import java.net.URL;
import java.util.Date;

public class GeneratePreSignedUrl {

	/**
	 * Returns the URL string, or the literal "failed" instead of null, so callers must compare
	 * against "failed". path is used as the object key unchanged. The URL expires after 2 days.
	 */
	public String generatePreSignedUrl(String path) {
		return generatePreSignedUrl(path, 2);
	}

	/**
	 * As generatePreSignedUrl(path), with the URL expiring after the given number of days.
	 */
	public String generatePreSignedUrl(String path, int days) {
		try {

			// set expiration in days.
			Date date = new Date();
			// Computed in long milliseconds, so a large number of days cannot overflow.
			date.setTime(date.getTime() + days * 24L * 60 * 60 * 1000);

			String objectKey = path;
			GeneratePresignedUrlRequest generatePresignedUrlRequest = 
					new GeneratePresignedUrlRequest(Common.SINGLETON.BUCKET_NAME, objectKey);
			// The URL permits only downloads of this one key.
			generatePresignedUrlRequest.setMethod(HttpMethod.GET);
			generatePresignedUrlRequest.setExpiration(date);

			AmazonS3Client s3Client =  new AmazonS3Client(Common.SINGLETON.credentialsProvider);
			URL url = s3Client.generatePresignedUrl(generatePresignedUrlRequest);
			return url.toString();
		} catch (AmazonServiceException ase) {
			Log.addLogEntryWithSysout("Caught an AmazonServiceException, which means your request made it "
					+ "to Amazon S3, but was rejected with an error response" + " for some reason.");
			Log.addLogEntryWithSysout("Error Message: " + ase.getMessage());
			Log.addLogEntryWithSysout("HTTP  Code: " + ase.getStatusCode());
			Log.addLogEntryWithSysout("AWS Error Code:" + ase.getErrorCode());
			Log.addLogEntryWithSysout("Error Type:    " + ase.getErrorType());
			Log.addLogEntryWithSysout("Request ID:    " + ase.getRequestId());
		} catch (AmazonClientException ace) {
			Log.addLogEntryWithSysout("Caught an AmazonClientException, which means the client encountered "
					+ "an internal error while trying to communicate" + " with S3, "
					+ "such as not being able to access the network.");
			Log.addLogEntryWithSysout("Error Message: " + ace.getMessage());
		}
		return "failed";
	}

	/**
	 * Generates a URL for one fixed key and discards it.
	 */
	public static void main(String[] args) throws IOException {
		GeneratePreSignedUrl x = new GeneratePreSignedUrl();
		x.generatePreSignedUrl("P_455.pdf");
	}
}
