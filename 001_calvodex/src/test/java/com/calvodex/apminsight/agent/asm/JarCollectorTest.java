/*
 * Builds three small jars in one folder and hands the agent's first transformer a class whose code
 * source is one of them. It then checks the dependency report sent to a local collector. The
 * report should give the loaded jar's siblings with vendor, product and version and a Maven purl
 * taken from pom.properties. When there is no pom it should use the manifest title and version,
 * and it should leave out a jar with neither.
 */
package com.calvodex.apminsight.agent.asm;

import com.calvodex.apminsight.agent.AgentTestSupport;
import com.calvodex.apminsight.agent.StandIns;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JarCollectorTest {

    /**
     * Writes a jar whose manifest is the given lines after the version header; when pom is not
     * null it also adds a pom.properties entry under a fixed org.sample/widget Maven path.
     */
    private static File jar(File dir, String name, String manifest, String pom) throws Exception {
        File file = new File(dir, name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file),
                new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\n" + manifest).getBytes())))) {
            if (pom != null) {
                out.putNextEntry(new JarEntry("META-INF/maven/org.sample/widget/pom.properties"));
                out.write(pom.getBytes());
            }
        }
        return file;
    }

    @Test
    void dependenciesListTheJarsBesideALoadedOneWithTheirVersions(@TempDir File temp, @TempDir File collector) throws Exception {
        AgentTestSupport.start();
        // The space is percent-encoded in the location URL.
        File lib = new File(temp, "lib two");
        lib.mkdir();
        File widget = jar(lib, "widget.jar", "Implementation-Vendor: Sample Org\n", "groupId=org.sample\nartifactId=widget\nversion=1.2.3\n");
        jar(lib, "gadget.jar", "Implementation-Title: gadget\nImplementation-Version: 4.5\n", null);
        jar(lib, "bare.jar", "", null);
        // The engine's transformer hands the collector the code source of each class it sees.
        AgentTestSupport.TRANSFORMERS.get(0).transform(getClass().getClassLoader(), "com/example/Shop", null,
                new ProtectionDomain(new CodeSource(widget.toURI().toURL(), (Certificate[]) null), null),
                getClass().getResourceAsStream("/com/example/Shop.class").readAllBytes());

        String host = StandIns.useCollector(collector);
        try {
            // sendDependencies posts to whatever apm.host is set at that moment, so the collector
            // is swapped in only around this call.
            JarCollector.getInstance().sendDependencies();
        } finally {
            StandIns.set("apm.host", host);
        }
        String sent = StandIns.stored(collector, "dependencies");
        assertTrue(sent.contains("{\"vendor\":\"Sample Org\",\"product\":\"widget\",\"version\":\"1.2.3\",\"path\":"), sent);
        assertTrue(sent.contains("widget.jar\",\"purl\":\"pkg:maven\\/org.sample\\/widget@1.2.3\"}"), sent);
        assertTrue(sent.contains("{\"product\":\"gadget\",\"version\":\"4.5\",\"path\":"), sent);
        // bare.jar has an empty manifest and no pom, so nothing gives it a name or a version.
        assertFalse(sent.contains("bare.jar"), sent);
    }
}
