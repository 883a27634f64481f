package com.melritia.internal;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader that JvmEngine's loadLibrary adds jars to.
 */
class MelritiaClassLoader extends URLClassLoader {

    public MelritiaClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    public void addUrl(URL url) {
        addURL(url);
    }
}
