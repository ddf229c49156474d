package com.ixderia.secureemail.oldcode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a settings file as saveSharedPreferencesToFile writes it: a HashMap from setting names to
 * boxed primitives and strings. Any other class in the file is refused.
 */
class SettingsInputStream extends ObjectInputStream {
    private static final List<String> ALLOWED_CLASSES = Arrays.asList(HashMap.class.getName(),
            String.class.getName(), Number.class.getName(), Boolean.class.getName(),
            Integer.class.getName(), Long.class.getName(), Float.class.getName());

    SettingsInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!ALLOWED_CLASSES.contains(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "Unexpected class in settings file");
        }
        return super.resolveClass(desc);
    }

    @Override
    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        throw new InvalidClassException("Unexpected proxy class in settings file");
    }
}
