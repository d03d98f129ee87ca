package com.renlenix.wallet.pojo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.util.security.CryptoException;
import com.renlenix.wallet.util.security.Session;

import java.io.IOException;
import java.io.Serializable;

/**
 * A whole wallet as it travels between installs: the database file and its meta data, which is
 * kept as hash.txt beside wallet.db. The meta holds one "key=value" line for each of the password
 * hash, the version, the encryption algorithm flag and both salts.
 */
public class Wallet implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String META_HASH = "hash";
	private static final String META_VERSION = "version";
	private static final String META_NEW_ENCRYPTION = "new_encryption";
	private static final String META_PASSWORD_SALT = "password_salt";
	private static final String META_ENCRYPTION_SALT = "encryption_salt";

	private byte[] database;
	private String hash;
	private int version;
	private boolean newEncryption;
	private String passwordSalt;
	private String encryptionSalt;

	/**
	 * Reads the meta text written by {@link #getMeta()}. Keys it lacks, as in a wallet from before
	 * the salts, keep their defaults: version 0, the old algorithm and no salts.
	 */
	public Wallet(final byte[] database, final String meta) {
		this.database = database;
		for (final String line : meta.split("\n")) {
			final int split = line.indexOf('=');
			if (split < 0) {
				continue;
			}
			final String key = line.substring(0, split).trim();
			final String value = line.substring(split + 1).trim();
			if (META_HASH.equals(key)) {
				hash = value;
			} else if (META_VERSION.equals(key)) {
				version = Integer.parseInt(value);
			} else if (META_NEW_ENCRYPTION.equals(key)) {
				newEncryption = Boolean.parseBoolean(value);
			} else if (META_PASSWORD_SALT.equals(key)) {
				passwordSalt = value;
			} else if (META_ENCRYPTION_SALT.equals(key)) {
				encryptionSalt = value;
			}
		}
	}

	public Wallet(final byte[] database, final String hash, final int version, final boolean newEncryption,
			final String passwordSalt, final String encryptionSalt) {
		this.database = database;
		this.hash = hash;
		this.version = version;
		this.newEncryption = newEncryption;
		this.passwordSalt = passwordSalt;
		this.encryptionSalt = encryptionSalt;
	}

	public byte[] getDatabase() {
		return database;
	}

	/**
	 * @return the text stored as hash.txt beside the database
	 */
	public String getMeta() {
		final StringBuilder meta = new StringBuilder();
		meta.append(META_HASH).append('=').append(hash).append('\n');
		meta.append(META_VERSION).append('=').append(version).append('\n');
		meta.append(META_NEW_ENCRYPTION).append('=').append(newEncryption).append('\n');
		if (passwordSalt != null) {
			meta.append(META_PASSWORD_SALT).append('=').append(passwordSalt).append('\n');
		}
		if (encryptionSalt != null) {
			meta.append(META_ENCRYPTION_SALT).append('=').append(encryptionSalt).append('\n');
		}
		return meta.toString();
	}

	public String getHash() {
		return hash;
	}

	public int getVersion() {
		return version;
	}

	public boolean isNewEncryption() {
		return newEncryption;
	}

	public String getPasswordSalt() {
		return passwordSalt;
	}

	public String getEncryptionSalt() {
		return encryptionSalt;
	}

	/**
	 * Replaces the local database with this wallet and stores its hash, version, algorithm and
	 * salts under the keys Session reads, so that the given password unlocks the saved data.
	 */
	public void save(final String password, final Context context) throws IOException, CryptoException {
		new DatabaseAdapter(context).saveDatabase(database);

		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(Session.PREFERENCE_PASSWORD_HASH, hash);
		editor.putInt(Session.PREFERENCE_VERSION, version);
		editor.putBoolean(Session.PREFERENCE_NEW_ENCRYPTION_ALGORITHM, newEncryption);
		editor.putString(Session.PREFERENCE_PASSWORD_SALT, passwordSalt);
		editor.putString(Session.PREFERENCE_ENCRYPTION_SALT, encryptionSalt);
		editor.commit();

		WalletApplication.session.setPassword(password);
	}
}
