/* Stand-in for the Dropbox SDK's DropboxIOException, kept in stubs/: an I/O failure of the stub folder. */
package com.dropbox.client2.exception;

import java.io.IOException;

/**
 * Stands for a network error; the stand-in raises it when the folder behind the account fails.
 */
public class DropboxIOException extends DropboxException {
	public DropboxIOException(final IOException cause) {
		super(cause.toString(), cause);
	}
}
