package ixdeno.client.breezit.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The terms of the refer-and-earn programme (ReferActivity), shown in a plain dialog with an OK
 * button. The code gives no terms: the dialog shows a placeholder line.
 */
public class TermsAndConditionsDialog {

	private static final String TITLE = "Terms and conditions";

	private static final String TERMS = "The terms of the programme go here.";

	public TermsAndConditionsDialog() {
	}

	public void showTermsAndConditionsDialog(Context context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(TITLE);
			builder.setMessage(TERMS);
			builder.setCancelable(true);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
