/*
 * Keeps a private SharedPreferences file, named by Global.MY_SHARED_PREFERENCES, inside an
 * activity so it has a Context to open it. Each method reopens the file into the shared field
 * before using it. Reads scan every entry for a key matched without regard to case, and writes and
 * clears go through an editor with apply. On creation the activity prints both stored values,
 * clears the file, then prints them again.
 */
package ixdeno.client.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import ixdeno.client.utils.Global;

import java.util.Map;

public class MySharedPreferences extends AppCompatActivity {

    /**
     * Reassigned at the start of each method, so it only holds the handle opened last.
     */
    SharedPreferences sharedpreferences;


    public String getAndroidId(){
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void getDeviceDetails(){
        String manufacturer=Build.DEVICE;
        String device_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getEmailFromSharedPreferences() {
        sharedpreferences=getSharedPreferences(Global.MY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Map<String,?> keys = sharedpreferences.getAll();
        String email=null;
        for(Map.Entry<String,?> entry : keys.entrySet()){
            // Case is ignored, so a key stored as "UserId" also matches; the first match in map
            // order wins. The result stays null when no key matches, and the cast throws if the
            // stored value is not a String.
            if(entry.getKey().equalsIgnoreCase(Global.SP_USERID_KEY)){
                email=(String)entry.getValue();
                break;
            }
        }
        return email;
    }

    public String getVerifiedStatusFromSharedPreferences() {
        sharedpreferences=getSharedPreferences(Global.MY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Map<String,?> keys = sharedpreferences.getAll();
        String verifiedStatus=null;
        for(Map.Entry<String,?> entry : keys.entrySet()){
            if(entry.getKey().equalsIgnoreCase("verified_status")){
                verifiedStatus=(String)entry.getValue();
                break;
            }
        }
        return verifiedStatus;
    }

    public void putSharedPreferences(String key,String value){
        sharedpreferences=getSharedPreferences(Global.MY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedpreferences.edit();
        sharedPreferencesEditor.putString(key,value);
        // apply changes the in-memory copy at once and writes to disk later, so reads in this
        // process see the value straight away.
        sharedPreferencesEditor.apply();
    }

    public void clearSharedPreferences(){
        sharedpreferences=getSharedPreferences(Global.MY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        sharedpreferences.edit().clear().apply();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getDeviceDetails();
        System.out.println(getEmailFromSharedPreferences());
        System.out.println(getVerifiedStatusFromSharedPreferences());
        // The clear is applied in memory at once, so the two reads after it print null.
        clearSharedPreferences();
        System.out.println(getEmailFromSharedPreferences());
        System.out.println(getVerifiedStatusFromSharedPreferences());
    }
}
