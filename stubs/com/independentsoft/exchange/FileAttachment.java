// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.util.io.Streams;

public class FileAttachment extends Attachment {
    byte[] content;
    boolean inline;
    boolean contactPhoto;

    FileAttachment() {
    }

    /** Reads the whole stream here: callers close it before the attachment is uploaded. */
    public FileAttachment(InputStream in, String name) throws IOException {
        this.name = name;
        content = Streams.readAll(in);
    }

    public FileAttachment(String path, String name) throws IOException {
        this.name = name;
        InputStream in = new FileInputStream(path);
        try {
            content = Streams.readAll(in);
        } finally {
            in.close();
        }
    }

    public FileAttachment(String path, String name, String contentType) throws IOException {
        this(path, name);
        this.contentType = contentType;
    }

    public byte[] getContent() {
        return content;
    }

    public boolean isInline() {
        return inline;
    }

    public void setContactPhoto(boolean contactPhoto) {
        this.contactPhoto = contactPhoto;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void save(String path, boolean overwrite) throws IOException {
        File file = new File(path);
        if (file.exists() && !overwrite) {
            throw new IOException("File already exists: " + path);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(content);
        } finally {
            out.close();
        }
    }
}
