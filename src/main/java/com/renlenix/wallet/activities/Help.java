/*
 * Help menu built in code: populate adds clickable rows, inflated from one row layout, to a
 * vertical list and follows each with a one-pixel separator. The rows open About, the FAQ page,
 * the forum, the publisher's store listing and the terms. Users without the pro version also get a
 * red upgrade row at the top that opens a store search for the pro app, and only they see the ad.
 */
package com.renlenix.wallet.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.security.SecureActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class Help extends SecureActivity {

	private LinearLayout list;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.help);

		final AdView ad = (AdView) findViewById(R.id.ad);
		if (WalletApplication.hasProVersion) {
			ad.setVisibility(View.GONE);
		} else {
			ad.loadAd(new AdRequest());
			ad.setVisibility(View.VISIBLE);
		}

		list = (LinearLayout) findViewById(R.id.list);
		// The rows are added before the backgrounds and header are set, and they are created once
		// per onCreate.
		populate();

		BackgroundUtils.setBackground(findViewById(R.id.layout), this);
		BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header),
				findViewById(R.id.header_text), this);

		TextView header = (TextView) findViewById(R.id.header_text);
		header.setText(getString(R.string.help_header));
	}

	private void populate() {
		// The upgrade row is added first, so it sits above all the others, and only while the pro
		// flag is false.
		if (!WalletApplication.hasProVersion) {
			TextView upgradeView = getEmptyTextView();
			upgradeView.setText(getString(R.string.help_upgrade));
			upgradeView.setTextColor(Color.RED);
			upgradeView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Uri uri = Uri
							.parse("market://search?q=pname:com.renlenix.walletpro");
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(goToMarket);
				}
			});
			list.addView(upgradeView);
			list.addView(getSeparator());
		}

		TextView aboutView = getEmptyTextView();
		aboutView.setText(getString(R.string.help_about));
		aboutView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent about = new Intent(Help.this, About.class);
				startActivity(about);
			}
		});
		list.addView(aboutView);
		list.addView(getSeparator());

		TextView faqView = getEmptyTextView();
		faqView.setText(getString(R.string.help_faq));
		faqView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The FAQ and forum rows open their pages in whatever app handles ACTION_VIEW for
				// the address, normally a browser.
				final String faqUrl = "http://help.example/wallet-faq.html";
				Intent openBrowser = new Intent(Intent.ACTION_VIEW);
				openBrowser.setData(Uri.parse(faqUrl));
				startActivity(openBrowser);
			}
		});
		list.addView(faqView);
		list.addView(getSeparator());

		TextView forumView = getEmptyTextView();
		forumView.setText(getString(R.string.help_forum));
		forumView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String forumUrl = "http://forum.example/";
				Intent openBrowser = new Intent(Intent.ACTION_VIEW);
				openBrowser.setData(Uri.parse(forumUrl));
				startActivity(openBrowser);
			}
		});
		list.addView(forumView);
		list.addView(getSeparator());

		TextView otherAppsView = getEmptyTextView();
		otherAppsView.setText(getString(R.string.help_other_apps));
		otherAppsView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri
						.parse("market://search?q=pub:\"Sample Developer\"");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(goToMarket);
			}
		});
		list.addView(otherAppsView);
		list.addView(getSeparator());


		TextView termsView = getEmptyTextView();
		termsView.setText(getString(R.string.help_terms));
		termsView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent terms = new Intent(Help.this, TermsAndConditions.class);
				startActivity(terms);
			}
		});
		list.addView(termsView);
		list.addView(getSeparator());
	}

	private TextView getEmptyTextView() {
		// Inflated with a null parent, so each call yields a new detached row; layout attributes
		// on the row's root are not applied, and the list supplies default parameters when addView
		// attaches it.
		return (TextView) getLayoutInflater().inflate(R.layout.help_row, null);
	}

	private View getSeparator() {
		View separator = new View(this);
		// Full parent width and exactly 1 pixel high, with a solid background color, so it draws
		// as a thin divider line between rows.
		separator.setLayoutParams(new android.view.ViewGroup.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, 1));
		separator.setBackgroundColor(0xffDDDDDD);
		return separator;
	}
}
