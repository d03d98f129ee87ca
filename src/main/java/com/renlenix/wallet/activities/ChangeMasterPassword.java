package com.renlenix.wallet.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.renlenix.wallet.R;
import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.pojo.Entry;
import com.renlenix.wallet.pojo.Field;
import com.renlenix.wallet.pojo.Group;
import com.renlenix.wallet.pojo.GroupField;
import com.renlenix.wallet.util.LogUtil;
import com.renlenix.wallet.util.security.CryptoException;

import java.util.List;

/**
 * Activity which allows the user to change his or her master password. On successful entry of the master password,
 * all data is re-encrypted with the new password on a background thread inside a single database transaction.
 * 
 * A static boolean called "reencrypting" is set to true while the re-encryption runs and to false when it is done.
 * While it is true, the back key is intercepted in onKeyDown() so the user cannot leave the activity.
 */
public class ChangeMasterPassword extends ChooseMasterPassword {
  protected static final String TAG = ChangeMasterPassword.class.getSimpleName();

  /** Flag set to true if currently re-encrypting all data with the new password. Use this flag to check whether the
  * app should allow itself to be closed. */
  public static boolean reencrypting = false;

  /**
   * Written by the worker thread once the data is read, and read by updateProgressHandler on the
   * UI thread.
   */
  private int total = 1;
  private int count = 0;
  private ProgressBar progressBar, progressWheel;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    progressWheel = (ProgressBar) findViewById(R.id.progress_wheel);
  }

  @Override
  protected void processNewPassword(final String password) {
    progressBar.setVisibility(View.VISIBLE);
    progressWheel.setVisibility(View.VISIBLE);
    next.setVisibility(View.GONE);
    // Set before the worker starts, so the back key is blocked from the moment the next button is
    // hidden.
    reencrypting = true;

    Runnable reencryptRunnable = new Runnable() {
      public void run() {
        DatabaseAdapter dba = new DatabaseAdapter(ChangeMasterPassword.this);
        boolean success = false;
        // Put back if a save fails, as the rolled-back data is still under it
        String oldPassword = WalletApplication.session.getPassword();
        // All saves share one transaction. The value passed to endTransaction is true only when
        // every item was saved.
        dba.beginTransaction();
        try {
          List<Group> groups = dba.getAllGroups(true);
          List<GroupField> groupFields = dba.getAllGroupFields();
          List<Entry> entries = dba.getAllEntries();
          List<Field> fields = dba.getAllFields();

          // total covers every group, group field, entry and field. One progress message is sent
          // here and one after each save.
          total = groups.size() + groupFields.size() + entries.size() + fields.size();
          count = 0;
          updateProgressHandler.sendEmptyMessage(0);

          // All data has been read with the old password; switch the session to the new
          // password so that saving everything again re-encrypts it with the new one.
          WalletApplication.session.setPassword(password);

          // Every item is saved again under the new session password. Groups go first, then group
          // fields, entries and fields.
          for (Group group : groups) {
            dba.saveGroup(group);
            updateProgressHandler.sendEmptyMessage(0);
          }
          for (GroupField groupField : groupFields) {
            dba.saveGroupField(groupField);
            updateProgressHandler.sendEmptyMessage(0);
          }
          for (Entry entry : entries) {
            dba.saveEntry(entry);
            updateProgressHandler.sendEmptyMessage(0);
          }
          for (Field field : fields) {
            dba.saveField(field);
            updateProgressHandler.sendEmptyMessage(0);
          }
          success = true;
          DatabaseAdapter.modified = true;
        }
        catch (CryptoException e) {
          LogUtil.e(TAG, "Unable to process new password", e);
          callToastHandler(getString(R.string.crypto_problem));
          try {
            WalletApplication.session.setPassword(oldPassword);
          } catch (CryptoException restoreError) {
            LogUtil.e(TAG, "Unable to restore the old password", restoreError);
          }
          // The finally block still runs after this return: the transaction ends with success
          // false, the flag is cleared and the activity finishes.
          return;
        }
        finally {
          dba.endTransaction(success);
          // Cleared on both success and failure, so the back key works again.
          reencrypting = false;
          finishHandler.sendEmptyMessage(0);
        }
      }
    };

    // The work runs off the UI thread. The UI is touched only through the two handlers, which
    // belong to the thread that created the activity.
    new Thread(reencryptRunnable).start();
  };

  /**
   * Handler which is called when the task of re-encrypting all data for entities is complete.
   */
  public Handler finishHandler = new Handler() {
    @Override
    public void handleMessage(Message message) {
      finish();
    }
  };



  /**
   * Handler which advances the progress bar by one processed item.
   */
  public Handler updateProgressHandler = new Handler() {
    @Override
    public void handleMessage(Message message) {
      count++;
      progressBar.setMax(total);
      progressBar.setProgress(count);
    }
  };

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent msg) {
    // Only the back key is swallowed, and only while reencrypting is true. Because the flag is
    // static, it applies to any instance.
    if (keyCode == KeyEvent.KEYCODE_BACK && reencrypting) {
      makeToast(getString(R.string.change_master_password_reencrypting));
      return true;
    }
    else {
      return super.onKeyDown(keyCode, msg);
    }
  }
}
