/* Stand-in for the Dropbox SDK's DropboxAPI, kept in stubs/: keeps the account's files in a folder of this machine. */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The "Dropbox account" is the folder named by the system property dropbox.stub.dir (default
 * dropbox-stub in the temp folder); a path like "/SecureWallet/wallet.db" is that file under it.
 * Every app install in the process shares it. The file "tokens" in it lists the token pairs the
 * stand-in server issued, one a line, and is not part of the account.
 */
public class DropboxAPI<SESS_T extends Session> {
	private static final String TOKENS = "tokens";
	/** One lock for all installs, so no call sees another one's half-written file. */
	private static final Object LOCK = new Object();

	private final SESS_T session;

	/**
	 * A file or folder of the account.
	 */
	public static class Entry {
		/** Dropbox path with a leading slash and no trailing one, "/" for the root. */
		public String path;
		public boolean isDir;
		/** The children of a folder listed by metadata, otherwise null. */
		public List<Entry> contents;
	}

	public DropboxAPI(final SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/**
	 * The folder that holds the account.
	 */
	public static File folder() {
		final String dir = System.getProperty("dropbox.stub.dir");
		return (dir != null) ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "dropbox-stub");
	}

	/**
	 * Records a token pair as issued by the server; used by AndroidAuthSession.
	 */
	public static void issue(final AccessTokenPair tokens) throws DropboxIOException {
		synchronized (LOCK) {
			try {
				Files.createDirectories(folder().toPath());
				Files.write(new File(folder(), TOKENS).toPath(), List.of(line(tokens)),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (final IOException e) {
				throw new DropboxIOException(e);
			}
		}
	}

	/**
	 * Copies the file into os.
	 * 
	 * @throws DropboxServerException 404 if there is no such file
	 */
	public void getFile(final String path, final String rev, final OutputStream os, final Object listener)
			throws DropboxException {
		synchronized (LOCK) {
			final File file = locate(path);
			if (!file.isFile()) {
				throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Not found: " + path);
			}
			try {
				Files.copy(file.toPath(), os);
			} catch (final IOException e) {
				throw new DropboxIOException(e);
			}
		}
	}

	/**
	 * Describes a file or folder; with list set, a folder's entry also lists its children.
	 * 
	 * @throws DropboxServerException 404 if there is no such path
	 */
	public Entry metadata(final String path, final int fileLimit, final String hash, final boolean list,
			final String rev) throws DropboxException {
		synchronized (LOCK) {
			final File file = locate(path);
			if (!file.exists()) {
				throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Not found: " + path);
			}
			final String name = "/" + trim(path);
			final Entry entry = entry(name, file);
			if (list && entry.isDir) {
				final String[] children = file.list();
				if (children == null) {
					throw new DropboxIOException(new IOException("Cannot list " + file));
				}
				Arrays.sort(children);
				entry.contents = new ArrayList<Entry>();
				for (final String child : children) {
					if (!(name.equals("/") && child.equals(TOKENS))) {
						entry.contents.add(entry((name.equals("/") ? "" : name) + "/" + child, new File(file, child)));
					}
				}
			}
			return entry;
		}
	}

	/**
	 * Creates the folder and any missing parents.
	 */
	public Entry createFolder(final String path) throws DropboxException {
		synchronized (LOCK) {
			final File file = locate(path);
			if (!file.mkdirs()) {
				throw new DropboxIOException(new IOException("Cannot create " + file));
			}
			return entry("/" + trim(path), file);
		}
	}

	/**
	 * Writes the stream to the file, replacing it and creating missing folders; length is not
	 * checked and the stream is not closed.
	 */
	public Entry putFileOverwrite(final String path, final InputStream is, final long length, final Object listener)
			throws DropboxException {
		synchronized (LOCK) {
			final File file = locate(path);
			try {
				Files.createDirectories(file.getParentFile().toPath());
				Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (final IOException e) {
				throw new DropboxIOException(e);
			}
			return entry("/" + trim(path), file);
		}
	}

	/**
	 * Checks that the session holds an issued token pair and maps the path to its file.
	 */
	private File locate(final String path) throws DropboxException {
		final AccessTokenPair tokens = session.getAccessTokenPair();
		if (!session.isLinked() || (tokens == null)) {
			throw new DropboxUnlinkedException("Session is not linked");
		}
		final File issued = new File(folder(), TOKENS);
		try {
			if (!issued.isFile() || !Files.readAllLines(issued.toPath()).contains(line(tokens))) {
				throw new DropboxUnlinkedException("Token pair was not issued");
			}
		} catch (final IOException e) {
			throw new DropboxIOException(e);
		}
		final String name = trim(path);
		if (name.equals(TOKENS)) {
			throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Not found: " + path);
		}
		return name.isEmpty() ? folder() : new File(folder(), name);
	}

	private static String trim(final String path) {
		return path.replaceAll("^/+|/+$", "");
	}

	private static String line(final AccessTokenPair tokens) {
		return tokens.key + "\t" + tokens.secret;
	}

	private static Entry entry(final String path, final File file) {
		final Entry entry = new Entry();
		entry.path = path;
		entry.isDir = file.isDirectory();
		return entry;
	}
}
