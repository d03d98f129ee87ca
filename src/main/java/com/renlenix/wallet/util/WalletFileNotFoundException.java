package com.renlenix.wallet.util;

/**
 * Thrown when a wallet file to import does not exist. Keeps the file name for the message shown.
 */
public class WalletFileNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String filename;

	public WalletFileNotFoundException(final String filename) {
		super("Wallet file not found: " + filename);
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}
}
