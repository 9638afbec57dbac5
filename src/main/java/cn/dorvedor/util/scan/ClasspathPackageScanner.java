/*
 * Collects fully qualified class names directly inside one package by asking the class loader for
 * every resource location of the package path. Directory locations are listed on disk, and jar
 * locations are walked entry by entry. Both paths feed addClassName, which keeps only names ending
 * in .class and turns slashes into dots. Subpackages are not searched.
 */
package cn.dorvedor.util.scan;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 扫描类路径（类目录和 jar 包）中某个包下的所有类名
 */
public class ClasspathPackageScanner {
    private final String packageName;

    public ClasspathPackageScanner(String packageName) {
        this.packageName = packageName;
    }

    public Set<String> getScanResult() {
        Set<String> classNames = new HashSet<>();
        // Resource lookups use slash paths, e.g. cn.dorvedor.module becomes cn/dorvedor/module.
        String path = packageName.replace('.', '/');
        try {
            Enumeration<URL> urls = ClasspathPackageScanner.class.getClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles();
                    // listFiles returns null when the path is not a readable directory; that case
                    // adds nothing.
                    for (File file : files == null ? new File[0] : files) {
                        addClassName(classNames, path + "/" + file.getName());
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jarFile = ((JarURLConnection) url.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jarFile.entries();
                    while (entries.hasMoreElements()) {
                        String entryName = entries.nextElement().getName();
                        // Keeps only direct children: for path a/b, a/b/C.class passes but
                        // a/b/c/D.class fails because another slash follows.
                        if (entryName.startsWith(path + "/") && entryName.indexOf('/', path.length() + 1) < 0) {
                            addClassName(classNames, entryName);
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            // Errors are printed, and whatever was gathered before them is still returned.
            e.printStackTrace();
        }
        return classNames;
    }

    private void addClassName(Set<String> classNames, String resourceName) {
        if (resourceName.endsWith(".class")) {
            // Example: a/b/C.class becomes a.b.C; inner class files such as a/b/C$D.class are kept
            // as a.b.C$D.
            classNames.add(resourceName.substring(0, resourceName.length() - ".class".length()).replace('/', '.'));
        }
    }
}
