/* Stand-in for the old Google ads SDK's AdRequest, kept in stubs/: an empty request. */
package com.google.ads;

/**
 * A request for an ad; it carries nothing.
 */
public class AdRequest {
	public AdRequest() {
	}
}
