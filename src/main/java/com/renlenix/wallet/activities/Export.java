/*
 * Exports the wallet to a file chosen on external storage. A list doubles as a directory browser
 * that starts at the external storage root; tapping a directory relists it and updates the path
 * label, which is the directory the export later uses. A spinner picks the format (XML, CSV or
 * SQLite) and the export button writes the file on a worker thread through ExporterImporter.
 * Success reaches exportedHandler, which shows a dialog whose OK button closes the activity;
 * failures are passed to callToastHandler instead.
 */
package com.renlenix.wallet.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.adapters.FileAdapter;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.ExporterImporter;
import com.renlenix.wallet.util.ExporterImporter.ExportType;
import com.renlenix.wallet.util.LogUtil;
import com.renlenix.wallet.util.security.CryptoException;
import com.renlenix.wallet.util.security.SecureListActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Activity to export wallet to the SD card
 * 
 */
// setIconAttribute (API 11) is only called after checking the API version
@SuppressLint("NewApi")
public class Export extends SecureListActivity {
    private static final String TAG = Export.class.getSimpleName();
    private static final int DIALOG_UNENCRYPTED = 1;
    
    private FileAdapter fileAdapter;
    private TextView exportPath;
    private EditText exportFilename;
    /**
     * Set only by the spinner listener; it stays null until the spinner reports a selection.
     */
    private ExportType type;

    /**
     * Created on the main thread, so the dialog is shown there even though the export thread sends
     * the message; the message content is ignored.
     */
    private Handler exportedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showDialog(DIALOG_UNENCRYPTED);
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	LogUtil.i(TAG, "onCreate: " + TAG);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.export_wallet);
        
        AdView ad = (AdView) this.findViewById(R.id.ad);
        
        // Ads are hidden for the pro version and loaded otherwise.
        if (WalletApplication.hasProVersion) {
        	ad.setVisibility(View.GONE);
        } else {
            AdRequest request = new AdRequest();
            ad.loadAd(request);
            ad.setVisibility(View.VISIBLE);
        }
        
        BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header), findViewById(R.id.header_text), this);
        BackgroundUtils.setBackground(getListView(), this);
        BackgroundUtils.setBackground(findViewById(R.id.layout), this);
        
        TextView headerText = (TextView)findViewById(R.id.header_text);
        headerText.setText(getString(R.string.export_header));
        
        exportPath = (TextView) findViewById(R.id.export_path);

        // Starts empty; populateAdapter fills it right after.
        fileAdapter = new FileAdapter(new ArrayList<File>());
        setListAdapter(fileAdapter);

        File sdcard = Environment.getExternalStorageDirectory();
        populateAdapter(sdcard);

        Spinner typeSpinner = (Spinner) findViewById(R.id.export_type);

        String[] export_types = { getString(R.string.export_xml), getString(R.string.export_csv), getString(R.string.export_sqlite) };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, export_types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        // Positions follow the order of export_types above: 0 is XML, 1 is CSV, 2 is SQLite.
        typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos == 0) { 
                    type = ExportType.XML;
                } else if (pos == 1) {
                    type = ExportType.CSV;
                } else if (pos == 2) {
                    type = ExportType.SQLITE;
                }
            }

            @Override 
            public void onNothingSelected(AdapterView<?> parent) {
            	LogUtil.i(TAG, "Nothing selected");
            }
        });

        exportFilename = (EditText) findViewById(R.id.export_filename);

        Button exportButton = (Button) findViewById(R.id.export_button);
        exportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exportWallet();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The directory is taken from the path label, not from a list selection, so it is the
     * directory last opened in the browser.
     */
    private void exportWallet() {
        final String exportPathString = exportPath.getText().toString();
        final String exportFilenameString = exportFilename.getText().toString().trim();
        // Only an empty or all-space filename is rejected here; other names go to the exporter
        // after trimming.
        if (exportFilenameString.length() == 0) {
            makeToast(getString(R.string.export_enter_filename));
        } else {
            makeToast(getString(R.string.export_exporting_wallet));
            
            // The export runs off the main thread, so it reports back only through exportedHandler
            // or callToastHandler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new ExporterImporter(Export.this).exportWallet(type, exportPathString, exportFilenameString);
                        exportedHandler.sendEmptyMessage(0);
                    } catch (IOException e) {
                        LogUtil.e(TAG, "Unable to export wallet", e);
                        // CryptoException is handled separately below, with a different message
                        // and no log entry.
                        callToastHandler(getString(R.string.export_unable_to_export));
                    } catch (CryptoException e) {
                        callToastHandler(getString(R.string.crypto_problem));
                    }
                }
            }).start();

        }
    }

    /**
     * Lists f with directories first, then files, adds a parent entry at index 0, and shows f's
     * absolute path, which becomes the export directory.
     */
    private void populateAdapter(File f) {
        File[] fileArray = f.listFiles();
        // listFiles returns null when f can't be listed, which is shown as an empty folder that
        // still has the parent entry.
        if (fileArray == null) {
            fileArray = new File[0];
        }
        
        List<File> files = new LinkedList<File>(Arrays.asList(fileArray));
        Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// Directories sort before files; otherwise paths are ordered by File.compareTo,
				// e.g. [notes.txt, Music/, a.txt] becomes [Music/, a.txt, notes.txt]. Entries that
				// are neither file nor directory also fall back to compareTo.
				return (f1.isDirectory() && f2.isFile()) ? -1 : (f1.isFile() && f2.isDirectory()) ? 1 : f1.compareTo(f2);
			}
		});
        
        File parent = f.getParentFile();
        // At the filesystem root there is no parent, so "/" is used and tapping it relists the
        // root.
        if (parent == null) {
            parent = new File("/");
        }
        
        // Index 0 always holds the way up, ahead of the sorted entries.
        files.add(0, parent);
        fileAdapter.setFiles(files);
        fileAdapter.notifyDataSetInvalidated();
        
        exportPath.setText(f.getAbsolutePath());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Only directories navigate; tapping a file does nothing, and the filename must be typed
        // into exportFilename.
        File f = (File) fileAdapter.getItem(position);
        if (f.isDirectory()) {
            populateAdapter(f);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch(id) {
        // Shown after a successful export; OK closes the activity and the dialog has no other
        // button.
        case DIALOG_UNENCRYPTED:
            builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.export_wallet_exported_title));
            builder.setMessage(getString(R.string.export_wallet_exported));

            builder.setPositiveButton(getString(R.string.export_wallet_exported_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	Export.this.finish();
                }
            });
            
            int currentApiVersion = android.os.Build.VERSION.SDK_INT;
            // setIconAttribute exists only from Honeycomb, so older platforms get the plain alert
            // drawable.
            if (currentApiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB){
                builder.setIconAttribute(android.R.attr.alertDialogIcon);
            } else {
                builder.setIcon(android.R.drawable.ic_dialog_alert);
            }

            dialog = builder.create();
            break;
        }

        return dialog;
    }
}
