package ixdeno.client.aws;

import ixdeno.client.service.Common;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.Util;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;

import java.util.ArrayList;

public class DeveloperAuthenticationProvider extends AWSAbstractCognitoDeveloperIdentityProvider {

    private static final String developerProvider = "auth.provider.example";
    
     public DeveloperAuthenticationProvider(String accountId, String identityPoolId, Regions region) {
         super(accountId, identityPoolId, region);
     }
    
    @Override
    public String refresh() {
        
        // Override the existing token
        setToken(null);
        
        // Get the identityId and token by making a call to the backend
        ArrayList<String> aws_identity_token = Util.requestForAmazonCognitoIdentityAndToken
            (Common.SINGLETON.cognitoIdentityPoolId,developerProvider, Global.AMAZON_COGNITO_END_USER_IDENTIFIER);
        
        // Call the update method with updated identityId and token to make sure
        // these are ready to be used in subsequent calls.
        String identityId = aws_identity_token.get(0);
        String token = aws_identity_token.get(1);
        
        update(identityId, token);
        
        // Return the token
        return token;
    }
    
    @Override
    public String getIdentityId() {
        // Load identityId from storage
        identityId = Common.SINGLETON.credentialsProvider.getCachedIdentityId();
        
        if (identityId == null) {
            // No cached identityId found, request a new identityId and token from the backend
            ArrayList<String> aws_identity_token = Util.requestForAmazonCognitoIdentityAndToken
                    (Common.SINGLETON.cognitoIdentityPoolId,developerProvider, Global.AMAZON_COGNITO_END_USER_IDENTIFIER);

            // Call the update method with updated identityId and token to make sure
            // these are ready to be used in subsequent calls.
            String identityId = aws_identity_token.get(0);
            String token = aws_identity_token.get(1);

            update(identityId, token);

            // Return the identityId
            return identityId;
        }
        
        return identityId; 
     }
    
    @Override
    public String getProviderName() {
        return developerProvider;
    }
}
