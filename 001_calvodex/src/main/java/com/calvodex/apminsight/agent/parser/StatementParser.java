/*
 * Reads database details from a JDBC statement object through reflection, so no driver classes are
 * needed at compile time. getDatabaseName goes from the statement to its connection and then to
 * the catalog. getAddress goes from the statement to its connection URL, then hands that URL to
 * the private overload. The overload tries a parenthesised host/port form first, then a Sybase
 * form, and then a generic form. Any failure is logged and ends in a null result, not an
 * exception.
 */
package com.calvodex.apminsight.agent.parser;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatementParser {

    private static final Pattern JDBC_URL_PATTERN = Pattern.compile(".+:(//|@)(.+:\\d+|.+)(:|/|;).+");
    private static final Pattern JDBC_URL_PATTERN2 = Pattern.compile(".*[(]host=(.*?)[)].*?[(]port=(\\d+)[)].*");
    private static final Pattern JDBC_URL_PATTERN_SYBASE = Pattern.compile("jdbc:sybase:Tds:([^:/]+):(\\d+).*");

    /**
     * Calls getConnection and then getCatalog on the result; a missing method, a null connection
     * or a non-String catalog all land in the catch and give null.
     */
    public static String getDatabaseName(Object stmt) {
        String databaseName = null;
        try {
            Method m = stmt.getClass().getMethod("getConnection");
            m.setAccessible(true);
            Object conn = m.invoke(stmt);
            m = conn.getClass().getMethod("getCatalog");
            m.setAccessible(true);
            databaseName = (String) m.invoke(conn);
        } catch (Exception sqlEx) {
            JavaAgent.logger.warn("Exception occured. Returning databaseName as null", sqlEx);
        }
        return databaseName;
    }

    public static String getAddress(Object stmt) {
        String address = null;
        String jdbcUrl = null;
        try {
            Method m = stmt.getClass().getMethod("getConnection");
            m.setAccessible(true);
            Object obj = m.invoke(stmt);
            // Informix statements call getURL directly on the connection; every other driver reads
            // it from the object returned by getMetaData.
            if (!stmt.getClass().getName().contains("informix")) {
                m = obj.getClass().getMethod("getMetaData");
                m.setAccessible(true);
                obj = m.invoke(obj);
            }
            m = obj.getClass().getMethod("getURL");
            m.setAccessible(true);
            jdbcUrl = (String) m.invoke(obj);
            address = getAddress(jdbcUrl.trim());
        } catch (Exception ex) {
            JavaAgent.logger.warn("Server address extraction from connection object failed. Exception: " + ex.getMessage());
            JavaAgent.logger.debug("Connection URL: " + jdbcUrl);
        }
        return address;
    }

    private static String getAddress(String jdbcUrl) {
        String address = null;
        Matcher m = JDBC_URL_PATTERN2.matcher(jdbcUrl);
        if (m.matches()) {
            address = m.group(1) + ":" + m.group(2);
        } else if (jdbcUrl.startsWith("jdbc:sybase")) {
            m = JDBC_URL_PATTERN_SYBASE.matcher(jdbcUrl);
            if (m.matches()) {
                address = m.group(1) + ":" + m.group(2);
            }
        } else {
            m = JDBC_URL_PATTERN.matcher(jdbcUrl);
            if (m.matches()) {
                address = m.group(2).split(",")[0];
            }
        }
        if (StringUtils.isEmptyString(address)) {
            JavaAgent.logger.debug("[StatementParser] Unable to parse server address from jdbc url for db: " + jdbcUrl.split(":")[1]);
        }
        return address;
    }

}
