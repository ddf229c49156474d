/*
 * Plain holder pairing a server StandardFolder with its id and name.
 */
package com.ixderia.secureemail.data;

import com.independentsoft.exchange.StandardFolder;

public class FolderEntry {
	public StandardFolder folder;
	public String folderId;
	public String name;
}
