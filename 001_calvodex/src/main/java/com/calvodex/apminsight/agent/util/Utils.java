package com.calvodex.apminsight.agent.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Properties;

public class Utils {

    /**
     * Reads a .conf file (properties syntax, UTF-8) with its values trimmed. A missing file gives
     * empty Properties; a read error is thrown unchecked.
     */
    public static Properties getContentAsProps(File file) {
        Properties props = new Properties();
        if (file == null || !file.isFile()) {
            return props;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            props.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read " + file.getAbsolutePath(), e);
        }
        for (String key : props.stringPropertyNames()) {
            props.setProperty(key, props.getProperty(key).trim());
        }
        return props;
    }
}
