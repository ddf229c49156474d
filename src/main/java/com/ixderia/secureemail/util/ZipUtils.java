package com.ixderia.secureemail.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	public static final void zipDirectory(File directory, File zipfile) throws IOException {
		ZipOutputStream zipout = new ZipOutputStream(new FileOutputStream(zipfile));
		addFilesToZip(directory, directory, zipout);
		zipout.close();
	}
	
	/**
	 * Requires directory to be an existing directory, since listFiles returns null otherwise.
	 * Directories get no entries of their own, so empty ones are not stored.
	 */
	private static final void addFilesToZip(File parent, File directory, ZipOutputStream zipout) throws IOException {
		File[] files = directory.listFiles();
		byte[] buffer = new byte[2048];
		FileInputStream in;
		ZipEntry entry;
		for(File file: files) {
			if(!file.isDirectory()) {
				in = new FileInputStream(file);
				// With parent /d and file /d/a/b.txt the entry name is "a/b.txt". The +1 drops the
				// separator.
				entry = new ZipEntry(file.getPath().substring(parent.getPath().length()+1));
				zipout.putNextEntry(entry);
				int count;
				while(-1 != (count = in.read(buffer))) {
					zipout.write(buffer, 0, count);
				}
				in.close();
			} else
				addFilesToZip(parent, file, zipout);
		}
	}

	public static final void unzip(File zipfile, File directory) throws IOException {
		ZipFile zfile = new ZipFile(zipfile);
		Enumeration<? extends ZipEntry> entries = zfile.entries();
		// The trailing separator keeps a sibling such as "/out/dir2" from passing the prefix check
		// for "/out/dir".
		String directoryPath = directory.getCanonicalPath() + File.separator;
		while(entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			File file = new File(directory, entry.getName());
			// skip entries that would end up outside the target directory
			if(!file.getCanonicalPath().startsWith(directoryPath)) {
				continue;
			}
			if(entry.isDirectory()) {
				if(!file.exists()) {
					file.mkdirs();
				}
			} else {
				// Entries may arrive without their directory entries, so parents are created here.
				// Existing files are overwritten.
				if(!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				InputStream in = zfile.getInputStream(entry);
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
				int count;
				byte[] buffer = new byte[2048];
				while(-1 != (count = in.read(buffer))) {
					out.write(buffer, 0, count);
				}
				in.close();
				out.close();
			}
		}
		zfile.close();
	}

}
