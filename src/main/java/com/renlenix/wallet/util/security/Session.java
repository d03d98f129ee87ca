/*
 * Holds the unlocked wallet in memory (master password, derived SecretKey and a logged-in flag)
 * and ties it to stored preferences, an inactivity logout timer and Dropbox sync. logIn hashes the
 * candidate with the stored salt and algorithm flag, compares the result with the saved hash and,
 * on a match, derives the key and starts a background pull sync. Each updateLogoutHandler call
 * reschedules a delayed message whose handler calls logout(true), which pushes changes, empties
 * the clipboard, shows the unlock screen if the app is in front and wipes the credentials. Sync
 * threads report through three notification ids.
 */
package com.renlenix.wallet.util.security;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.renlenix.wallet.R;
import com.renlenix.wallet.activities.ChangeMasterPassword;
import com.renlenix.wallet.activities.NewerWalletFound;
import com.renlenix.wallet.activities.Unlock;
import com.renlenix.wallet.client.DropboxManager;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.pojo.Wallet;
import com.renlenix.wallet.util.LogUtil;
import com.renlenix.wallet.util.clipboard.ClipboardController;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.IOException;

import javax.crypto.SecretKey;

public class Session {
    protected static final String TAG = Session.class.getSimpleName();

    /**
     * Fixed notification ids: posting under an id replaces the earlier notification with that id,
     * and each clear method cancels exactly one id.
     */
    private static final int NOTIFICATION_SYNCING = 1;
    private static final int NOTIFICATION_NEW_WALLET = 2;
    private static final int NOTIFICATION_SYNC_ERROR = 3;

    /**
     * SharedPreferences keys. The version holds the last pushed wallet version, the hash and its
     * salt check the master password, the encryption salt feeds key derivation, and the boolean
     * selects the crypto implementation.
     */
    public static final String PREFERENCE_VERSION = "version";
    public static final String PREFERENCE_PASSWORD_HASH = "password_hash";
    public static final String PREFERENCE_NEW_ENCRYPTION_ALGORITHM = "new_encryption_algorithm";
    public static final String PREFERENCE_PASSWORD_SALT = "password_salt";
    public static final String PREFERENCE_ENCRYPTION_SALT = "encryption_salt";

    /**
     * Set by logIn or setPassword and nulled by clearLoginData; while secretKey is null, pushSync
     * uploads nothing.
     */
    private SecretKey secretKey;
    private String password;
    private Context context;
    /**
     * The context last passed to updateLogoutHandler, used by logout to start the unlock screen;
     * it stays null until the timer is first restarted while logged in.
     */
    private Context activityContext;
    private boolean isLoggedIn = false;

    /**
     * The given context is kept for every preference, system service and string lookup below.
     */
    public Session(Context context) {
        this.context = context;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * Returns true only when the salted hash of the candidate equals the stored hash. A match
     * stores the key and password, sets isLoggedIn and starts a pull sync on its own thread; a
     * mismatch changes nothing. The logout timer is not started here, only at the next
     * updateLogoutHandler call.
     */
    public boolean logIn(String password) throws CryptoException {
        LogUtil.i(TAG, "Login called");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String existingPasswordHash = preferences.getString(PREFERENCE_PASSWORD_HASH, "");
        String passwordHash = getHash(password);
        boolean matched = passwordHash.equals(existingPasswordHash);
        if (matched) {
            secretKey = getSecretKey(password);
            this.password = password;
            isLoggedIn = true;
            new PullSyncThread(password).start();
        }
        return matched;
    }

    /**
     * Derives the key from the password and the encryption salt, which is a separate preference
     * from the password-hash salt; a missing salt is passed on as null.
     */
    private SecretKey getSecretKey(String password)
            throws CryptoException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useNewEncryption = preferences.getBoolean(PREFERENCE_NEW_ENCRYPTION_ALGORITHM,
                false);
        String saltString = preferences.getString(PREFERENCE_ENCRYPTION_SALT, null);
        ICrypto crypto = CryptoFactory.getInstance(useNewEncryption);

        return crypto.getSecretKey(password, saltString);
    }

