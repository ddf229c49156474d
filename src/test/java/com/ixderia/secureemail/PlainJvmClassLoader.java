package com.ixderia.secureemail;

/**
 * The test JVM's system class loader. RxJava asks the system class loader for android.os.Build to
 * tell whether it runs on Android; here that copy is android-all's, outside Robolectric's sandbox,
 * whose static initializer needs native code. This loader answers that RxJava runs on a plain JVM.
 */
public class PlainJvmClassLoader extends ClassLoader {

    public PlainJvmClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("android.os.Build")) {
            throw new ClassNotFoundException(name);
        }
        return super.loadClass(name, resolve);
    }
}
