/*
 * Adds an expiry rule to the S3 bucket named by Global.BUCKET_NAME, so that objects under a share
 * key's prefix expire after a given number of days. main runs it with a sample key and two days.
 */
package ixdeno.client.utils;

import ixdeno.client.service.Common;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;

import java.util.ArrayList;

public class S3LifecycleConfiguration {
	
	/**
	 * Read once at class load, so a later change to Global.BUCKET_NAME is not seen here.
	 */
	private static String bucketName      = Global.BUCKET_NAME;
    public static void main(String[] args) {
    	
    	String shareKey = "1234-5678-9012-3457";
    	
    	setExpirationDateInDays_ForSecureSharedObject(shareKey, 2);
	
    }

    static void setExpirationDateInDays_ForSecureSharedObject(String shareKey, int noOfDays) {
    	
    	try {
    		
    		// Create an Amazon S3 client
    		AmazonS3 client = new AmazonS3Client(Common.SINGLETON.credentialsProvider);
    		
    		// The existing configuration is read and extended because
    		// setBucketLifecycleConfiguration replaces all of the bucket's rules; null means the
    		// bucket has none yet.
    		BucketLifecycleConfiguration configuration = client.getBucketLifecycleConfiguration(bucketName);
    		if (configuration == null) {
    			configuration = new BucketLifecycleConfiguration(new ArrayList<BucketLifecycleConfiguration.Rule>());
    		}
    		 
    		BucketLifecycleConfiguration.Rule newRule = new BucketLifecycleConfiguration.Rule()
    				.withId(shareKey)
    				.withPrefix(shareKey)
    				.withExpirationInDays(noOfDays)
    				.withStatus("Enabled");
    		configuration.getRules().add(newRule);
    		client.setBucketLifecycleConfiguration(bucketName,configuration );
    		
    		
    	}
    	catch(AmazonS3Exception amazonS3Exception) {
    		
    		System.out.format("An Amazon S3 error occurred. Exception: %s", amazonS3Exception.toString());
    	
    	}
    	catch(Exception ex) {
    		
    		System.out.format("Exception: %s", ex.toString());
    	
    	}
    
    }

}