    /**
     * While ChangeMasterPassword.reencrypting is set, the logout is postponed by restarting the
     * timer with the application context, which then replaces activityContext. Otherwise, on a
     * set-up wallet it optionally starts a push sync, empties the clipboard and shows the unlock
     * screen if logged in, and then clears the credentials whether or not the wallet is set up.
     */
    public void logout(boolean sync) {
        LogUtil.i(TAG, "Logout called");
        if (ChangeMasterPassword.reencrypting) {
            LogUtil.i(TAG, "Still re-encrypting => can't logout yet");
            updateLogoutHandler(context);
        } else {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

            boolean isSetup = settings.getBoolean("is_setup", false);

            if (isSetup) {
                LogUtil.i(TAG, "isSetup => logging out");
                if (sync) {
                    // The thread is handed the key now, because clearLoginData below nulls the
                    // field before the upload runs.
                    PushSyncThread thread = new PushSyncThread(secretKey);
                    thread.start();
                }
                // The application context, since activityContext stays null until a secure
                // screen has restarted the logout timer.
                ClipboardController.clearClipboard(this.context);
                // The lock screen is only shown for a session that was logged in, using the screen
                // that last restarted the timer.
                if (isLoggedIn) {
                    lockIfForeground(activityContext);
                }
            }
            clearLoginData();
        }
    }

    private void clearLoginData() {
        LogUtil.i(TAG, "Clearing login data");
        secretKey = null;
        password = null;
        isLoggedIn = false;
    }

    /**
     * Null while logged out.
     */
    public SecretKey getSecretKey() {
        return secretKey;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Stores a new master password: derives the key and saves a new hash, both from the salts and
     * algorithm flag already in preferences, so any new salt must be saved before this call for
     * the key and hash to use it. isLoggedIn is left unchanged.
     */
    public void setPassword(String password) throws CryptoException {
        LogUtil.i(TAG, "Setting password/secretkey/hash");
        this.password = password;
        secretKey = getSecretKey(password);
        String passwordHash = getHash(password);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCE_PASSWORD_HASH, passwordHash);
        edit.commit();
    }

    /**
     * Uses the password salt, not the encryption salt, with the implementation chosen by the
     * stored algorithm flag; logIn and setPassword both come here, so a stored hash only matches
     * while that salt and flag stay the same.
     */
    private String getHash(String password) throws CryptoException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useNewEncryption = prefs.getBoolean(PREFERENCE_NEW_ENCRYPTION_ALGORITHM, false);
        String saltString = prefs.getString(PREFERENCE_PASSWORD_SALT, null);
        ICrypto crypto = CryptoFactory.getInstance(useNewEncryption);

