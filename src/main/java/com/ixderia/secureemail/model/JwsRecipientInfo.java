/*
 * Represents one message address. buildFromString parses "Name <email>" or bare-address text, and
 * toString writes the "Name <email>" form back. The object also carries a key id and trust and
 * expiry flags, plus key information that is not serialized.
 */
package com.ixderia.secureemail.model;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.util.StringUtils;

import java.io.Serializable;

public class JwsRecipientInfo implements Serializable {

	private static final long serialVersionUID = 3584472482037329767L;
	public String name;
	public String email;
	public long publicKeyId = 0;
	public boolean isTrusted;
	public boolean isExpired;
	/**
	 * Because it is transient, it is null after deserialization.
	 */
	public transient KeyPairInformation[] keys;

	public JwsRecipientInfo() {
	}

	public static JwsRecipientInfo buildFromString(String data) {
		JwsRecipientInfo i = null;
		if (!StringUtils.isNullOrEmpty(data)) {
			String temp = data.trim();
			i = new JwsRecipientInfo();
			if (temp.contains("<") && temp.contains(">")) {
				i.name = temp.substring(0, temp.lastIndexOf("<")).trim();
				i.email = temp.substring(temp.lastIndexOf("<") + 1, temp.lastIndexOf(">"));
			} else if (temp.contains("@")) {
				i.email = temp;
			} else {
				i = null;
			}
		}
		return i;
	}

    /**
     * Treats null, empty and the literal text "null" as missing. A name alone returns the name, an
     * email alone returns the email, neither returns "", and both return "name <email>".
     */
    @Override
    public String toString() {
        if ((!StringUtils.isNullOrEmpty(name) && !name.equals("null")) && !(!StringUtils.isNullOrEmpty(email) && !email.equals("null"))) {
            return name;
        } else if (!(!StringUtils.isNullOrEmpty(name) && !name.equals("null")) && !StringUtils.isNullOrEmpty(email)  && !email.equals("null")) {
            return email;
        } else if (!(!StringUtils.isNullOrEmpty(name) && !name.equals("null")) && !(!StringUtils.isNullOrEmpty(email) && !email.equals("null"))) {
            return "";
        } else {
            return name + " <" + email + '>';
        }
    }
}
