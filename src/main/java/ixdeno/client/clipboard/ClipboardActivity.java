/*
 * Screen for viewing and editing clipboard text that is shared with connected devices through
 * ClipboardImpl. On create it loads stored text in the background, then asks connected devices for
 * theirs, and registers itself as a ClipboardListener so text arriving later is shown through
 * setClipboardTextInUIOnUiThread. Edits are debounced into ClipboardImpl's in-memory text, and a
 * scheduled task writes that text to file and broadcasts it every five seconds. Copy and paste
 * buttons move text between the editor and the system clipboard, using the pre-Honeycomb text API
 * or ClipData depending on SDK level. Back press and destroy shut the scheduler down, and
 * onRestart recreates and restarts it if it was shut down.
 */
package ixdeno.client.clipboard;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import ixdeno.client.BaseMenuActivity;
import ixdeno.client.LaunchActivity;
import ixdeno.client.R;
import ixdeno.client.log.Log;
import ixdeno.client.utils.Global;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class ClipboardActivity extends BaseMenuActivity implements
		ClipboardListener {

	RelativeLayout clipboardCopy;

	RelativeLayout clipboardPaste;

	RelativeLayout clipboardSelect;

	RelativeLayout clipboardSelectall;

	LinearLayout clipboardInfoLL;

	ScrollView clipboardSV;

	EditText clipboardET;

	TextView clipboardInfoTV;

	Context context;

	/**
	 * Bound to the main looper, so the debounced edit runnables run on the UI thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The pending debounce task; each edit cancels the previous one before posting a new one.
	 */
	Runnable workRunnable;

	private int INITIAL_DELAY_FOR_SEND_TEXT = 5;

	private int TIME_GAP_FOR_SEND_TEXT = 5;

	/**
	 * Replaced in onRestart, because an executor that has been shut down cannot accept new tasks.
	 */
	private ScheduledExecutorService scheduledExecutorForSendClipBoardText = Executors
			.newScheduledThreadPool(1);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clipboard);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		readUIFields();
		resetVariables();
		setActionBarIcon();
		setOnClickListeners();
		// The listener is registered before the stored text is loaded, so any text the load pushes
		// to listeners reaches this screen.
		ClipboardImpl.SINGLETON.addClipboardListener(this);
		

		readClipboardFromMemoryOrPropertiesFileAndDisplayInUI();
		initSendClipboardTextToAllConnectedDevices();

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Clearing what super just saved means view state such as the editor text is not restored
		// on recreation; onCreate reloads the text from ClipboardImpl instead.
		savedInstanceState.clear();
	}

	private void readUIFields() {

		clipboardInfoLL = (LinearLayout) findViewById(R.id.clipboardInfoLL);
		clipboardInfoTV = (TextView) findViewById(R.id.clipboardInfoTV);
		clipboardSV = (ScrollView) findViewById(R.id.clipboardSV);
		clipboardET = (EditText) findViewById(R.id.clipboardET);
		clipboardCopy = (RelativeLayout) findViewById(R.id.clipboardCopyRL);
		clipboardPaste = (RelativeLayout) findViewById(R.id.clipboardPasteRL);
		clipboardSelect = (RelativeLayout) findViewById(R.id.clipboardSelectRL);
		clipboardSelectall = (RelativeLayout) findViewById(R.id.clipboardSelectallRL);

		// The info panel stays visible until text is first set, which switches to the editor view.
		showInfoView();

	}

	private void resetVariables() {

		context = this;
		// Creates the shared executor only if no other screen has created it yet.
		if (Global.executor == null) {
			Global.executor = Executors.newFixedThreadPool(Global.nThreads);
		}

	}

	private void showInfoView() {

		clipboardSV.setVisibility(View.GONE);
		clipboardInfoLL.setVisibility(View.VISIBLE);

	}

	private void showClipboardView() {

		clipboardInfoLL.setVisibility(View.GONE);
		clipboardSV.setVisibility(View.VISIBLE);

	}

	
	private void setOnClickListeners() {

		clipboardET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(final Editable s) {
				try {
					// Debounce: with keystrokes 100 ms apart, each one cancels the pending task
					// and only the last task runs, 500 ms after the final keystroke.
					handler.removeCallbacks(workRunnable);
					workRunnable = new Runnable() {
						@Override
						public void run() {
							// Reads the editor's text when the task runs, not the Editable passed
							// to the callback, so the latest text is stored.
							ClipboardImpl.SINGLETON.clipboardTextFromMemory = clipboardET
									.getText().toString();
							
						}
					};
					handler.postDelayed(workRunnable, 500/* delay */);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ClipboardActivity.this,
							"Could not copy clipboard to memory",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		clipboardCopy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					int start = clipboardET.getSelectionStart();
					int end = clipboardET.getSelectionEnd();
					// An empty text or a caret with nothing selected (end equal to start) gets a
					// hint instead of a copy.
					if (clipboardET.getText() == null || end <= start) {
						Toast.makeText(ClipboardActivity.this,
								"Select text to copy", Toast.LENGTH_LONG)
								.show();
					} else {
						String selectedText = clipboardET
								.getText()
								.toString()
								.substring(
										clipboardET.getSelectionStart(),
										clipboardET.getSelectionEnd());

						// Below Honeycomb only the android.text ClipboardManager exists; newer
						// levels set a ClipData primary clip.
						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {

							android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							clipboard.setText(selectedText);
							Toast.makeText(ClipboardActivity.this,
									"Selected text copied", Toast.LENGTH_SHORT)
									.show();

						} else {
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							android.content.ClipData clip = android.content.ClipData
									.newPlainText("WordKeeper", selectedText);
							clipboard.setPrimaryClip(clip);
							Toast.makeText(ClipboardActivity.this,
									"Selected text copied", Toast.LENGTH_SHORT)
									.show();
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ClipboardActivity.this,
							"Could not copy UI text to clipboard",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		clipboardPaste.setOnClickListener(new OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {

				try {

					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {

						android.text.ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

						if (clip == null || clip.getText() == null) {
							Toast.makeText(ClipboardActivity.this,
									"No text available to paste",
									Toast.LENGTH_LONG).show();
						} else {
							int start = clipboardET.getSelectionStart();
							// Inserts at the caret position without replacing any selected text.
							clipboardET.getText().insert(start, clip.getText());
						}

					} else {

						android.content.ClipboardManager clip = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

						// Each link of the chain is checked, because there may be no clipboard
						// service, no primary clip, or no first item.
						if (clip == null || clip.getPrimaryClip() == null
								|| clip.getPrimaryClip().getItemAt(0) == null) {
							Toast.makeText(ClipboardActivity.this,
									"No text available to paste",
									Toast.LENGTH_LONG).show();
						} else {

							final android.content.ClipData.Item item = clip
									.getPrimaryClip().getItemAt(0);
							// A clip item may hold a URI or an intent instead of text, in which
							// case getText is null.
							if (item.getText() == null) {
								Toast.makeText(ClipboardActivity.this,
										"No text available to paste",
										Toast.LENGTH_LONG).show();
							} else {
								int start = clipboardET.getSelectionStart();
								clipboardET.getText().insert(start,
										item.getText());
							}

						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ClipboardActivity.this,
							"Could not paste clipboard text to UI",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		clipboardSelect.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					Toast.makeText(ClipboardActivity.this, "Select: To Be Done",
							Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ClipboardActivity.this,
							"Could not select from UI", Toast.LENGTH_SHORT)
							.show();
				}

			}
		});

		clipboardSelectall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					// With no text there is nothing to select, so the click does nothing.
					if (clipboardET.getText() == null
							|| clipboardET.getText().length() == 0) {
						return;
					} else {
						clipboardET.selectAll();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ClipboardActivity.this,
							"Could not select all text from UI",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The action bar's up arrow behaves like the back key.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so this activity is not finished; the scheduler is
		// stopped and LaunchActivity is started on top.
		scheduledExecutorForSendClipBoardText.shutdown();
		Intent intent = new Intent(ClipboardActivity.this, LaunchActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only a scheduler stopped by a back press is rebuilt, so returning to this screen does
		// not add a second send task.
		if (scheduledExecutorForSendClipBoardText.isShutdown()) {
			scheduledExecutorForSendClipBoardText = Executors
					.newScheduledThreadPool(1);
			initSendClipboardTextToAllConnectedDevices();
		}
	}

	@Override
	protected void onDestroy() {
		scheduledExecutorForSendClipBoardText.shutdown();
		// Unregistering here stops ClipboardImpl from calling back into a destroyed activity.
		ClipboardImpl.SINGLETON.removeClipboardListener(this);
		super.onDestroy();
	}

	private void setActionBarIcon() {
		try {

			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {

				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setIcon(null);

				actionBar.setDisplayShowTitleEnabled(true);

				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setTitle(Html
						.fromHtml("<font color='#456D87'>Clipboard</font>"));

				actionBar.setElevation(0.0f);

				// The back arrow drawable is tinted with the text colour so it matches the
				// coloured title.
				final Drawable upArrow = getResources().getDrawable(
						R.drawable.abc_ic_ab_back_material);
				upArrow.setColorFilter(getResources().getColor(
						R.color.textColor), PorterDuff.Mode.SRC_ATOP);
				actionBar.setHomeAsUpIndicator(upArrow);

			}

		} catch (Exception e) {
			Log.logExceptionWithSysout(e);
		}
	}

	@Override
	public void setClipboardTextInUIOnUiThread(final String clipboardText,
			final boolean writeToMemoryAndFile) {

		// Listener callbacks may come from any thread, so the view update is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setClipboardTextInUI(clipboardText, writeToMemoryAndFile);
			}
		});

	}

	private void setClipboardTextInUI(String clipboardText,
			boolean writeToMemoryAndFile) {

		try {
			
			// Null clears both the editor and the in-memory text to an empty string.
			if (clipboardText == null) {

				clipboardET.setText("");

				// Set in memory
				ClipboardImpl.SINGLETON.clipboardTextFromMemory = "";
				
			} else {

				clipboardET.setText(clipboardText);

				// Set in memory
				ClipboardImpl.SINGLETON.clipboardTextFromMemory = clipboardText;
			}

			// View state
			showClipboardView();

			// Start editing at the end of the text
			clipboardET.requestFocus();
			// Puts the caret after the last character; for a 12-character text the selection
			// becomes 12.
			clipboardET.setSelection(clipboardET.getText().length());
			
			// When false only the editor and the in-memory text change and the properties file is
			// left as it is.
			if (!writeToMemoryAndFile) {
				return;
			} else {
				// Write to file
				ClipboardImpl.SINGLETON
						.writeToClipboardPropertiesFile(clipboardText);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@SuppressLint("NewApi")
	private void readClipboardFromMemoryOrPropertiesFileAndDisplayInUI() {

		// The load runs on ClipboardImpl's own executor; onPostExecute runs on the UI thread only
		// after the load, so local text is read before connected devices are asked for theirs.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				try {

					ClipboardImpl.SINGLETON
							.readClipboardFromMemoryOrPropertiesFileAndDisplayInUI();

				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;

			}

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected void onPostExecute(Void result) {

				ClipboardImpl.SINGLETON.requestClipboardTextFromAllConnectedDevices();

			}

		}.executeOnExecutor(ClipboardImpl.SINGLETON.clipboardExecutor);

	}

	private void initSendClipboardTextToAllConnectedDevices() {

		Runnable sendClipboardTextToAllRunnable = new Runnable() {

			@Override
			public void run() {

				try {

					// Write to file and broadcast
					ClipboardImpl.SINGLETON
							.writeToClipboardPropertiesFileAndBroadcast();

				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};

		scheduledExecutorForSendClipBoardText.scheduleAtFixedRate(
				sendClipboardTextToAllRunnable, INITIAL_DELAY_FOR_SEND_TEXT,
				TIME_GAP_FOR_SEND_TEXT, TimeUnit.SECONDS);

	}

}
