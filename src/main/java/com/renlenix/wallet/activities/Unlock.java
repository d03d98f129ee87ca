/*
 * Gates access to the wallet behind a passphrase and offers a full reset when it is forgotten.
 * onCreate wires the password field, unlock button, help link and sound toggle; onResume and
 * onNewIntent both pass an intent to handleIntent, which clears the field and runs reset when the
 * reset extra is true. login checks the passphrase on a worker thread and reports back through two
 * Handlers, one restoring the unlock button and one showing toasts. The sound flag lives in
 * default shared preferences and is read both at startup and after a successful login. The help
 * dialog chains to the reset dialog, whose confirm button wipes data and opens Welcome.
 */
package com.renlenix.wallet.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renlenix.wallet.R;
import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.client.DropboxManager;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.LogUtil;
import com.renlenix.wallet.util.clipboard.ClipboardController;
import com.renlenix.wallet.util.security.CryptoException;

/**
 * The main activity that handles user login. User must provide a valid passphrase to access the Wallet.
 */
public class Unlock extends Activity {
	
	private static final String TAG = Unlock.class.getSimpleName();
	
	/**
	 * Preference key for the unlock sound flag; every read in this class defaults it to true, so a
	 * never-saved flag counts as on.
	 */
	public static final String PREFERENCE_SOUND_ON = "sound_on";
	/**
	 * Boolean intent extra; when true, handleIntent wipes the wallet through reset as soon as this
	 * activity handles the intent, whether at resume or through onNewIntent.
	 */
	public static final String EXTRA_RESET = "extra_reset";
	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; the help dialog's
	 * positive button opens the reset one.
	 */
	private static final int DIALOG_HELP = 1;
	private static final int DIALOG_RESET = 2;
	
	/**
	 * Disabled while a login attempt runs, so the button cannot start a second attempt until
	 * finishHandler enables it again.
	 */
	private FrameLayout unlock;
	private ProgressBar unlockProgress;
	private TextView unlockText;
	private EditText passwordView;
	private TextView help;
	private ImageView sound;
	
