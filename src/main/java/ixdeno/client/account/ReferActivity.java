/*
 * Runs the refer-and-earn screen. It loads the user's point totals from the server, lets the user
 * share a referral link, pick a voucher the points can cover, and send a redeem request with an
 * email address. The screen moves between three panels by switching their visibility: reward
 * details, the voucher list and the submit form. Back navigation undoes these steps one at a time.
 * Both server calls run as AsyncTasks on the shared Global.executor, which init creates if it is
 * absent, and their results return on the UI thread to update the points fields and labels. The
 * cached totals availablePointsToRedeem and redeemedPoints decide which vouchers can be chosen and
 * submitted; after a successful redeem they are changed locally rather than fetched again.
 */
package ixdeno.client.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;

import ixdeno.client.BaseMenuActivity;
import ixdeno.client.LaunchActivity;
import ixdeno.client.R;
import ixdeno.client.breezit.dialogs.TermsAndConditionsDialog;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.ReferUtil;
import ixdeno.client.utils.Util;

import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Keeps all screen state in plain fields that are read and written only on the UI thread; the
 * background steps take final parameters and hand their results back through onPostExecute.
 */
public class ReferActivity extends BaseMenuActivity {

    Context context;

    private RelativeLayout rewardDetailsRL;
    private RelativeLayout rewardsExploreBtnLL;
    private RelativeLayout inviteFriendsBtnRL;

    private RelativeLayout redeemDetailsRL;
    private ScrollView redeemDetailsScrollView;
    private ImageView redeemDetailsCloseImg;

    private CardView mobileVoucherCV;
    private CardView walletRechargeCV;
    private CardView foodCouponCV;
    private CardView shoppingCouponCV;

    private TextView termsAndConditionsBtn;

    private TextView selectedVoucherTV;
    private TextView voucherPointsTV;

    private EditText redeemUserEmail;
    private EditText redeemComments;

    private ScrollView redeemSubmitScrollView;
    private LinearLayout redeemSubmitViewBackBtn;
    private LinearLayout redeemSubmitBtn;

    private TextView redeemSubmitStatus;
    /**
     * Set once in init. When it is false the earnings fetch is skipped and both totals stay at 0,
     * so every voucher tap reports too few points.
     */
    boolean isNetworkAvailable = false;
    private TextView availablePointsToRedeemTV;
    private TextView redeemedPointsTV;

    /**
     * Cached from the server reply and lowered after each successful redeem. It starts at 0, so
     * vouchers cannot be chosen until the fetch returns.
     */
    int availablePointsToRedeem = 0;
    int redeemedPoints = 0;

    /**
     * Label and cost of the voucher chosen last. The voucher handlers set both together, and the
     * submit and result code read them.
     */
    String selectedVoucher = "Selected voucher";
    int pointsToRedeem = 0;

    /**
     * Store link that carries the device id as referrer. init builds it and inviteFriends shares
     * it; it stays null if init fails before the line that builds it.
     */
    String referralLink;

    /**
     * Intent extra read in onCreate that decides where the home button leads.
     */
    String comingFrom;
    SharedPreferences sharedpreferences;