        return crypto.getHash(password, saltString);
    }

    /**
     * Restarts the logout timer using the configured lock timeout (minutes
     * converted to millis)
     */
    public void updateLogoutHandler(Context c) {
        // Does nothing while logged out, so neither the timer nor activityContext is set before a
        // login. Example: a lock_timeout of "5" gives 5 * 60 * 1000 = 300000 ms, and a missing
        // value falls back to 2 minutes, 120000 ms.
        if (isLoggedIn) {
            LogUtil.i(TAG, "Updating login handler");
            this.activityContext = c;
            // after #minutes of no user interaction with the app
            String defaultTimeout = "2";
            String timeout = PreferenceManager.getDefaultSharedPreferences(context).getString(
                    "lock_timeout", defaultTimeout);
            // The timeout is stored as a string, so a non-numeric value makes parseInt throw
            // NumberFormatException.
            int lockMinutes = Integer.parseInt(timeout);
            int lockMillis = lockMinutes * 60 * 1000;

            // This handler manages the logout timeout
            // Every user interaction with the app (ie, onUserInteraction)
            // reschedules the pending logout
            logoutHandler.removeMessages(0);
            // At most one logout is pending, because the earlier message with the same code 0 was
            // removed just before.
            logoutHandler.sendEmptyMessageDelayed(0, lockMillis);
        }
    }

    /**
     * Starts Unlock from the given context only when SecurityLifecycleUtils reports that the app
     * is not in the background; with FLAG_ACTIVITY_CLEAR_TOP, activities above an existing Unlock
     * in the task are finished.
     */
    public void lockIfForeground(Context c) {
        boolean isBackground = SecurityLifecycleUtils
                .isApplicationBroughtToBackground(c);

        // if still in foreground, then show the lock screen
        if (!isBackground) {
            LogUtil.i(TAG, "Locking screen cause app still in foreground");
            Intent lockIntent = new Intent(c, Unlock.class);
            lockIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            c.startActivity(lockIntent);
        }
    }

    /**
     * Bound to the looper of the thread that constructs the Session, which delivers the delayed
     * message; when it fires, the session logs out with a push sync.
     */
    private Handler logoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.i(TAG, "Logout handler called");
            logout(true);
        }
    };

    /**
     * Uploads from a new thread with the key held at call time; nothing is uploaded when logged
     * out, because the key is null.
     */
    public void pushSync() {
        PushSyncThread thread = new PushSyncThread(secretKey);
        thread.start();
    }

    /**
     * Keeps its own reference to the key, so a logout that nulls the session field does not stop
     * an upload already started.
     */
    private class PushSyncThread extends Thread {
        private SecretKey secretKey;

        public PushSyncThread(SecretKey secretKey) {
            super();
            this.secretKey = secretKey;
        }

        @Override
        public void run() {
            clearAllNotifications();
            pushSync(secretKey);
        }
    }

    /**
     * Uploads only when online sync is configured, DatabaseAdapter.modified is set and a key is
     * present; otherwise it returns without posting any notification.
     */
    private void pushSync(SecretKey secretKey) {
        DropboxManager dbm = DropboxManager.getInstance(context);
        boolean onlineSyncSetup = dbm.isOnlineSyncSetup();

        // only sync if online sync is set up, the database changed and we're logged in
        if (onlineSyncSetup) {
            if (DatabaseAdapter.modified) {
                if (secretKey != null) {
                    LogUtil.i(TAG, "Push Syncing Wallet to Dropbox");
                    try {
                        createSyncingNotification();
                        // Cleared before the upload starts; the catch block sets it back.
                        DatabaseAdapter.modified = false;
                        Wallet wallet = getWallet();
                        dbm.saveWallet(wallet);

                        SharedPreferences preferences = PreferenceManager
                                .getDefaultSharedPreferences(context);
                        SharedPreferences.Editor edit = preferences.edit();
                        // Saves the version built by getWallet, one above the previously stored
                        // version. Example: stored 4, wallet sent as 5, preference becomes 5, and
                        // the next pull only reports remote versions above 5.
                        int newVersion = wallet.getVersion();
                        edit.putInt(PREFERENCE_VERSION, newVersion);
                        edit.commit();
                    } catch (Exception e) {
                        LogUtil.e(TAG, "Unable to push sync", e);
                        DatabaseAdapter.modified = true;
                        // An unlinked account also makes the manager clear its keys before the
                        // error notification is posted.
                        if (e instanceof DropboxUnlinkedException) {
                            dbm.clearKeys();
                        }
                        handleError("Unable to push sync Wallet", e);
                    } finally {
                        LogUtil.i(TAG, "Dropbox push sync finished");
                        // Removes only the syncing notification, so an error notification posted
                        // in the catch block stays visible.
                        clearSyncingNotification();
                    }
                }
            }
        }
    }

    /**
     * Packs the raw database bytes and the credential preferences into a Wallet whose version is
     * one above the stored version; missing strings become empty and a missing version counts as
     * 0, so the first push carries version 1.
     */
    public Wallet getWallet() throws IOException {
        DatabaseAdapter dba = new DatabaseAdapter(context);
        byte[] database = dba.getDatabase(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String passwordHash = prefs.getString(PREFERENCE_PASSWORD_HASH, "");
        String passwordSalt = prefs.getString(PREFERENCE_PASSWORD_SALT, "");
        String encryptionSalt = prefs.getString(PREFERENCE_ENCRYPTION_SALT, "");
        int currentVersion = prefs.getInt(PREFERENCE_VERSION, 0);
        boolean useNewEncryption = prefs.getBoolean(PREFERENCE_NEW_ENCRYPTION_ALGORITHM, false);

        return new Wallet(database, passwordHash, currentVersion + 1, useNewEncryption,
                passwordSalt, encryptionSalt);
    }

    private class PullSyncThread extends Thread {
        private String pw;

        public PullSyncThread(String pw) {
            super();
            this.pw = pw;
        }

        @Override
        public void run() {
            clearAllNotifications();
            pullSync(pw);
        }
    }

    /**
     * Downloads the remote wallet and returns true only when its version is strictly greater than
     * the stored one, posting a notification that carries the wallet to NewerWalletFound; nothing
     * is written locally here. Example: stored 3 and remote 5 gives true, while stored 5 and
     * remote 5 gives false. A null password, no sync setup or any exception also gives false.
     */
    private boolean pullSync(String pw) {
        boolean found = false;
        DropboxManager dbm = DropboxManager.getInstance(context);
        boolean onlineSyncSetup = dbm.isOnlineSyncSetup();

        if (onlineSyncSetup) {
            if (pw != null) {
                LogUtil.i(TAG, "Pull Syncing Wallet to Dropbox");
                try {
                    createSyncingNotification();
                    Wallet wallet = dbm.getWallet();

                    SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(context);
                    int currentVersion = preferences.getInt(PREFERENCE_VERSION, 0);

                    // it's found if the new wallet > old wallet
                    if (currentVersion < wallet.getVersion()) {
                        LogUtil.i(TAG, "Current version = " + currentVersion + ", Found version = "
                                + wallet.getVersion());
                        LogUtil.i(TAG, "New wallet version found "
                                + "=> display notification");
                        createNewerWalletNotification(wallet);
                        found = true;
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "Unable to pull sync", e);
                    if (e instanceof DropboxUnlinkedException) {
                        dbm.clearKeys();
                    }
                    handleError("Unable to pull sync Wallet", e);
                } finally {
                    LogUtil.i(TAG, "Dropbox pull sync finished");
                    clearSyncingNotification();
                }
            }
        }
        return found;
    }

    /**
     * Reads the session's password and key fields when it runs, not when it is created. The push
     * is skipped whenever a newer remote wallet was found, so it does not overwrite that remote
     * copy.
     */
    private class FullSyncThread extends Thread {
        @Override
        public void run() {
            clearAllNotifications();
            // find out if a newer wallet is found
            boolean newerPocketFound = pullSync(password);
            // if not then proceed with normal syncing code
            if (!newerPocketFound) {
                pushSync(secretKey);
            }
        }
    }

    public void fullSync() {
        FullSyncThread thread = new FullSyncThread();
        thread.start();
    }

    /**
     * Removes the other notifications first. The wallet travels as an intent extra to
     * NewerWalletFound; FLAG_ONE_SHOT lets the PendingIntent be sent once, and FLAG_AUTO_CANCEL
     * removes the notification when it is tapped.
     */
    private void createNewerWalletNotification(Wallet wallet) {
        clearAllNotifications();
        LogUtil.i(TAG, "creating new wallet notification");

        int icon = R.drawable.notification_icon;
        CharSequence tickerText = context.getString(R.string.session_new_wallet_ticker);
        long when = System.currentTimeMillis();

        CharSequence contentTitle = context.getString(R.string.session_new_wallet_title);
        CharSequence contentText = context.getString(R.string.session_new_wallet_text);

        Intent notificationIntent = new Intent(context, NewerWalletFound.class);
        notificationIntent.putExtra("extra_wallet", wallet);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        Notification notification = new Notification(icon, tickerText, when);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_NEW_WALLET, notification);

    }

    /**
     * Clears every notification first, so a pending newer-wallet notification disappears when a
     * sync begins. The intent names no target, and the notification stays until
     * clearSyncingNotification cancels its id.
     */
    private void createSyncingNotification() {
        clearAllNotifications();
        LogUtil.i(TAG, "creating syncing notification");

        int icon = R.drawable.notification_icon;
        CharSequence tickerText = context.getString(R.string.session_syncing_ticker);
        long when = System.currentTimeMillis();

        CharSequence contentTitle = context.getString(R.string.session_syncing_title);
        CharSequence contentText = context.getString(R.string.session_syncing_text);

        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        Notification notification = new Notification(icon, tickerText, when);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_SYNCING, notification);
    }

    /**
     * Posted under its own id, so the finally blocks that cancel the syncing id leave it in place;
     * it is cleared at the start of the next sync thread.
     */
    private void createSyncErrorNotification() {
        clearAllNotifications();
        LogUtil.i(TAG, "creating sync error notification");

        int icon = R.drawable.notification_icon;
        CharSequence tickerText = context.getString(R.string.session_sync_error_ticker);
        long when = System.currentTimeMillis();

        CharSequence contentTitle = context.getString(R.string.session_sync_error_title);
        CharSequence contentText = context.getString(R.string.session_sync_error_text);

        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        Notification notification = new Notification(icon, tickerText, when);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_SYNC_ERROR, notification);
    }

    /**
     * Called at the start of each sync thread and before posting any notification, so posting one
     * removes the other two.
     */
    private void clearAllNotifications() {
        clearErrorNotification();
        clearNewWalletNotification();
        clearSyncingNotification();
    }

    private void clearSyncingNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_SYNCING);
    }

    private void clearNewWalletNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_NEW_WALLET);
    }

    private void clearErrorNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_SYNC_ERROR);
    }

    /**
     * Called only from the two sync catch blocks; the error notification replaces the syncing one
     * before the message is logged.
     */
    private void handleError(String msg, Throwable t) {
        createSyncErrorNotification();
        LogUtil.e(TAG, msg, t);
    }
}
