/*
 * Finds classes carrying a given annotation under a package. It asks the context class loader for
 * every location of the package path and collects fully qualified class names from directories or
 * jar files. It then loads each name without initialisation and keeps the annotated ones. The two
 * scan helpers only append names to a shared list, and the annotation filtering happens
 * afterwards.
 */
package kd.taxc.tsate.common.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 类路径扫描
 */
public class ResourceUtils {

    private static final String CLASS_SUFFIX = ".class";

    /**
     * 扫描包（含子包）下带指定注解的类：目录按文件递归，jar按条目；加载失败的类跳过
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<Class> scanClassWithAnnotion(String packageName, Class annotation) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        String packagePath = packageName.replace('.', '/');
        List<String> classNames = new ArrayList<>();
        try {
            Enumeration<URL> urls = loader.getResources(packagePath);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    // File URL paths are percent-encoded, so a directory containing spaces shows
                    // them as %20 and must be decoded before use as a File.
                    File dir = new File(URLDecoder.decode(url.getFile(), StandardCharsets.UTF_8.name()));
                    scanFolder(dir, packageName, classNames);
                } else if ("jar".equals(url.getProtocol())) {
                    scanJar(((JarURLConnection) url.openConnection()).getJarFile(), packagePath, classNames);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<Class> classes = new ArrayList<>();
        for (String className : classNames) {
            Class clazz;
            try {
                // Passing false skips static initialisation, so scanning runs no class code; any
                // failure to load just drops that name.
                clazz = Class.forName(className, false, loader);
            } catch (Throwable e) {
                continue;
            }
            if (clazz.isAnnotationPresent(annotation)) {
                classes.add(clazz);
            }
        }
        return classes;
    }

    private static void scanFolder(File dir, String packageName, List<String> classNames) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                // Subdirectory names extend the package, e.g. package a.b with folder c and file
                // D.class yields a.b.c.D.
                scanFolder(file, packageName + "." + name, classNames);
            } else if (name.endsWith(CLASS_SUFFIX)) {
                classNames.add(packageName + "." + name.substring(0, name.length() - CLASS_SUFFIX.length()));
            }
        }
    }

    private static void scanJar(JarFile jar, String packagePath, List<String> classNames) {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            // The trailing slash keeps package a.b from matching entries under a/bc; the prefix
            // still admits every subpackage.
            if (name.startsWith(packagePath + "/") && name.endsWith(CLASS_SUFFIX)) {
                classNames.add(name.substring(0, name.length() - CLASS_SUFFIX.length()).replace('/', '.'));
            }
        }
    }
}
