/*
 * Setup step that offers three ways forward for online sync. Skip resets the shared DropboxManager
 * instance and opens SetupComplete. New account opens a signup web page in an outside app.
 * Existing account opens ExistingDropboxAccount. The header and background use the same styling as
 * the other setup screens.
 */
package com.renlenix.wallet.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.client.DropboxManager;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.security.SecureActivity;

public class ChooseOnlineSync extends SecureActivity {
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.choose_online_sync);
    
    TextView skip = (TextView) findViewById(R.id.skip);
    skip.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // getInstance gets the application context, not this activity. reset runs on it before
        // SetupComplete starts.
        DropboxManager.getInstance(getApplicationContext()).reset();
        startActivity(new Intent(ChooseOnlineSync.this, SetupComplete.class));
      }
    });

    TextView newAccount = (TextView) findViewById(R.id.new_account);
    newAccount.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        
        // The signup page opens in an outside app through ACTION_VIEW. This screen stays beneath
        // it, so the user comes back here when done.
        String url = "https://www.dropbox.com/login?cont=https%3A%2F%2Fwww.dropbox.com%2Fhome#register";
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));

      }
    });

    TextView existingAccount = (TextView) findViewById(R.id.existing_account);
    existingAccount.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startActivity(new Intent(ChooseOnlineSync.this, ExistingDropboxAccount.class));
      }
    });
    
    BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header), findViewById(R.id.header_text), this);
    BackgroundUtils.setGenericBackground(findViewById(R.id.bubbles_layout), this);

    
    // Uses the same header string as ChooseMasterPassword, so these setup screens share one title.
    TextView headerText = (TextView) findViewById(R.id.header_text); 
    headerText.setText(getString(R.string.wallet_setup_header));
  }
}
