/*
 * Shows the app's about screen. It loads the layout and makes the donate text open a fixed web
 * page in an outside app. It applies the shared header and background styling and sets the header
 * title. Finally it fills the body from a string resource, putting the app version in place of a
 * placeholder.
 */
package com.renlenix.wallet.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.TopExceptionHandler;
import com.renlenix.wallet.util.security.SecureActivity;

public class About extends SecureActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about);

    // Set up the donate button
    TextView donate = (TextView) findViewById(R.id.donate);
    // The click hands the URL to whichever app handles ACTION_VIEW. This activity stays open
    // beneath it.
    donate.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String url = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID";
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
      }
    });   

    BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header), findViewById(R.id.header_text), this);
    BackgroundUtils.setGenericBackground(findViewById(R.id.bubbles_layout), this);
    
    // Set the header text
    TextView headerText = (TextView) findViewById(R.id.header_text);
    headerText.setText(getString(R.string.about_header));
    
    // Set the body. If the resource string contains {version}, it should be replaced with the app version
    TextView body = (TextView) findViewById(R.id.body);
    String bodyText = getString(R.string.about_text);
    // The version lookup only runs when the placeholder is present. replace swaps every
    // occurrence, so "Version {version}" with version "1.2" becomes "Version 1.2".
    if(bodyText.contains("{version}")){
      String version = TopExceptionHandler.getVersion(this);
      bodyText = bodyText.replace("{version}", version);
    }
    
    body.setText(bodyText);      
  }
}
