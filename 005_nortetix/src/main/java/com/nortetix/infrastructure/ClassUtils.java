package com.nortetix.infrastructure;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader helpers.
 */
public class ClassUtils {

    /** Lists the class path of the given class loader and of each of its parents. */
    public static String dumpAllClassPaths(ClassLoader classLoader) {
        final StringBuilder result = new StringBuilder("Class paths:");
        for (ClassLoader each = classLoader; each != null; each = each.getParent()) {
            result.append("\n  ").append(each);
            if (each instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) each).getURLs()) {
                    result.append("\n    ").append(url);
                }
            } else if (each == ClassLoader.getSystemClassLoader()) {
                for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                    result.append("\n    ").append(entry);
                }
            }
        }
        return result.toString();
    }
}
