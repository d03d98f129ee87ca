/*
 * Lets the user browse external storage, pick an XML, SQLite or KeePass CSV file, and import it
 * into the app's database. The spinner sets type and refreshes the file list, filtered by
 * extension. Clicking a list row opens a folder or fills in the filename, and the import button
 * reads the file through ExporterImporter. XML and CSV imports yield groups and open
 * ImportChooseMasterPassword, after which onActivityResult saves them in one transaction. A SQLite
 * import yields a Wallet whose password is checked in a dialog before wallet.save stores it and
 * finishHandler opens SetupComplete.
 */
package com.renlenix.wallet.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.adapters.FileAdapter;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.pojo.Entry;
import com.renlenix.wallet.pojo.Field;
import com.renlenix.wallet.pojo.Group;
import com.renlenix.wallet.pojo.GroupField;
import com.renlenix.wallet.pojo.Wallet;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.ExporterImporter;
import com.renlenix.wallet.util.LogUtil;
import com.renlenix.wallet.util.WalletFileNotFoundException;
import com.renlenix.wallet.util.security.CryptoException;
import com.renlenix.wallet.util.security.CryptoFactory;
import com.renlenix.wallet.util.security.ICrypto;
import com.renlenix.wallet.util.security.SecureListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * For importing a wallet into SQLite from XML, a SQLite database or a KeePass CSV file
 *
 */
public class ImportSdcardWallet extends SecureListActivity {
	private static final String TAG = ImportSdcardWallet.class.getSimpleName();
	/**
	 * Request code for ImportChooseMasterPassword; onActivityResult acts only on results carrying
	 * it.
	 */
	private static final int CHOOSE_PASSWORD = 0;

	private TextView importPath;
	/**
	 * Set only by the spinner listener, and read by importWallet to pick the reader.
	 */
	private ExporterImporter.ImportType type;
	private FileAdapter fileAdapter;
	private Spinner typeSpinner;
	private EditText importFilename;
	/**
	 * Filled by XML and CSV imports and read by saveWallet after a master password is chosen.
	 */
	private List<Group> groups;
	/**
	 * Filled by a SQLite import and read by the password dialog and saveDbWallet.
	 */
	private Wallet wallet;
	private String password;

	protected static final int DIALOG_WALLET_PASSWORD = 1;

