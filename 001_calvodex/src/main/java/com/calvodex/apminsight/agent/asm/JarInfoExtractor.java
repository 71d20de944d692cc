/*
 * Opens the jar, reads the manifest's main attributes once, and scans every entry for
 * pom.properties files. Each such file with an artifactId gives one dependency. The manifest alone
 * is used only when no pom file gave a dependency, so the returned list always has at least one
 * element. IOException from opening or reading propagates, and the jar is closed either way.
 */
package com.calvodex.apminsight.agent.asm;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Reads the libraries a jar holds: one entry per META-INF/maven pom.properties (a jar may carry
 * shaded libraries), else one from the manifest, else VOID_DEPENDENCY.
 */
public class JarInfoExtractor {

    public List<JarDependency> extractJarInfo(String jarPath) throws IOException {
        List<JarDependency> list = new ArrayList<>();
        try (JarFile jar = new JarFile(jarPath)) {
            Manifest manifest = jar.getManifest();
            // A jar without a manifest gets empty Attributes, so every lookup through first
            // returns null instead of failing.
            Attributes attrs = manifest != null ? manifest.getMainAttributes() : new Attributes();
            // The manifest vendor is read once and shared by every pom entry of this jar.
            String vendor = first(attrs, "Implementation-Vendor", "Bundle-Vendor");

            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                // Matches paths such as META-INF/maven/org.example/lib/pom.properties.
                if (!name.startsWith("META-INF/maven/") || !name.endsWith("/pom.properties")) {
                    continue;
                }
                Properties pom = new Properties();
                try (InputStream in = jar.getInputStream(entry)) {
                    pom.load(in);
                }
                String group = pom.getProperty("groupId");
                String artifact = pom.getProperty("artifactId");
                String version = pom.getProperty("version");
                // A pom file without an artifactId adds nothing.
                if (artifact != null) {
                    String purl = group != null && version != null ? "pkg:maven/" + group + "/" + artifact + "@" + version : null;
                    // The vendor falls back to the groupId when the manifest names none.
                    list.add(new JarDependency(vendor != null ? vendor : group, artifact, version, jarPath, purl));
                }
            }
            if (list.isEmpty()) {
                String product = first(attrs, "Implementation-Title", "Bundle-Name", "Bundle-SymbolicName");
                String version = first(attrs, "Implementation-Version", "Bundle-Version");
                // With neither product nor version the shared VOID_DEPENDENCY is used, which
                // carries no path.
                list.add(product == null && version == null ? JarDependency.VOID_DEPENDENCY
                        : new JarDependency(vendor, product, version, jarPath, null));
            }
        }
        return list;
    }

    private static String first(Attributes attrs, String... names) {
        for (String name : names) {
            String value = attrs.getValue(name);
            // Blank values count as missing, and a returned value is trimmed; names are tried in
            // the order given.
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return null;
    }
}
