/*
 * First setup step, where the user types a master password twice. The next button calls
 * setPassword, which checks the input and then calls processNewPassword. Here processNewPassword
 * stores the password in the single shared session and opens CreateDefaultGroups.
 * ChangeMasterPassword extends this screen and overrides processNewPassword to re-encrypt existing
 * data instead.
 */
package com.renlenix.wallet.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.security.CryptoException;
import com.renlenix.wallet.util.security.SecureActivity;

public class ChooseMasterPassword extends SecureActivity {
  
  private EditText passwordView;
  private EditText repeatView;
  
  /**
   * Protected so a subclass can hide the button while it works; ChangeMasterPassword sets it to
   * GONE during re-encryption.
   */
  protected FrameLayout next;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.choose_master_password);
    
    next = (FrameLayout) findViewById(R.id.next);
    next.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setPassword();        
      }
    });

    passwordView = (EditText) findViewById(R.id.password);
    repeatView = (EditText) findViewById(R.id.repeat);
    
    BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header), findViewById(R.id.header_text), this);
    BackgroundUtils.setGenericBackground(findViewById(R.id.bubbles_layout), this);

    
    TextView headerText = (TextView) findViewById(R.id.header_text); 
    headerText.setText(getString(R.string.wallet_setup_header));
    
  }

  private void setPassword() {
    // Both inputs are trimmed, so leading or trailing spaces never become part of the password.
    // For example, "  ab  " counts as length 2.
    String password = passwordView.getText().toString().trim();
    String repeat = repeatView.getText().toString().trim();
    
    // Length is checked before the match. A short pair that also differs shows only the too-short
    // message. After trimming, "abc" is rejected and "abcd" passes if the repeat is equal.
    if(password.length() < 4) {
      makeToast(getString(R.string.choose_master_password_too_short));
    }
    else if(password.equals(repeat) == false) {
      makeToast(getString(R.string.choose_master_password_no_match));
    }
    else {
      processNewPassword(password);     
    }
    
  }

  
  
  /**
   * At this point in ChooseMasterPassword, we just need to save the password and move onward to CreateDefaultGroups.
   * ChangeMasterPassword overrides this to re-encrypt all existing data with the new password.
   */
  protected void processNewPassword(String password) {
    // Save password
    try {      
      // If this throws CryptoException, startActivity is skipped and the user stays here with an
      // error toast. On success this activity is not finished, so it stays on the back stack under
      // CreateDefaultGroups.
      WalletApplication.session.setPassword(password);
            
      // now go to default groups setup
      startActivity(new Intent(this, CreateDefaultGroups.class));        
    }
    catch (CryptoException ex) {
      makeToast(getString(R.string.choose_master_password_error));
    }
    
  }

  
}
