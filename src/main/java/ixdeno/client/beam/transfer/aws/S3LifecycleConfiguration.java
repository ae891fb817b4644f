/*
 * Adds an S3 bucket lifecycle rule so that objects whose keys start with a given id expire two
 * days after creation. The current configuration is read first, a new rule is appended, and the
 * whole configuration is written back. This order matters because saving replaces every rule on
 * the bucket.
 */
package ixdeno.client.beam.transfer.aws;

import ixdeno.client.service.Common;

import java.util.ArrayList;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;

public class S3LifecycleConfiguration {

    /**
     * Read once when the class loads, so later changes to Common's bucket name are not seen here.
     */
    public static String bucketName = Common.SINGLETON.BUCKET_NAME; //* * * BUCKET NAME * * *

    public static void main(String[] args) {
    		String objectId="1234-5678-9012-3457";
        setExpirationDateInDays_ForSecureSharedObject(objectId);

    }

    public static void setExpirationDateInDays_ForSecureSharedObject(String objId){
    		try {         

    	        AmazonS3 s3Client = new AmazonS3Client(Common.SINGLETON.credentialsProvider);
    	        // Get existing bucket lifecycle configuration.
    	        BucketLifecycleConfiguration configuration = 
    	        		s3Client.getBucketLifecycleConfiguration(bucketName);
    	        // A bucket without lifecycle rules returns null here, so an empty rule list is
    	        // started instead.
    	        if (configuration == null) {
    	        	configuration = new BucketLifecycleConfiguration(new ArrayList<BucketLifecycleConfiguration.Rule>());
    	        }

    	        // Create new rule.
    	        BucketLifecycleConfiguration.Rule rule2 = new BucketLifecycleConfiguration.Rule()
    	        		  .withId(objId)
    	        		  .withPrefix(objId)
    	        		  .withExpirationInDays(2)
    	        		  .withStatus(BucketLifecycleConfiguration.ENABLED);
    	        // Each call appends another rule and does not check for an existing rule with the
    	        // same id.
    	        configuration.getRules().add(rule2);
    	        // Save configuration.
    	        s3Client.setBucketLifecycleConfiguration(bucketName, configuration);
    	        
         } catch(AmazonS3Exception amazonS3Exception) {
        	 
             // Errors are only printed, so the caller cannot tell whether the rule was saved.
             System.out.format("An Amazon S3 error occurred. Exception: %s",
            		 amazonS3Exception.toString());
         } catch(Exception ex) {
        	 
             System.out.format("Exception: %s", ex.toString());
         }
    }
}
