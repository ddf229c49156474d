package com.ixderia.secureemail.util;

import android.net.Uri;

import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.pgp.settings.TempPaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers and the app's working folders. Plain copies made for encryption go to tempPgpDir
 * (attachments), tempDraftDir (drafts) and tempKeysDir (exports and key files to attach); encrypted
 * results that a cached message keeps until it is sent go to tempPgpCacheDir. Paths shown to the
 * user are "real" paths: the storage root resolved to its canonical form; the app itself works
 * with "virtual" paths under TempPaths.Paths.externalDir.
 */
public class FileUtil {
    private static final int BUFFER_SIZE = 8192;

    public static void ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Creates the folder and an empty file if they are missing. Null when the file cannot be made.
     */
    public static File createFile(String directory, String name) {
        try {
            ensureDirectory(directory);
            File file = new File(directory, name);
            if (file.exists() || file.createNewFile()) {
                return file;
            }
        } catch (IOException | SecurityException e) {
            AppLogger.logError(e);
        }
        return null;
    }

    public static OutputStream openOutputStream(String directory, String name) throws IOException {
        File file = createFile(directory, name);
        if (file == null) {
            throw new IOException("Cannot create " + directory + "/" + name);
        }
        return new FileOutputStream(file);
    }

    public static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Moves a text out to a file in the cache and returns that file's path, so that a large text
     * does not travel inside an Intent. readAndUncache turns the path back into the text.
     */
    public static String cacheContent(String content) throws IOException {
        File dir = new File(SecureEmailApplication.getCacheDirectory(), "texts");
        ensureDirectory(dir.getAbsolutePath());
        File file = File.createTempFile("text", ".cache", dir);
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    /**
     * Reads a text stored by cacheContent and deletes its file.
     */
    public static String readAndUncache(String cachedPath) throws IOException {
        File file = new File(cachedPath);
        String content = readFile(file);
        file.delete();
        return content;
    }

    // Plain copies for encryption

    public static File saveAttachment(String name, InputStream in) {
        return save(TempPaths.Paths.tempPgpDir, name, in);
    }

    public static File getAttachmentFile(String name) {
        return fileIn(TempPaths.Paths.tempPgpDir, name);
    }

    public static File saveDraft(String name, InputStream in) {
        return save(TempPaths.Paths.tempDraftDir, name, in);
    }

    public static File saveExport(String name, InputStream in) {
        return save(TempPaths.Paths.tempKeysDir, name, in);
    }

    // Encrypted results

    /**
     * The encrypted copy of an attachment, kept until the message is sent.
     */
    public static File getGpgKeyFile(String name) {
        return new File(getUniquePath(TempPaths.Paths.tempPgpCacheDir, sanitizeFileName(name) + ".gpg"));
    }

    /**
     * The encrypted copy of an exported file, kept until the message is sent.
     */
    public static File getExportFile(String name) {
        return new File(getUniquePath(TempPaths.Paths.tempPgpCacheDir, sanitizeFileName(name) + ".gpg"));
    }

    /**
     * The encrypted form of a message part; ".pgp" marks it as an encrypted body for the reader.
     */
    public static File getKeyFile(String name) {
        return fileIn(TempPaths.Paths.tempPgpCacheDir, name + ".pgp");
    }

    public static File getGpgFile(String name) {
        return fileIn(TempPaths.Paths.tempDraftDir, name + ".gpg");
    }

    // Files attached while composing

    public static File getSignedFile(String name) {
        return fileIn(TempPaths.Paths.tempVCardDir, sanitizeFileName(name));
    }

    public static File getEncryptedFile(String name) {
        return fileIn(TempPaths.Paths.tempKeysDir, sanitizeFileName(name));
    }

    public static File getTempFile(String name) {
        return fileIn(TempPaths.Paths.tempDir, name);
    }

    // Clean-up

    public static void clearTemp() {
        clearDirectory(TempPaths.Paths.tempDraftDir);
    }

    public static void clearAttachments() {
        clearDirectory(TempPaths.Paths.tempPgpDir);
    }

    public static void clearKeys() {
        clearDirectory(TempPaths.Paths.tempKeysDir);
    }

    public static void clearSigned() {
        clearDirectory(TempPaths.Paths.tempVCardDir);
    }

    public static void deleteRecursively(File file) {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static void deleteInBackground(final File... files) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (File file : files) {
                    deleteRecursively(file);
                }
            }
        }, "FileUtil.delete").start();
    }

    /**
     * Deletes the file behind a file:// URI or a plain path. Other schemes (content://) name data
     * the app does not own and are left alone.
     */
    public static void deleteUriFile(String uri) {
        if (StringUtils.isNullOrEmpty(uri)) {
            return;
        }
        String scheme = Uri.parse(uri).getScheme();
        if (scheme == null) {
            deleteRecursively(new File(uri));
        } else if ("file".equals(scheme)) {
            deleteRecursively(new File(Uri.parse(uri).getPath()));
        }
    }

    // Names and paths

    /**
     * Replaces characters that file systems refuse (path separators, wildcards, quotes, control
     * characters) with '_'.
     */
    public static String sanitizeFileName(String name) {
        if (name == null) {
            return "";
        }
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_");
    }

    /**
     * A path in the folder for this name that no file takes yet: "a.txt", then "a (1).txt",
     * "a (2).txt" and so on. The folder is created.
     */
    public static String getUniquePath(String directory, String name) {
        ensureDirectory(directory);
        File file = new File(directory, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; file.exists(); i++) {
            file = new File(directory, base + " (" + i + ")" + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * The path as shown to the user: the storage root is resolved to its canonical form.
     */
    public static String toRealPath(String virtualPath) {
        return replacePrefix(virtualPath, TempPaths.Paths.externalDir, getRealExternalDir());
    }

    /**
     * Reverses toRealPath: a path under the canonical storage root is put back under
     * TempPaths.Paths.externalDir.
     */
    public static String toVirtualPath(String realPath) {
        return replacePrefix(realPath == null ? null : realPath.trim(), getRealExternalDir(), TempPaths.Paths.externalDir);
    }

    private static String getRealExternalDir() {
        try {
            return new File(TempPaths.Paths.externalDir).getCanonicalPath();
        } catch (IOException e) {
            return TempPaths.Paths.externalDir;
        }
    }

    private static String replacePrefix(String path, String from, String to) {
        if (path == null || from.equals(to)) {
            return path;
        }
        if (path.equals(from) || path.startsWith(from + "/")) {
            return to + path.substring(from.length());
        }
        return path;
    }

    private static File fileIn(String directory, String name) {
        ensureDirectory(directory);
        return new File(directory, name);
    }

    private static void clearDirectory(String directory) {
        File[] children = new File(directory).listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
    }

    /**
     * Copies the stream to the folder under this name and closes it. Null on failure or without a
     * stream.
     */
    private static File save(String directory, String name, InputStream in) {
        if (in == null) {
            return null;
        }
        File file = fileIn(directory, sanitizeFileName(name));
        try {
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return file;
        } catch (IOException e) {
            AppLogger.logError(e);
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