	/**
	 * The handler is created with the activity, so its message starts SetupComplete from the main
	 * thread's queue.
	 */
	private Handler finishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			startActivity(new Intent(ImportSdcardWallet.this, SetupComplete.class));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.i(TAG, "onCreate: " + TAG);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_wallet);

		BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header), findViewById(R.id.header_text), this);
		BackgroundUtils.setBackground(getListView(), this);
		BackgroundUtils.setBackground(findViewById(R.id.layout), this);

		TextView headerText = (TextView) findViewById(R.id.header_text);
		headerText.setText(getString(R.string.import_header));

		importPath = (TextView) findViewById(R.id.import_path);
		fileAdapter = new FileAdapter(new ArrayList<File>());
		setListAdapter(fileAdapter);

		// The spinner listener always repopulates from this root, so changing the type sends the
		// browser back to the top.
		final File sdcard = Environment.getExternalStorageDirectory();

		typeSpinner = (Spinner) findViewById(R.id.import_type);

		// The order must match the positions 0, 1 and 2 in getImportType.
		String[] import_types = {
				getString(R.string.import_xml),
				getString(R.string.import_sqlite),
				getString(R.string.import_keepass_csv)};

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				import_types);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		typeSpinner.setAdapter(adapter);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				type = getImportType(pos);
				// Rebuilds the list so the extension filter matches the newly chosen type.
				populateAdapter(sdcard);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				LogUtil.i(TAG, "Nothing selected");
			}
		});

		importFilename = (EditText) findViewById(R.id.import_filename);
		Button importButton = (Button) findViewById(R.id.import_button);
		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				importWallet();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Maps a spinner position to its import type, or null if unknown
	 */
	private ExporterImporter.ImportType getImportType(int pos) {
		// For example, position 1 gives SQLITE; any position outside 0 to 2 gives null.
		return (pos == 0) ? ExporterImporter.ImportType.XML :
			(pos == 1) ? ExporterImporter.ImportType.SQLITE :
				(pos == 2) ? ExporterImporter.ImportType.KEEPASS_CSV : null;
	}

	private void importWallet() {
		String importPathString = importPath.getText().toString();
		String importFilenameString = importFilename.getText().toString().trim();

		// An empty name after trimming only shows a toast, and no file is read.
		if(importFilenameString.length() == 0) {
			makeToast(getString(R.string.import_enter_filename));
		} else {
			try {
				switch(type) {
				case XML:
					groups = new ExporterImporter(this).getXmlWallet(importPathString, importFilenameString);
					// The user chooses a new master password in another activity; the result
					// returns to onActivityResult with CHOOSE_PASSWORD.
					startActivityForResult(new Intent(this, ImportChooseMasterPassword.class), CHOOSE_PASSWORD);
					break;
				case SQLITE:
					wallet = new ExporterImporter(this).getDbWallet(importPathString, importFilenameString);
					// A SQLite wallet carries its own hash and salt, so the user must enter that
					// wallet's password instead of choosing a new one.
					showDialog(DIALOG_WALLET_PASSWORD);
					break;
				case KEEPASS_CSV:
					groups = new ExporterImporter(this).getKeePassCsvWallet(importPathString, importFilenameString);
					startActivityForResult(new Intent(this, ImportChooseMasterPassword.class), CHOOSE_PASSWORD);
					break;
				}
			} catch (WalletFileNotFoundException wfnfe) {
				LogUtil.e(TAG, "Unable to import wallet", wfnfe);
				callToastHandler(getString(R.string.import_file_not_found) + " " + wfnfe.getFilename());
			} catch (Exception e) {
				LogUtil.e(TAG, "Unable to import wallet", e);
				callToastHandler(getString(R.string.import_unable_to_import));
			}
		}
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as cancelling, does nothing and leaves the user on this screen.
		if(requestCode == CHOOSE_PASSWORD && resultCode == Activity.RESULT_OK) {
			// Save the wallet to the database
			saveWallet();

			startActivity(new Intent(this, SetupComplete.class));
		}
	}

	private void saveWallet() {
		DatabaseAdapter dba = new DatabaseAdapter(this);
		// All groups and entries go into one transaction, and success becomes true only after the
		// last entry is saved. If a CryptoException or any other exception stops the loop,
		// endTransaction receives false.
		dba.beginTransaction();
		boolean success = false;
		
		try {
			for(Group group : groups) {
				long groupId = dba.saveGroup(group);
				// Reads back the group fields stored with the group so each imported field can be
				// linked to one by title.
				List<GroupField> savedGroupFields = dba.getGroupFields(groupId);

				for(Entry entry : group.getEntries()) {
					for(Field field : entry.getFields()) {
						field.setGroupId(groupId);

						// Titles are compared exactly, and the loop does not stop at the first
						// match. If two saved group fields share a title, the later one's id wins.
						// A field with no matching title keeps whatever group field id it already
						// had.
						for(GroupField savedGroupField : savedGroupFields) {
							if(field.getTitle().equals(savedGroupField.getTitle())) {
								field.setGroupFieldId(savedGroupField.getId());
							}
						}
					}

					entry.setGroupId(groupId);
					dba.saveEntry(entry);
				}
			}
			success = true;
		} catch (CryptoException e) {
			LogUtil.e(TAG, "Problem importing wallet", e);
			makeToast(getString(R.string.crypto_problem));
		}
		finally {
			dba.endTransaction(success);
		}
	}

	private void populateAdapter(File f) {
		File[] files = f.listFiles();

		// listFiles returns null when f is not a readable directory. The list then holds only the
		// parent entry.
		if (files == null)
			files = new File[0];

		List<File> fileList = new LinkedList<File>();
		ExporterImporter.ImportType importType = getImportType(typeSpinner.getSelectedItemPosition());
		String validExtension = null;

		for (File file : files) {
			// Directories are listed whatever the type, so the user can keep navigating.
			if(file.isDirectory()) {
				fileList.add(file);
			} else {
				switch(importType) {
				case XML:
					validExtension = ".xml";
					break;
				case SQLITE:
					validExtension = ".db";
					break;
				case KEEPASS_CSV:
					validExtension = ".csv";
					break;
				}

				// The match is case-sensitive: with XML chosen, "wallet.xml" is listed but
				// "wallet.XML" is not.
				if(file.getName().endsWith(validExtension)) {
					fileList.add(file);
				}
			}
		}

		// Directories come before files, and entries within each group are ordered by
		// File.compareTo on their paths.
		Collections.sort(fileList, new Comparator<File>() {
			public int compare(File f1, File f2) {
				return f1.isDirectory() && f2.isFile() ? -1 : f1.isFile() && f2.isDirectory() ? 1 : f1.compareTo(f2);
			}
		});

		File parent = f.getParentFile();
		// At the root, getParentFile returns null, so the up entry points at "/" itself.
		if (parent == null)
			parent = new File("/");

		// The parent goes at index 0 after sorting, so the first row always moves up one level.
		fileList.add(0, parent);

		fileAdapter.setFiles(fileList);
		fileAdapter.notifyDataSetInvalidated();

		// importWallet reads this text as the directory holding the chosen file.
		importPath.setText(f.getAbsolutePath());
	}

	/** (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		File f = (File) fileAdapter.getItem(position);

		// A directory row reloads the list, and a file row only fills in the name; importing waits
		// for the button.
		if (f.isDirectory()) {
			populateAdapter(f);
		} else {
			importFilename.setText(f.getName());
		}
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_WALLET_PASSWORD:
			// Get the password from the user
			LinearLayout passwordView = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.dropbox_wallet_password, null);
			final EditText passwordEditText = (EditText) passwordView.findViewById(R.id.password);
			passwordEditText.setText("");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(getString(R.string.import_wallet_password_title));
			builder.setView(passwordView);

			builder.setPositiveButton(getString(R.string.import_wallet_password_positive),
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
					password = passwordEditText.getText().toString().trim();

					ICrypto crypto = CryptoFactory.getInstance(wallet.isNewEncryption());
					String salt = wallet.getPasswordSalt();

					try {
						String hash = crypto.getHash(password, salt);

						// A matching hash saves the wallet. A mismatch only shows a toast, and the
						// user can press import again.
						if(hash.equals(wallet.getHash())) {
							saveDbWallet();
						} else {
							makeToast(getString(R.string.import_wallet_password_wrong));
						}
					} catch (CryptoException e) {
						LogUtil.e(TAG, "Problem validating password", e);
						makeToast(getString(R.string.import_wallet_password_error));
					}
				}
			});
			// A null listener means the button just closes the dialog.
			builder.setNegativeButton(getString(R.string.import_wallet_password_negative), null);

			dialog = builder.create();
			break;
		}

		return dialog;
	}

	private void saveDbWallet() {
		try {
			// Any exception from save is caught and shown as a toast, and SetupComplete opens only
			// when save returns normally.
			wallet.save(password, this);
			
			finishHandler.sendEmptyMessage(0);
		} catch (Exception e) {
			LogUtil.e(TAG, "Problem saving wallet", e);
			makeToast(getString(R.string.import_unable_to_save));
		}
	}
}
