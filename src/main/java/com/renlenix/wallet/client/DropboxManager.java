/*
 * Keeps one shared Dropbox client for the app and moves the wallet database and its hash text
 * between the external storage root and a Dropbox folder. The instance is built on the first
 * getInstance call from the application context, restoring any access token pair held in default
 * shared preferences. Three preference entries (sync flag, token key, token secret) drive the
 * status checks. reset and clearKeys delete the token entries and unlink the session. saveWallet
 * writes both local files before uploading them, and getWallet downloads both into memory.
 */
package com.renlenix.wallet.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.renlenix.wallet.pojo.Wallet;
import com.renlenix.wallet.util.LogUtil;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class DropboxManager {
    private static final String TAG = DropboxManager.class.getSimpleName();

    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    private static final String OLD_ACCESS_KEY_NAME = "DROPBOX_ACCESS_KEY";
    private static final String OLD_ACCESS_SECRET_NAME = "DROPBOX_ACCESS_SECRET";

    public static final String PREFERENCE_DROPBOX_SYNC_ON = "com.renlenix.wallet.PREFERENCE_DROPBOX_SYNC_ON";
    public static final String PREFERENCE_APP_KEY = "com.renlenix.wallet.PREFERENCE_APP_KEY";
    public static final String PREFERENCE_APP_SECRET = "com.renlenix.wallet.PREFERENCE_APP_SECRET";
    
    private static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

    /**
     * Set on the first getInstance call and never cleared in this class.
     */
    private static DropboxManager instance = null;
    
    private SharedPreferences prefs;
    private DropboxAPI<AndroidAuthSession> mDBApi;

    private static final String HASH_FILE = "hash.txt";
    private static final String WALLET_FILE = "wallet.db";
    private static final String WALLET_PATH = "/SecureWallet";

    private DropboxManager(final Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
        final AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
        mDBApi = new DropboxAPI<AndroidAuthSession>(session);

        // Finding both legacy entries turns sync on and deletes them without copying their values
        // to the new keys. With no new tokens stored, requiresAuthentication then returns true, so
        // linking has to happen again.
        final String oldKey = prefs.getString(OLD_ACCESS_KEY_NAME, null);
        final String oldSecret = prefs.getString(OLD_ACCESS_SECRET_NAME, null);
        if ((oldKey != null) && (oldSecret != null)) {
            final Editor editor = prefs.edit();
            editor.putBoolean(PREFERENCE_DROPBOX_SYNC_ON, true);
            editor.remove(OLD_ACCESS_KEY_NAME);
            editor.remove(OLD_ACCESS_SECRET_NAME);
            editor.commit();
        }

        // The token is restored only when both parts are present; with either one missing the
        // session starts unauthenticated.
        final String key = prefs.getString(PREFERENCE_APP_KEY, null);
        final String secret = prefs.getString(PREFERENCE_APP_SECRET, null);
        if ((key != null) && (secret != null)) {
            final AccessTokenPair atp = new AccessTokenPair(key, secret);
            session.setAccessTokenPair(atp);
        }
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever they pass.
     */
    public static DropboxManager getInstance(final Context context) {
        if (instance == null) {
            instance = new DropboxManager(context.getApplicationContext());
        }

        return instance;
    }

    public DropboxAPI<AndroidAuthSession> getDropboxApi() {
        return mDBApi;
    }
    
    /**
     * Both files are downloaded in full into memory. An exception from either download propagates,
     * so no Wallet is built from one file alone.
     */
    public Wallet getWallet() throws DropboxException, UnsupportedEncodingException {
        LogUtil.i(TAG, "getWalletDatabase");

        final ByteArrayOutputStream dbOutStream = new ByteArrayOutputStream();
        final String dbPath = WALLET_PATH + "/" + WALLET_FILE;
        mDBApi.getFile(dbPath, null, dbOutStream, null);

        final ByteArrayOutputStream metaOutStream = new ByteArrayOutputStream();
        final String metaPath = WALLET_PATH + "/" + HASH_FILE;
        mDBApi.getFile(metaPath, null, metaOutStream, null);
        
        // The hash file bytes are decoded as UTF-8 for the wallet's meta string.
        final Wallet wallet = new Wallet(dbOutStream.toByteArray(), metaOutStream.toString("UTF-8"));
        
        return wallet;
    }
    
    /**
     * If the storage root cannot be written, an IOException is thrown before any file is written
     * or uploaded.
     */
    public void saveWallet(final Wallet wallet) throws IOException, DropboxException {
        LogUtil.i(TAG, "Saving Wallet DB:");
        
        // Write the wallet to the local storage
        final File root = Environment.getExternalStorageDirectory();
        if (root.canWrite()) {
            final File walletFile = new File(root, WALLET_FILE);
            if (walletFile.exists()) {
                walletFile.delete();
            }
            walletFile.createNewFile();

            FileUtils.writeByteArrayToFile(walletFile, wallet.getDatabase());

            final File hashFile = new File(root, HASH_FILE);
            if (hashFile.exists()) {
                hashFile.delete();
            }

            hashFile.createNewFile();

            FileUtils.writeStringToFile(hashFile, wallet.getMeta());
            
            // Lists the children of the Dropbox root and creates the folder only when no entry
            // path equals it exactly.
            final DropboxAPI.Entry rootEntry = mDBApi.metadata("/", 0, null, true, null);
            boolean found = false;
            final List<DropboxAPI.Entry> entries = rootEntry.contents;
            for(final DropboxAPI.Entry entry : entries) {
                if (entry.path.equals(WALLET_PATH)) {
                    found = true;
                    break;
                }
            }
            
            if (!found) {
                mDBApi.createFolder(WALLET_PATH);
            }
            
            // The two uploads are separate calls, so if the second throws, the database upload has
            // already replaced the remote copy. Both streams are closed in the finally block
            // either way.
            final FileInputStream walletIn = new FileInputStream(walletFile);
            final FileInputStream hashIn = new FileInputStream(hashFile);
            try {
                // The upload length is taken from the local file just written.
                mDBApi.putFileOverwrite(WALLET_PATH + "/" + WALLET_FILE, walletIn, walletFile.length(), null);
                mDBApi.putFileOverwrite(WALLET_PATH + "/" + HASH_FILE, hashIn, hashFile.length(), null);
            } finally {
                IOUtils.closeQuietly(walletIn);
                IOUtils.closeQuietly(hashIn);
            }
        } else {
            throw new IOException("Cannot write to SD card");
        }
    }
    
    public void setSyncStatusOn(final boolean status) {
        final Editor editor = prefs.edit();
        editor.putBoolean(PREFERENCE_DROPBOX_SYNC_ON, status);
        editor.commit();
    }

    /**
     * True only when sync is on and a token part is missing. For example, sync on, key stored and
     * secret absent gives true; sync off always gives false.
     */
    public boolean requiresAuthentication() {
        final String key = prefs.getString(PREFERENCE_APP_KEY, null);
        final String secret = prefs.getString(PREFERENCE_APP_SECRET, null);
        final boolean syncOn = prefs.getBoolean(PREFERENCE_DROPBOX_SYNC_ON, false);
        return (syncOn && (key == null || secret == null));
    }

    /**
     * Also drops the sync flag, so afterwards both requiresAuthentication and isOnlineSyncSetup
     * return false.
     */
    public void reset() {
        final Editor edit = prefs.edit();
        edit.remove(PREFERENCE_APP_KEY);
        edit.remove(PREFERENCE_APP_SECRET);
        edit.remove(PREFERENCE_DROPBOX_SYNC_ON);
        edit.commit();
        mDBApi.getSession().unlink();
    }

    /**
     * Keeps the sync flag. If sync was on, requiresAuthentication becomes true after this call.
     */
    public void clearKeys() {
        final Editor edit = prefs.edit();
        edit.remove(PREFERENCE_APP_KEY);
        edit.remove(PREFERENCE_APP_SECRET);
        edit.commit();
        mDBApi.getSession().unlink();
    }

    /**
     * With sync on, this is the negation of requiresAuthentication. With sync off, both return
     * false.
     */
    public boolean isOnlineSyncSetup() {
        final String key = prefs.getString(PREFERENCE_APP_KEY, null);
        final String secret = prefs.getString(PREFERENCE_APP_SECRET, null);
        final boolean syncOn = prefs.getBoolean(PREFERENCE_DROPBOX_SYNC_ON, false);
        return (key != null && secret != null && syncOn);
    }
}
