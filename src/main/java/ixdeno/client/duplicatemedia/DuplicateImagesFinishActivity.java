/*
 * Shows the outcome of a duplicate image deletion and offers a way home or a new scan. onCreate
 * lays out the screen, and init reads the deleted count and recovered space from the launching
 * Intent and renders them as bold HTML text. The two buttons, the up arrow and the back key each
 * start a new activity instead of returning to the previous one.
 */
package ixdeno.client.duplicatemedia;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import ixdeno.client.BaseMenuActivity;
import ixdeno.client.LaunchActivity;
import ixdeno.client.R;

public class DuplicateImagesFinishActivity extends BaseMenuActivity {

    private Button homeBtn,findAgainBtn;
    private TextView DuplicateImageDeleteInfo;
    private int numberOfDuplicateImages;
    private String memoryFreedup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_images_finish);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        init();
        setActionBarIcon();
        initSetOnClickListeners();
    }

    private void init() {
        DuplicateImageDeleteInfo = (TextView) findViewById(R.id.duplicateimage_deleteinfo);
        homeBtn = (Button) findViewById(R.id.duplicateimage_home_btn);
        findAgainBtn = (Button) findViewById(R.id.duplicateimage_find_again_btn);

        Intent intent = getIntent();

        // The extra keys must match those written by DuplicateImagesActivity; a missing count
        // reads as 0 and a missing size as null, which string concatenation shows as "null".
        numberOfDuplicateImages =intent.getIntExtra("numberOfDuplicateImages",0);
        memoryFreedup=intent.getStringExtra("memoryFreedup");

        // Html.fromHtml turns the b and br tags into bold runs and a line break.
        DuplicateImageDeleteInfo.setText(Html.fromHtml("Duplicate images deleted: <b>" + numberOfDuplicateImages + "</b><br>Space recovered: <b>" + memoryFreedup + "</b>"));
    }

    /**
     * Back starts LaunchActivity and does not call super, so this screen is not finished and the
     * user does not go back to the scan screen.
     */
    @Override
    public void onBackPressed() {
        Intent homeIntent = new Intent(this, LaunchActivity.class);
        startActivity(homeIntent);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Unlike on the scan screen, the duplicate images entry stays visible here so a new scan
        // can start from the menu; the base menu must contain that item.
        MenuItem duplicateMediaMenuItem = menu.findItem(R.id.action_duplicateimages);
        duplicateMediaMenuItem.setVisible(true);
        return true;

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setActionBarIcon() {
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setIcon(null);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setElevation(0);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void initSetOnClickListeners() {

        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DuplicateImagesFinishActivity.this, LaunchActivity.class);
                startActivity(intent);
            }
        });


        findAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a fresh DuplicateImagesActivity, whose onCreate resets the selection and
                // runs a new scan.
                Intent intent = new Intent(DuplicateImagesFinishActivity.this, DuplicateImagesActivity.class);
                startActivity(intent);
            }
        });

    }
}
