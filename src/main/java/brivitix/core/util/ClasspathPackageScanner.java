/*
 * Lists the fully qualified names of top-level classes in basePackage and its subpackages. It asks
 * the context class loader for every resource root of the package path, then reads either a jar's
 * entries or a directory tree. addClass turns each resource path into a class name, and a class
 * found under more than one root is listed once.
 */
package brivitix.core.util;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 找出类路径上某个包及其子包中的全部类.
 */
public class ClasspathPackageScanner {
    private static final String CLASS_SUFFIX = ".class";
    private String basePackage;

    public ClasspathPackageScanner(String basePackage) {
        this.basePackage = basePackage;
    }

    /**
     * 返回类的全名.
     */
    public List<String> scan() throws IOException {
        // For example, "a.b" becomes "a/b", the form used for resource lookup.
        String packagePath = basePackage.replace('.', '/');
        List<String> names = new ArrayList<>();
        Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(packagePath);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("jar".equals(url.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                // With caching off the JarFile is a private copy, so closing it below does not
                // close one shared with other code.
                connection.setUseCaches(false);
                try (JarFile jarFile = connection.getJarFile()) {
                    jarFile.stream().map(entry -> entry.getName())
                            .filter(name -> name.startsWith(packagePath + "/"))
                            .forEach(name -> addClass(names, name));
                }
            } else {
                // Files.walk also yields the root and its subdirectories; addClass drops them
                // because they don't end in .class.
                Path root = Paths.get(URI.create(url.toString()));
                try (Stream<Path> paths = Files.walk(root)) {
                    paths.forEach(path -> addClass(names, packagePath + "/" + root.relativize(path).toString()));
                }
            }
        }
        return names.stream().distinct().collect(Collectors.toList());
    }

    private static void addClass(List<String> names, String resourceName) {
        // For example, a/b/C.class becomes a.b.C, while the nested class a/b/C$D.class is skipped.
        if (resourceName.endsWith(CLASS_SUFFIX) && !resourceName.contains("$")) {
            names.add(resourceName.substring(0, resourceName.length() - CLASS_SUFFIX.length()).replace('/', '.'));
        }
    }
}
