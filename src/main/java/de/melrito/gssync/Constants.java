/*
 * Holds shared settings: a debug switch plus the account type and auth token type strings.
 */
package de.melrito.gssync;

public class Constants {

	public static final boolean debug = false;
	
	/**
	 * The Authenticator service's constants
	 */
	public final static String ACCOUNT_TYPE = "de.melrito.gssync";
    public final static String AUTHTOKEN_TYPE = "de.melrito.gssync";

    
}