    //Points required to redeem each product
    int mobileRechargeRedeemPoints = 150;
    /**
     * Costs are compared with availablePointsToRedeem: with 300 points, mobile (150) and wallet
     * (250) open the form, while food (400) and shopping (500) show a toast.
     */
    int walletRechargeRedeemPoints = 250;
    int foodCouponRedeemPoints = 400;
    int shoppingCouponRedeemPoints = 500;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_refer_and_earn);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        comingFrom = getIntent().getStringExtra("comingFrom");

        // init must run before initSetOnClickListeners, which uses the views it finds. A null view
        // there throws, and the try stops binding the remaining listeners.
        init();
        setActionBarIcon();
        initSetOnClickListeners();
    }

    private void init() {
        try {
            rewardDetailsRL = findViewById(R.id.reward_details_rl);
            rewardsExploreBtnLL = findViewById(R.id.rewards_explore_btn_rl);
            inviteFriendsBtnRL = findViewById(R.id.rewards_invite_btn_rl);

            redeemDetailsScrollView = findViewById(R.id.redeem_details_sv);
            redeemDetailsRL = findViewById(R.id.redeem_details_root_rl);
            redeemDetailsCloseImg = findViewById(R.id.redeem_details_close_img);

            mobileVoucherCV = findViewById(R.id.mobile_voucher_cv_1);
            walletRechargeCV = findViewById(R.id.wallet_recharge_cv_2);
            foodCouponCV = findViewById(R.id.food_coupon_cv_3);
            shoppingCouponCV = findViewById(R.id.shopping_coupon_cv_4);

            termsAndConditionsBtn = findViewById(R.id.terms_and_conditions_btn);

            selectedVoucherTV = findViewById(R.id.selected_voucher_label);
            voucherPointsTV = findViewById(R.id.voucher_points_label);

            redeemUserEmail = findViewById(R.id.input_fromemail);
            redeemComments = findViewById(R.id.input_comments);

            redeemSubmitScrollView = findViewById(R.id.redeem_submit_sv);
            redeemSubmitViewBackBtn = findViewById(R.id.redeem_submit_back_btn_ll);
            redeemSubmitBtn = findViewById(R.id.redeem_submit_btn_ll);

            redeemSubmitStatus = findViewById(R.id.redeem_submit_status);
            availablePointsToRedeemTV = findViewById(R.id.my_available_points_to_redeem);
            redeemedPointsTV = findViewById(R.id.redeemed_points);

            // Global.executor is shared state created lazily here. Both AsyncTasks in this class
            // run on it, so it must exist before getMyEarningsFromServer is called below.
            if(Global.executor == null){
                Global.executor = Executors.newFixedThreadPool(Global.nThreads);
            }

            if (Util.isNetworkAvailable(getApplicationContext())) {
                isNetworkAvailable = true;
            } else {
                Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
            }
            // showConfirmationInUI later uses context to look up the dialog icon.
            context = this;

            if (isNetworkAvailable) {
                getMyEarningsFromServer(Global.DEVICEID_OR_SERIAL);
            }

            referralLink = "https://play.google.com/store/apps/details?id=ixdeno.client&referrer=" + Global.DEVICEID_OR_SERIAL;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The deepest panel is checked first. From the form, back returns to the voucher list;
        // from the list, it returns to the reward details; only when neither is showing does the
        // activity handle back itself.
        if(redeemSubmitScrollView != null && redeemSubmitScrollView.getVisibility() == View.VISIBLE){
            redeemSubmitViewBackBtn_Onclick();

        }else if(redeemDetailsRL != null && redeemDetailsRL.getVisibility() == View.VISIBLE){
            redeemDetailsCloseImg_Onclick();

        }else{
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int menuItemId = item.getItemId();
        if (menuItemId == android.R.id.home) {
            // When comingFrom equals "fcm" in any letter case, home starts LaunchActivity instead
            // of stepping back, and this activity is not finished.
            if(comingFrom != null && comingFrom.equalsIgnoreCase("fcm")){
                startActivity(new Intent(this, LaunchActivity.class));

            }else{
                onBackPressed();
            }

            return true;
        } else if (menuItemId == R.id.action_search) {
            Toast toast = Toast.makeText(this, "To Be Done...", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setActionBarIcon() {
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initSetOnClickListeners(){
        try{
            // Explore swaps the reward details for the voucher list, and
            // redeemDetailsCloseImg_Onclick reverses the swap.
            rewardsExploreBtnLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rewardDetailsRL.setVisibility(View.GONE);
                    redeemDetailsRL.setVisibility(View.VISIBLE);
                }
            });

            redeemDetailsCloseImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    redeemDetailsCloseImg_Onclick();
                }
            });

            mobileVoucherCV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mobileVoucherCV_Onclick();
                }
            });

            walletRechargeCV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    walletRechargeCV_Onclick();
                }
            });

            foodCouponCV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    foodCouponCV_Onclick();
                }
            });

            shoppingCouponCV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shoppingCouponCV_Onclick();
                }
            });

            redeemSubmitViewBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    redeemSubmitViewBackBtn_Onclick();
                }
            });

            redeemSubmitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    redeemSubmitBtn_Onclick();
                }
            });

            inviteFriendsBtnRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inviteFriends();
                }
            });

            termsAndConditionsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new dialog object is made on each tap and shown over this activity.
                    TermsAndConditionsDialog g = new TermsAndConditionsDialog();
                    g.showTermsAndConditionsDialog(ReferActivity.this);
                }
            });

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Every voucher handler follows the same pattern: compare the cached total with the cost, show
     * a toast if it falls short, and otherwise record the choice and open the form.
     */
    private void mobileVoucherCV_Onclick() {
        try{
            if(availablePointsToRedeem < mobileRechargeRedeemPoints){
                Toast.makeText(this, "You do not have enough points to redeem mobile recharge", Toast.LENGTH_LONG).show();
            }else{
                selectedVoucher = "Mobile recharge";
                pointsToRedeem = mobileRechargeRedeemPoints;
                setRedeemViewLabels();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void walletRechargeCV_Onclick() {
        try{
            if(availablePointsToRedeem < walletRechargeRedeemPoints){
                Toast.makeText(this, "You do not have enough points to redeem wallet recharge", Toast.LENGTH_LONG).show();
            }else{
                selectedVoucher = "Wallet recharge";
                pointsToRedeem = walletRechargeRedeemPoints;
                setRedeemViewLabels();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void foodCouponCV_Onclick() {
        try{
            if(availablePointsToRedeem < foodCouponRedeemPoints){
                Toast.makeText(this, "You do not have enough points to redeem food coupon", Toast.LENGTH_LONG).show();
            }else{
                selectedVoucher = "Food coupon";
                pointsToRedeem = foodCouponRedeemPoints;
                setRedeemViewLabels();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void shoppingCouponCV_Onclick() {
        try{
            if(availablePointsToRedeem < shoppingCouponRedeemPoints){
                Toast.makeText(this, "You do not have enough points to redeem shopping coupon", Toast.LENGTH_LONG).show();
            }else{
                selectedVoucher = "Shopping coupon";
                pointsToRedeem = shoppingCouponRedeemPoints;
                setRedeemViewLabels();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Switches from the voucher list to the form and clears the email, comments and any earlier
     * status, so each choice starts fresh. Call it only after selectedVoucher and pointsToRedeem
     * are set, because it copies them into the labels.
     */
    private void setRedeemViewLabels(){
        redeemDetailsScrollView.setVisibility(View.GONE);
        redeemSubmitScrollView.setVisibility(View.VISIBLE);

        redeemUserEmail.setText("");
        redeemComments.setText("");
        redeemSubmitStatus.setText("");
        selectedVoucherTV.setText(selectedVoucher);
        voucherPointsTV.setText("("+pointsToRedeem+" points)");
    }

    /**
     * Validates the email, checks the points again, then starts the request. The local totals
     * change only when the reply reports success.
     */
    private void redeemSubmitBtn_Onclick() {
        try{
            if(!validateRecipients()){
                return;
            }
            // The voucher was checked against the points when it was picked; a redeem since then
            // may have left too few.
            if(availablePointsToRedeem < pointsToRedeem){
                Toast.makeText(this, "You do not have enough points to redeem " + selectedVoucher.toLowerCase(), Toast.LENGTH_LONG).show();
                return;
            }
            // Both fields are trimmed before sending, and the comments may be empty.
            String sender = redeemUserEmail.getText().toString().trim();
            String comments = redeemComments.getText().toString().trim();

            redeemMyReferralPoints(Global.DEVICEID_OR_SERIAL, sender, pointsToRedeem, comments);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void redeemDetailsCloseImg_Onclick() {
        try{
            redeemDetailsRL.setVisibility(View.GONE);
            rewardDetailsRL.setVisibility(View.VISIBLE);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void redeemSubmitViewBackBtn_Onclick(){
        try{

            redeemSubmitScrollView.setVisibility(View.GONE);
            redeemDetailsScrollView.setVisibility(View.VISIBLE);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Trims before checking, so an entry of only spaces counts as empty. Either error is shown on
     * the email field and stops the submit.
     */
    private boolean validateRecipients() {

        String emailto = redeemUserEmail.getText().toString();
        if (emailto.trim().length() > 0)
        {
            if (emailValidation(emailto.trim())){
                return true;
            } else {
                redeemUserEmail.setError("Enter a valid email address");
                return false;
            }
        }
        else
        {
            redeemUserEmail.setError("Email cannot be empty");
            return false;
        }
    }

    /**
     * True only for a non-empty string that fully matches the platform's EMAIL_ADDRESS pattern.
     */
    private boolean emailValidation(final String email)
    {
        return !email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches();

    }

    private void inviteFriends(){
        // Opens the system share chooser with the referral link as plain text.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, referralLink);
        startActivity(Intent.createChooser(sendIntent, "Invite friends..."));
    }




    /*
     * Sends the redeem request to the server in the background
     * */
    private void redeemMyReferralPoints(final String referrer, final String referralEmail, final int redeemPoints, final String redeemComments){

        // Calls ReferUtil.redeemMyEarnings off the UI thread on Global.executor and passes its
        // result to showConfirmationInUI on the UI thread.
        new AsyncTask<Void, Void, Boolean>() {
            // The submit button stays off while the request runs, so a second tap sends nothing.
            protected void onPreExecute(){
                redeemSubmitBtn.setEnabled(false);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return ReferUtil.redeemMyEarnings(referrer, referralEmail, redeemPoints, redeemComments);
            }

            protected void onPostExecute(Boolean success){
                // Enabled again before the dialog appears, so the user can retry after a failure.
                redeemSubmitBtn.setEnabled(true);
                showConfirmationInUI(success);
            }
        }.executeOnExecutor(Global.executor);
    }

    /**
     * Shows the result of a redeem request and, on success, updates the displayed points.
     */
    private void showConfirmationInUI(boolean success) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Redeem");

        // The icon is looked up by resource name at run time through context, which init sets to
        // this activity.
        int imgId = context.getResources().getIdentifier("drawable/refer_gift", null, context.getPackageName());
        builder.setIcon(context.getResources().getDrawable(imgId));

        String msgStr ="<br>Could not receive your Redeem request <br><br>Please try again<br>";
        if(success){
            // On success the cached totals change locally. With 300 available and 100 redeemed, a
            // 250-point voucher leaves 50 available and 350 redeemed, so a second 250-point submit
            // is then refused.
            availablePointsToRedeem = availablePointsToRedeem - pointsToRedeem;
            redeemedPoints = redeemedPoints + pointsToRedeem;

            availablePointsToRedeemTV.setText(""+ availablePointsToRedeem);
            redeemedPointsTV.setText("* Redeemed points = "+ redeemedPoints);

            msgStr = "<br>Received your Redeem request <br><br>We will communicate through email for further updates<br>";
        }

        builder.setMessage( Html.fromHtml(msgStr) );
        builder.setCancelable(false);
        // Ok only closes the dialog, and setCancelable(false) makes it the only way to dismiss it.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alert = builder.create();
        // A reply that comes after the user left the screen has no window to show in.
        if(!isFinishing() && !isDestroyed()){
            alert.show();
        }

    }

    private void getMyEarningsFromServer(final String userId) {
        // Fetches the totals as a Map. Each key is read in its own try, so an entry that is
        // missing or of the wrong type becomes 0 without affecting the other, and a null map
        // leaves both at 0.
        new AsyncTask<Void, Void, Map>() {
            protected void onPreExecute() {
            }

            @Override
            protected Map doInBackground(Void... params) {
                return ReferUtil.calculateMyEarningsURL(userId);
            }

            protected void onPostExecute(Map map) {
                Integer redeemedPoints = 0;
                Integer availablePoints = 0;
                try {
                    redeemedPoints = (Integer) map.get("redeemedPoints");
                }catch(Exception e){
                    System.out.println(e.getMessage());
                }

                try {
                    availablePoints = (Integer) map.get("availablePointsToRedeem");
                }catch(Exception e){
                    System.out.println(e.getMessage());
                }

                // A null value from the map also becomes 0 here, before unboxing.
                showPointsInUI(redeemedPoints != null ? redeemedPoints : 0, availablePoints != null ? availablePoints : 0);
            }
        }.executeOnExecutor(Global.executor);
    }

    /**
     * Replaces the cached totals rather than adding to them, then refreshes both labels, so a late
     * reply overwrites any local change made after a redeem.
     */
    private void showPointsInUI(int redeemPoints, int availablePoints){
        try{
            redeemedPoints = redeemPoints;
            availablePointsToRedeem = availablePoints;

            availablePointsToRedeemTV.setText(""+ availablePointsToRedeem);
            redeemedPointsTV.setText("* Redeemed points = "+ redeemedPoints);

        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
