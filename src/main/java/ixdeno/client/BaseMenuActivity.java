/*
 * Shared options menu for the app's screens. onCreateOptionsMenu inflates one menu resource, tints
 * several titles with one fixed colour and decides which items show. onOptionsItemSelected sends
 * each chosen item to another screen, the exit dialog, a share chooser, or a toggle of the global
 * log-upload flag. Subclasses handle their own ids first and then call super, so these cases still
 * run. The upload-logs check mark is read from and written back to Global.UPLOAD_LOGS_TO_SERVER,
 * which keeps the menu and the flag in step across screens.
 */
package ixdeno.client;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;

import ixdeno.client.account.ReferActivity;
import ixdeno.client.clipboard.ClipboardActivity;
import ixdeno.client.duplicatemedia.DuplicateImagesActivity;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.LaunchActivityUtil;

/**
 * Holds no state of its own; everything it shows or changes lives in the menu resource or in
 * Global.
 */
public class BaseMenuActivity extends AppCompatActivity{


	
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) 
    { 
    		getMenuInflater().inflate(R.menu.menu_explorer, menu); 
	        // setOptionalIconsVisible exists only on the AppCompat MenuBuilder, so the cast is
	        // guarded; any other Menu type shows its overflow items without icons.
	        if(menu instanceof MenuBuilder){
	            MenuBuilder m = (MenuBuilder) menu;
	            m.setOptionalIconsVisible(true);
	        }
	        
	        // Each lookup assumes the id exists in menu_explorer; a missing id would return null,
	        // and the later getTitle or setVisible call on it would throw.
	        MenuItem miLogin = menu.findItem(R.id.action_login);
	    	MenuItem miLogout = menu.findItem(R.id.action_logout);
	    	MenuItem miPrivacyPolicy = menu.findItem(R.id.action_privacy_policy);
	    	MenuItem miMyCircle = menu.findItem(R.id.action_mycircle);
	    	MenuItem miDuplicateImages = menu.findItem(R.id.action_duplicateimages);
	    	MenuItem miUploadLogs = menu.findItem(R.id.action_upload_logs_to_server);
	    	MenuItem miRefer = menu.findItem(R.id.action_refer);
	    	MenuItem miSearch = menu.findItem(R.id.action_search);
			MenuItem miSendTo = menu.findItem(R.id.actionsendto);
	    	MenuItem miHistory = menu.findItem(R.id.action_history);
	    	MenuItem miClipboard = menu.findItem(R.id.action_clipboard);
	    	MenuItem miShareIxdeno = menu.findItem(R.id.action_share_ixdeno);
			MenuItem miExit = menu.findItem(R.id.action_exit);
			
			// Each tinted title is copied into a SpannableString with one ForegroundColorSpan from
			// 0 to length(), so the whole label takes the colour. Clipboard, upload logs and the
			// hidden items are left with the theme's default colour.
			SpannableString duplicateImagesString = new SpannableString(miDuplicateImages.getTitle().toString());
			duplicateImagesString.setSpan(new ForegroundColorSpan(Color.parseColor("#456D87")), 0, duplicateImagesString.length(), 0);
			miDuplicateImages.setTitle(duplicateImagesString);
			
			SpannableString historyString = new SpannableString(miHistory.getTitle().toString());
			historyString.setSpan(new ForegroundColorSpan(Color.parseColor("#456D87")), 0, historyString.length(), 0);
			miHistory.setTitle(historyString);
			
			SpannableString shareIxdenoString = new SpannableString(miShareIxdeno.getTitle().toString());
			shareIxdenoString.setSpan(new ForegroundColorSpan(Color.parseColor("#456D87")), 0, shareIxdenoString.length(), 0);
			miShareIxdeno.setTitle(shareIxdenoString);
			
	    	SpannableString referString = new SpannableString(miRefer.getTitle().toString());
			referString.setSpan(new ForegroundColorSpan(Color.parseColor("#456D87")), 0, referString.length(), 0);
			miRefer.setTitle(referString);
			

			SpannableString privacyPolicyString = new SpannableString(miPrivacyPolicy.getTitle().toString());
			privacyPolicyString.setSpan(new ForegroundColorSpan(Color.parseColor("#456D87")), 0, privacyPolicyString.length(), 0);
			miPrivacyPolicy.setTitle(privacyPolicyString);
			
		
			SpannableString exitString = new SpannableString(miExit.getTitle().toString());
			exitString.setSpan(new ForegroundColorSpan(Color.parseColor("#456D87")), 0, exitString.length(), 0);
			miExit.setTitle(exitString);
			
			
			
	    	// Duplicate images, history, share, clipboard, privacy policy, upload logs and exit are
	    	// visible. The other items stay in the inflated menu, so findItem still returns them for
	    	// the lookups above.
	    	miHistory.setVisible(true);
	    	miDuplicateImages.setVisible(true);
	    	// Refer is tinted above but hidden here, so its colour only shows if this visibility
	    	// changes.
	    	miRefer.setVisible(false);
	    	miShareIxdeno.setVisible(true);
	    	miClipboard.setVisible(true);
	    	miMyCircle.setVisible(false);
	    	miSearch.setVisible(false);
	    	miSendTo.setVisible(false);
	    	miLogin.setVisible(false);
	    	miLogout.setVisible(false);
	    	miPrivacyPolicy.setVisible(true);
	    	miExit.setVisible(true);
	
	        // The check mark is kept equal to the global flag.
	        if(Global.UPLOAD_LOGS_TO_SERVER){
	        	miUploadLogs.setChecked(true);
	        }else{
	        	miUploadLogs.setChecked(false);
	        }
	        
	        // The item is made visible after its check state is set, so its first display already
	        // matches the flag.
	        miUploadLogs.setVisible(true);
	    	
    		
        // Returning true is what makes the menu appear.
        return true; 
    } 
    
	/**
	 * Every case breaks out to the super call, so the returned value is whatever the superclass
	 * gives, even for items handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		switch(item.getItemId()){

		case R.id.action_privacy_policy:
            String url = "http://vendor.example/collab/privacy_policy/privacy_policy.html";
            // The page opens in whichever external app handles ACTION_VIEW for this URI.
            Intent privacyPolicyCIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(privacyPolicyCIntent);
			break;


			case R.id.action_exit:
	          // The exit confirmation is delegated to the shared LaunchActivityUtil singleton,
	          // with this activity passed in both arguments.
	          LaunchActivityUtil.SINGLETON.createExitDialog(this, this);
	          break;

	        case R.id.action_duplicateimages:
	        	Intent dupImagesIntent = new Intent(this, DuplicateImagesActivity.class);
				startActivity(dupImagesIntent);
	        	break;
	        case R.id.action_refer:
	        	Intent referIntent = new Intent(this, ReferActivity.class);
				startActivity(referIntent);
	        	break;
	        case R.id.action_history:
	        	Intent historyIntent = new Intent(this, HistoryActivity.class);
	        	startActivity(historyIntent);
	        	break;
	        case R.id.action_clipboard:
	        	Intent clipboardIntent = new Intent(this, ClipboardActivity.class);
	        	startActivity(clipboardIntent);
	        	break;
	        case R.id.action_upload_logs_to_server:
	        	 // The toggle reads the item's own check state rather than the flag; this works
	        	 // because onCreateOptionsMenu set the check from the flag. For example, with the
	        	 // flag true the item is checked, so a tap clears both.
	        	 if(item.isChecked()){
	                 item.setChecked(false);
	                 Global.UPLOAD_LOGS_TO_SERVER = false;
	             }else{
	                 item.setChecked(true);
	                 Global.UPLOAD_LOGS_TO_SERVER = true;
	             }
	            break;
	        case R.id.action_share_ixdeno:
	        	Intent sharingIntent = new Intent();
		        sharingIntent.setAction(Intent.ACTION_SEND);
		        sharingIntent.setType("text/plain");
	        	sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Ixdeno - File Sharing & Explorer Redefined");
		        sharingIntent.putExtra(Intent.EXTRA_TEXT, Global.shareIxdenoText);
		        // createChooser shows the app picker every time, even if the user has set a
		        // default app for sharing text.
		        startActivity(Intent.createChooser(sharingIntent, "Share Ixdeno with..."));
	            break;
	    }
		
		return super.onOptionsItemSelected(item);
	}
}
