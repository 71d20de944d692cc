/*
 * Static file helpers used by the agent: emptying a directory, unpacking a zip, copying, rewriting
 * a properties file in place, and appending JSON lines of test data. readCharacterFile is the one
 * instance method, reached through the shared instance, and it is also the one that lets the
 * checked IOException through. Properties rewriting reads the whole file first and only then
 * reopens it for writing.
 */
package com.calvodex.apminsight.agent.util;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.org.json.simple.JSONValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * File helpers. I/O failures are thrown as UncheckedIOException.
 */
public class FileUtil {
    /**
     * This is created eagerly at class load, so getInstance never returns null.
     */
    private static final FileUtil INSTANCE = new FileUtil();

    public static FileUtil getInstance() {
        return INSTANCE;
    }

    public String readCharacterFile(File file) throws IOException {
        // Reads the whole file into memory before decoding it as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Deletes everything inside the directory, which itself stays.
     */
    public static void cleanDirectory(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a directory or cannot be listed; in that case
        // nothing is deleted.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Subdirectories are emptied first because File.delete fails on a directory that
                // still has entries.
                cleanDirectory(file);
            }
            // The first entry that cannot be deleted stops the walk, and entries after it stay in
            // place.
            if (!file.delete()) {
                throw new UncheckedIOException(new IOException("Unable to delete " + file.getAbsolutePath()));
            }
        }
    }

    public static void unzip(File zipFile, File destDir) {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry = zin.getNextEntry();
            // A null first entry means no entries could be read, either an empty archive or
            // non-zip bytes; the ZipException is wrapped unchecked by the catch below.
            if (entry == null) {
                throw new ZipException("Not a zip file: " + zipFile);
            }
            for (; entry != null; entry = zin.getNextEntry()) {
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent directories are created because an archive may list a file without,
                    // or before, its directory entry.
                    out.getParentFile().mkdirs();
                    // Copying from zin stops at the end of the current entry, which leaves the
                    // stream ready for getNextEntry.
                    Files.copy(zin, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * An existing destination is replaced only when overwrite is true.
     */
    public static void fileCopy(File source, File dest, boolean overwrite) {
        try {
            // getParentFile is null for a bare relative name such as "a.txt"; then there is no
            // directory to create.
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            if (overwrite) {
                Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                // Without REPLACE_EXISTING, an existing dest makes Files.copy throw
                // FileAlreadyExistsException, which surfaces as UncheckedIOException.
                Files.copy(source.toPath(), dest.toPath());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Rewrites a properties file keeping its comments, blank lines and key order: each "key=value"
     * line whose key is in props gets props' value. With appendMissingKeys, keys of props that the
     * file has no line for are added at the end.
     */
    public static void refillPropertiesFile(File file, Properties props, boolean appendMissingKeys) {
        try {
            List<String> lines = new ArrayList<String>();
            // Records the keys already replaced in the file, so the append step skips them; a key
            // on several lines has every one of those lines replaced.
            Set<String> written = new HashSet<String>();
            // A missing file yields only the appended keys, or an empty file when
            // appendMissingKeys is false.
            if (file.exists()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String key = getKey(line);
                        if (key != null && props.containsKey(key)) {
                            // The line is rebuilt, so its separator and spacing are normalised: "
                            // port : 80" with props port=8080 becomes "port=8080".
                            line = key + "=" + escapeValue(props.getProperty(key));
                            written.add(key);
                        }
                        lines.add(line);
                    }
                }
            }
            if (appendMissingKeys) {
                // stringPropertyNames is a set, so the order of the appended keys is not fixed
                // here.
                for (String key : props.stringPropertyNames()) {
                    if (!written.contains(key)) {
                        lines.add(key + "=" + escapeValue(props.getProperty(key)));
                    }
                }
            }
            // Opening FileOutputStream truncates the file, which is why all lines were read into
            // memory beforehand.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
                for (String line : lines) {
                    writer.write(line);
                    writer.write(System.lineSeparator());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The key of a "key=value", "key:value" or "key value" line; null for comments and blank lines.
     */
    private static String getKey(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
            return null;
        }
        int end = 0;
        // The key ends at the first '=', ':', space or tab; for example, "a.b = 1" gives "a.b".
        while (end < trimmed.length() && "=: \t".indexOf(trimmed.charAt(end)) < 0) {
            end++;
        }
        return trimmed.substring(0, end);
    }

    /**
     * Escapes what Properties.load would otherwise read differently.
     */
    private static String escapeValue(String value) {
        // The backslash is doubled first, so the backslashes added for \n and \r are not doubled
        // again; a value C:\x becomes C:\\x.
        return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Test mode: appends the payload as one JSON line to testdata_<operation>.txt in the instance
     * folder ("data", "trace", "span_data").
     */
    public static void writeTestData(Object payload, String operation) {
        File file = new File(JavaAgent.getInstance().getAgentConfig().getInstanceDir(), "testdata_" + operation + ".txt");
        // The true flag opens the file in append mode, so each call adds one line after the
        // earlier ones.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
            JSONValue.writeJSONString(payload, writer);
            writer.write(System.lineSeparator());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