	/**
	 * Created on the UI thread, so it lets login's worker thread hide the spinner, enable the
	 * button and show the label again; login's finally block sends it one empty message after
	 * every attempt.
	 */
	private Handler finishHandler = new Handler() {
        public void handleMessage(Message msg) {
        	unlockProgress.setVisibility(View.GONE);
        	unlock.setEnabled(true);
        	unlockText.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Shows msg.obj as a toast on the UI thread; callToastHandler is its only sender, used from
     * login's worker thread.
     */
    private Handler toastHandler = new Handler() {
        public void handleMessage(Message msg) {
            String message = (String)msg.obj;
            makeToast(message);
        }
    };

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.i(TAG, "onCreate: " + getTaskId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unlock);
        
        // Keeps the soft keyboard open on this screen so the passphrase can be typed at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        
        passwordView = (EditText) findViewById(R.id.password);
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	// login when Go action is selected, or when enter key is pressed; a key also reports
            	// its release, which is left out
            	if ((actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
            			&& (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
					// The text comes from the view that fired the event, which is the password
					// field itself.
					login(v.getText().toString());
            	}
                // Returning true consumes every editor action, including the ignored key release,
                // so the keyboard does not apply its own default handling.
                return true;
            }
        });
        
        help = (TextView) findViewById(R.id.help);
        help.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		        showDialog(DIALOG_HELP);
		    }
		});
        
        sound = (ImageView) findViewById(R.id.sound);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The icon mirrors the stored flag, with on as the default for a fresh install.
        boolean soundOn = prefs.getBoolean(PREFERENCE_SOUND_ON, true);
        if (soundOn) {
        	sound.setImageResource(R.drawable.sound_low);
        } else {
        	sound.setImageResource(R.drawable.sound_mute);
        }
        sound.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggleSound();
		    }
		});
        
        unlock = (FrameLayout) findViewById(R.id.unlock);
        unlockProgress = (ProgressBar) findViewById(R.id.progress);
        unlockText = (TextView) findViewById(R.id.unlock_text);
        unlock.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Reads the field at click time, the same path the Go action and enter key take.
				login(passwordView.getText().toString());
		    }
		});
        
        BackgroundUtils.setBackground(findViewById(R.id.layout), this);
        BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header), findViewById(R.id.header_text), this);
        
        TextView headerText = (TextView) findViewById(R.id.header_text);
        headerText.setText(getString(R.string.unlock_header));
    }
	
	/**
	 * Toggles Wallet sound. Also updates the volume icon.
	 */
	private void toggleSound() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Uses the same default of true, so the first toggle on a fresh install turns sound off.
        boolean soundOn = prefs.getBoolean(PREFERENCE_SOUND_ON, true);
        
        // Toggle
        soundOn = !soundOn;
        
        // Save new value
        Editor editor = prefs.edit();
        editor.putBoolean(Unlock.PREFERENCE_SOUND_ON, soundOn);
        // commit writes synchronously, so the next read, for example in login after a successful
        // unlock, already sees the new value.
        editor.commit();
        if (soundOn) {
			makeToast(getString(R.string.unlock_sound_on));
			sound.setImageResource(R.drawable.sound_low);
		} else {
			makeToast(getString(R.string.unlock_sound_off));
			sound.setImageResource(R.drawable.sound_mute);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		LogUtil.i(TAG, "onResume: " + getTaskId());
		super.onResume();
		
		// Determine if user has Pro version installed
		WalletApplication.hasProVersion = isProVersionPresent();
		
		// Runs on every resume, so the password field is cleared each time the activity comes back
		// to the foreground.
		handleIntent(getIntent());
		
		// Make sure password is editable
		passwordView.setEnabled(true);
		passwordView.setFocusable(true);
		// Together with the always-visible soft input mode set in onCreate, this brings the
		// keyboard up on the field.
		passwordView.requestFocus();
	}

	/**
	 * Returns whether or not the Pro version of Wallet is present.
	 * @return
	 */
	private boolean isProVersionPresent() {
		boolean result = false;
		try {
			PackageManager pm = getPackageManager();
			// getPackageInfo throws NameNotFoundException when the package is not installed, which
			// is the usual false path; the null check only covers a null return.
			PackageInfo info = pm.getPackageInfo("com.renlenix.walletpro", 0);
			if (info != null) {
				result = true;
			} else {
				result = false;
			}
		} catch (NameNotFoundException e) {
			LogUtil.i(TAG, "PRO version of Wallet not present");
			result = false;
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		// Replaces the default back behaviour with a confirmation; super is never called, so back
		// only finishes the activity through the positive button.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		int sdkVersion = Build.VERSION.SDK_INT;
		// setIconAttribute exists from API 11 (Honeycomb); older versions get the fixed drawable,
		// which is why the NewApi lint warning is suppressed.
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			builder.setIconAttribute(android.R.attr.alertDialogIcon);
		} else {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		}
		
		builder.setTitle(getString(R.string.unlock_exit_title));
		builder.setMessage(getString(R.string.unlock_exit_text));
		builder.setPositiveButton(getString(R.string.unlock_exit_positive), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The clipboard is cleared on this confirmed exit path before finishing.
				ClipboardController.clearClipboard(Unlock.this);
				finish();
			}
		});
		// A null listener makes the negative button simply dismiss the dialog.
		builder.setNegativeButton(getString(R.string.unlock_exit_negative), null);
		builder.show();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		LogUtil.i(TAG, "onNewIntent: " + getTaskId());
		super.onNewIntent(intent);
		// Handles an intent delivered to the running instance, so a reset request reaches it
		// without a new activity being created.
		handleIntent(intent);
	}
	
	/**
	 * Handles when activity is resumed and when a new intent is launched.
	 * 
	 * @param intent the intent used to start the activity
	 */
	private void handleIntent(Intent intent) {
		// Clear password field
		passwordView.setText("");
		
		// If extra is set to reset, then reset the application
		boolean reset = intent.getBooleanExtra(Unlock.EXTRA_RESET, false);
		// getBooleanExtra returns false when the extra is absent, so ordinary launches never
		// reset.
		if (reset) {
			reset();
		}
	}
	
	/**
	 * Attempts to login with provided password, which must be at least one character. If unable to log in, then an
	 * error message will be displayed; otherwise the user will be forwarded to the Groups view.
	 * 
	 * @param password the password to test
	 */
	private void login(final String password) {
		LogUtil.i(TAG, "login");
		// trim makes a whitespace-only passphrase count as empty and be rejected with a toast
		// without starting a thread; a non-blank passphrase is passed on untrimmed, so surrounding
		// spaces remain part of it.
		if (password.trim().length() == 0) {
			makeToast(getString(R.string.unlock_empty_password));
		} else {
			// Swaps the label for a spinner and disables the button for the attempt; finishHandler
			// reverses all three changes.
			unlockProgress.setVisibility(View.VISIBLE);
			unlock.setEnabled(false);
			unlockText.setVisibility(View.GONE);
	
			(new Thread(new Runnable() {
				public void run() {
					try {
						// Called on the worker thread; false means a wrong passphrase, while a
						// CryptoException is reported below with a different toast.
						boolean success = WalletApplication.session.logIn(password);
						if (success) {
							// If sound is enabled, then play unlock sound
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Unlock.this);
							boolean soundOn = prefs.getBoolean(PREFERENCE_SOUND_ON, true);
							if (soundOn) {
								(new Thread(new Runnable() {
									public void run() {
										MediaPlayer mp = MediaPlayer.create(Unlock.this, R.raw.unlock);
										mp.setVolume(0.3f, 0.3f);
										mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
											public void onCompletion(MediaPlayer player) {
												// Releases the player once playback ends, since no
												// reference to it is kept anywhere else.
												player.release();
											}
										});
										mp.start();
									}
							    })).start();
							}
							
							// Forward the user to the Groups view
							startActivity(new Intent(Unlock.this, Groups.class));
							
						} else {
							// Toasts are not shown from this worker thread directly; the message
							// is posted to toastHandler instead.
							callToastHandler(getString(R.string.unlock_incorrect_password));
						}
						
					} catch (CryptoException me) {
						callToastHandler(getString(R.string.unlock_crypto_problem));
					} finally {
						// In finally so the button comes back after success, a wrong passphrase or
						// a CryptoException alike.
						finishHandler.sendEmptyMessage(0);
					}
				}
		    })).start();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@SuppressLint("NewApi")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: Android calls this once per id and reuses the created dialog on later
		// showDialog calls; an unknown id yields null.
		Dialog dialog = null;
		AlertDialog.Builder builder;
		
        switch (id) {
            case DIALOG_HELP:
            	builder = new AlertDialog.Builder(this);
    			builder.setTitle(getString(R.string.unlock_help_title));
    			builder.setMessage(getString(R.string.unlock_help_text));
    			builder.setPositiveButton(getString(R.string.unlock_help_positive), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					// The help dialog's positive button chains to the reset confirmation
    					// rather than resetting directly, so a reset always takes two
    					// confirmations.
    					Unlock.this.showDialog(DIALOG_RESET);
    				}
    			});
    			builder.setNegativeButton(getString(R.string.unlock_help_negative), null);
    			dialog = builder.create();
                break;
                
            case DIALOG_RESET:
            	builder = new AlertDialog.Builder(this);
    			builder.setTitle(getString(R.string.unlock_reset_title));
    			builder.setMessage(getString(R.string.unlock_reset_text));
    			builder.setPositiveButton(getString(R.string.unlock_reset_positive), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					reset();
    				}
    			});
    			
    			int sdkVersion = Build.VERSION.SDK_INT;
    			if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
    				builder.setIconAttribute(android.R.attr.alertDialogIcon);
    			} else {
    				builder.setIcon(android.R.drawable.ic_dialog_alert);
    			}
    			
    			builder.setNegativeButton(getString(R.string.unlock_reset_negative), null);
    			dialog = builder.create();
    			break;
                
            default:
                break;
        }
        
        return dialog;
	}
	
	/**
	 * Removes all traces of the application and returns the user to the Welcome view.
	 */
	private void reset() {
		// Remove secret key from memory
		WalletApplication.session.logout(false);
		
		// The stored data is wiped only after the session has been logged out.
		DatabaseAdapter dba = new DatabaseAdapter(this);
		dba.clearData();
		
		// Reset Setup status
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Unlock.this);
		Editor editor = prefs.edit();
		editor.putBoolean("is_setup", false);
		// commit writes the flag synchronously, before the Welcome activity starts.
		editor.commit();
		
		// Disconnect Dropbox
        DropboxManager dbm = DropboxManager.getInstance(getApplicationContext());
        dbm.reset();
		
		startActivity(new Intent(Unlock.this, Welcome.class));
		// Finishing removes this screen from the back stack, so back from Welcome does not return
		// to the unlock prompt.
		finish();
	}
	
	/**
	 * A message to get posted to the toast handler.
	 * 
	 * @param message the message
	 */
	private void callToastHandler(String message) {
		// obtainMessage returns a pooled Message already targeted at toastHandler.
		Message msg = toastHandler.obtainMessage();
        msg.obj = message;
        toastHandler.sendMessage(msg);
	}
	
	/**
	 * Makes a toast with the provided message.
	 * 
	 * @param text
	 */
	private void makeToast(String text) {
		Toast t = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		// Anchored to the top with a 150 pixel vertical offset, away from the bottom where the
		// always-visible keyboard sits.
		t.setGravity(Gravity.TOP, 0, 150);
		t.show();
	}
}
