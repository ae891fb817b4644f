package ixdeno.client.breezit.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The terms of the refer-and-earn programme (ReferActivity), shown in a plain dialog with an OK
 * button.
 */
public class TermsAndConditionsDialog {

	private static final String TITLE = "Terms and conditions";

	private static final String TERMS =
			"1. Share your referral link with friends. You earn points when a friend installs Ixdeno through your link.\n\n"
			+ "2. Your available and redeemed points are shown on the Refer and earn screen.\n\n"
			+ "3. Points can be redeemed for a voucher (mobile recharge, wallet recharge, food coupon or shopping coupon) "
			+ "once your available points cover the points the voucher needs. Redeemed points are deducted from your balance.\n\n"
			+ "4. The voucher is sent to the email address you enter when you redeem.\n\n"
			+ "5. Points have no cash value and cannot be transferred.\n\n"
			+ "6. Ixdeno may change or end the programme at any time.";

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
