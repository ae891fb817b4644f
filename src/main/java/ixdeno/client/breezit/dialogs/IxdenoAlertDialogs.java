/*
 * Asks the user to confirm a disconnect in one of two dialog forms and reports the choice through
 * Callback, with 1 for disconnect and, in the AlertDialog form, 0 for declining.
 */
package ixdeno.client.breezit.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ixdeno.client.R;

public class IxdenoAlertDialogs {
	
	/**
	 * Disconnect dismisses the dialog and calls the callback with 1. The keep-connected
	 * button only dismisses it.
	 */
	public void showCustomConfirmationDialog_ForDisconnect(Context context, String msg, final Callback callback){
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.sharefiles_receiver_disconnect);
		TextView body = (TextView)dialog.findViewById(R.id.receiver_disconnect_message_body);
		TextView keepConnectedBtn= (TextView)dialog.findViewById(R.id.receiver_disconnect_keep_me_connected_btn);
		TextView disconnectBtn= (TextView)dialog.findViewById(R.id.receiver_disconnect_disconnect_btn);
		
		body.setText(msg);
		
		keepConnectedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dialog.dismiss();
            }
        });

		disconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dialog.dismiss();
            	callback.onConfirmation(1);
            }
        });
		dialog.show();
	}
	
	/**
	 * Builds a non-cancelable AlertDialog with a red, centered title; the platform dismisses it on
	 * either button before the callback gets 1 or 0. Any exception while building or showing is
	 * printed, and the dialog may then not appear.
	 */
	public void showConfirmationDialog_ForDisconnect(Context context, String title, String message, final Callback callback){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			// Title
			TextView tv = new TextView(context);
			tv.setPadding(0, 25, 0, 20); 
			tv.setText(title); 
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setTextSize(20);
			tv.setTextColor(Color.RED);

			builder.setCustomTitle(tv);
			// Message
			builder.setMessage(message);
			// Not cancelable
			builder.setCancelable(false);

			// Yes button
			builder.setPositiveButton("Disconnect", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onConfirmation(1);
				}
			});

			// No button
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int id) {
					callback.onConfirmation(0);
				}
			});
			// builder.show() creates and shows the dialog, which must happen before the message
			// view can be found and restyled.
			AlertDialog alert = builder.show();
			TextView messageText = (TextView)alert.findViewById(android.R.id.message);
			if (messageText!=null) {
				messageText.setGravity(Gravity.CENTER);
			}
			alert.show();
			
			// getButton returns the button only after the dialog has been shown, which is why this
			// comes after show.
			Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			positiveButton.setTextColor(Color.RED);

		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	

	/**
	 * Receives the user's choice: 1 for disconnect, 0 for declining in the AlertDialog form. The
	 * custom dialog's keep-connected button calls nothing.
	 */
	public static interface Callback{
		public void onConfirmation(int action);
	}
	
}
