/*
 * Holds an attachment's name, content type, size and state; the transient uri is dropped by Java
 * serialization.
 */
package com.ixderia.secureemail.model;

import android.net.Uri;

import java.io.Serializable;

public class Attachment implements Serializable {

	private static final long serialVersionUID = 3642382876618963734L;
	public String               state;
	public String               name;
	public String               contentType;
	public long                 size;
	public transient Uri uri;

}
