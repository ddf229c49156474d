/*
 * Plain result holder whose fields are filled and read directly.
 */
package com.ixderia.secureemail.model;

public class JwsResult {
	public String login;
	public String password;
	public String url;
	public String email;
	public String displayName;
	public String error;

	public JwsResult() {
	}

	public JwsResult(String login, String password) {
		this.login = login;
		this.password = password;
	}

}
