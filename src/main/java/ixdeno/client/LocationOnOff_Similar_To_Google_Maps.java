package ixdeno.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import ixdeno.client.log.Log;

/**
 * Prompts the user to turn location on, which joining the sender's hotspot needs. Started by
 * breezit.HotspotConnector with startActivity, so nothing is returned. If location is already on,
 * the screen closes at once. Otherwise a dialog offers the system location settings, and the
 * screen closes after either choice.
 */
public class LocationOnOff_Similar_To_Google_Maps extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isLocationEnabled()) {
            finish();
            return;
        }

        showTurnOnLocationDialog();
    }

    /**
     * API 28 added a single switch for location. Before that, location counts as on when the GPS
     * or the network provider is on.
     */
    private boolean isLocationEnabled() {
        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return locationManager.isLocationEnabled();
            }
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Log.logException("LocationOnOff_Similar_To_Google_Maps -> isLocationEnabled(): " + e.getMessage(), e);
            return false;
        }
    }

    private void showTurnOnLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Turn on location");
        builder.setMessage("Location must be on to find and connect to the sender's hotspot.");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openLocationSettings();
                finish();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    private void openLocationSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (Exception e) {
            Log.logException("LocationOnOff_Similar_To_Google_Maps -> openLocationSettings(): " + e.getMessage(), e);
        }
    }
}
