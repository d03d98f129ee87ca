/*
 * Tests for the two ICrypto implementations, Session login and the master password screen. Each
 * crypto test derives a key from a password and a salt, sends a value through encrypt and decrypt,
 * then checks that a key from another password does not give the plain text back and that the hash
 * depends on both the password and the salt. The session and screen tests first build a wallet or
 * its salts, then check that only the right, trimmed password logs in.
 */
package com.renlenix.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.renlenix.wallet.activities.ChooseMasterPassword;
import com.renlenix.wallet.util.security.AdvancedCrypto;
import com.renlenix.wallet.util.security.CryptoException;
import com.renlenix.wallet.util.security.ICrypto;
import com.renlenix.wallet.util.security.Session;
import com.renlenix.wallet.util.security.SimpleCrypto;

import javax.crypto.SecretKey;

import org.junit.Test;

public class CryptoTest extends WalletTestCase {

	/** Rule: AdvancedCrypto round-trips, a wrong key fails, and salts make equal passwords hash apart. */
	@Test
	public void advancedCrypto() throws Exception {
		final ICrypto crypto = new AdvancedCrypto();
		final String salt = crypto.generateSalt();
		final String otherSalt = crypto.generateSalt();
		assertNotEquals(salt, otherSalt);
		final SecretKey key = crypto.getSecretKey(PASSWORD, salt);
		// The text has a non-ASCII letter, so the round trip also checks that encrypt and decrypt
		// use one charset for the bytes.
		final String cipher = crypto.encrypt(key, "PIN 1234 ü");
		// Two encryptions of the same text under one key must differ. SimpleCrypto's ECB mode
		// gives equal hex for equal text, so its test makes no such check.
		assertNotEquals(cipher, crypto.encrypt(key, "PIN 1234 ü"));
		assertEquals("PIN 1234 ü", crypto.decrypt(key, cipher));
		// The wrong key is built from another password with the same salt, so only the password
		// differs.
		assertWrongKeyFails(crypto, crypto.getSecretKey("other", salt), cipher, "PIN 1234 ü");
		assertEquals(crypto.getHash(PASSWORD, salt), crypto.getHash(PASSWORD, salt));
		assertNotEquals(crypto.getHash(PASSWORD, salt), crypto.getHash(PASSWORD, otherSalt));
		assertNotEquals(crypto.getHash(PASSWORD, salt), crypto.getHash("other", salt));
	}

	/** Rule: SimpleCrypto works without a salt, round-trips, fails with a wrong key, and a salt changes the hash. */
	@Test
	public void simpleCryptoWithNullSalt() throws Exception {
		final ICrypto crypto = new SimpleCrypto();
		// A null salt is what old wallets have. SimpleCrypto.digest turns it into an empty string,
		// so the key is the first 16 bytes of SHA-256 over "key" followed by the password.
		final SecretKey key = crypto.getSecretKey(PASSWORD, null);
		final String cipher = crypto.encrypt(key, "account 42");
		assertEquals("account 42", crypto.decrypt(key, cipher));
		assertWrongKeyFails(crypto, crypto.getSecretKey("other", null), cipher, "account 42");
		assertEquals(crypto.getHash(PASSWORD, null), crypto.getHash(PASSWORD, null));
		final String salt = crypto.generateSalt();
		// With no salt the hashed text is "hash" plus the password. A generated salt, 32 hex
		// characters, goes between the two and changes the digest.
		assertNotEquals(crypto.getHash(PASSWORD, null), crypto.getHash(PASSWORD, salt));
		assertNotEquals(crypto.getHash(PASSWORD, salt), crypto.getHash(PASSWORD, crypto.generateSalt()));
	}

	/** Session.logIn with a wrong password stays logged out with no key; the right one logs in. */
	@Test
	public void sessionWrongPasswordStaysLoggedOut() throws Exception {
		createWallet(PASSWORD);
		final Session session = new Session(app);
		// A failed login must leave nothing behind: no key and no password are kept in the
		// session.
		assertFalse(session.logIn("wrong"));
		assertFalse(session.isLoggedIn());
		assertNull(session.getSecretKey());
		assertNull(session.getPassword());
		assertTrue(session.logIn(PASSWORD));
		assertTrue(session.isLoggedIn());
		// A second Session that logs in with the same password must hold a key equal to the one in
		// the application-wide session.
		assertEquals(WalletApplication.session.getSecretKey(), session.getSecretKey());
	}

	/** ChooseMasterPassword checks the length before the match, and trims both inputs. */
	@Test
	public void masterPasswordChecks() throws Exception {
		// Seeds the preferences with the new algorithm flag and two fresh AdvancedCrypto salts
		// before the screen starts.
		prefs().edit().putBoolean("new_encryption_algorithm", true)
				.putString("password_salt", new AdvancedCrypto().generateSalt())
				.putString("encryption_salt", new AdvancedCrypto().generateSalt()).commit();
		final ChooseMasterPassword choose = start(ChooseMasterPassword.class);
		final EditText password = (EditText) choose.findViewById(R.id.password);
		final EditText repeat = (EditText) choose.findViewById(R.id.repeat);
		// "ab" is too short and does not match "xyz". The toast names the length, so the length is
		// checked before the match.
		password.setText("ab");
		repeat.setText("xyz");
		choose.findViewById(R.id.next).performClick();
		assertEquals("Password must be at least 4 characters", toast());
		// Padded, the text is 7 characters long, but trimmed it is "ab", 2 characters. It is still
		// refused, so the length is counted after trimming.
		password.setText("  ab   ");
		repeat.setText("  ab   ");
		choose.findViewById(R.id.next).performClick();
		assertEquals("Password must be at least 4 characters", toast());
		assertNull(nextStarted());
		// " abcd " and "abcd  " match only once both are trimmed. The session then holds the
		// trimmed "abcd".
		password.setText(" abcd ");
		repeat.setText("abcd  ");
		choose.findViewById(R.id.next).performClick();
		assertTrue(nextStarted() != null);
		assertEquals("abcd", WalletApplication.session.getPassword());
		// A fresh session accepts "abcd", so what the screen stored was made from the trimmed
		// password.
		assertTrue(new Session(app).logIn("abcd"));
	}

	/**
	 * A wrong key usually makes AES padding fail inside doFinal, and that failure arrives as
	 * CryptoException. Rarely the padding looks valid and garbage comes back instead. Both
	 * outcomes pass, and only getting the plain text back fails.
	 */
	private static void assertWrongKeyFails(final ICrypto crypto, final SecretKey wrong, final String cipher,
			final String plain) {
		try {
			assertNotEquals(plain, crypto.decrypt(wrong, cipher));
		} catch (final CryptoException expected) {
			// the padding check refused the wrong key
		}
	}
}
