/*
 * Keeps one shared registry of named components, each marked as external or not and keyed by its
 * upper-cased name. Every constructor call adds the new instance to ALL and increments size, so
 * the public constants fill the registry while the class initialises. get looks names up without
 * regard to case, treats DEFAULT as APP CODE, and creates a non-external component the first time
 * it sees an unknown name. Equality and hashing use only the upper-cased name.
 */
package com.calvodex.apminsight.agent.components;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Component {

    private final String name;

    private final boolean isExternal;

    /**
     * Must be declared before the constants below, because static initialisers run in textual
     * order and each constant's constructor puts itself into this map. A concurrent map lets get,
     * list and listAsString run while new custom components are being added.
     */
    private static final Map<String, Component> ALL = new ConcurrentHashMap<>(8, 0.75f);

    private static final Object LOCK = new Object();

    /**
     * Counts constructor calls. listAsString uses it only as the initial capacity of its list.
     */
    private static int size = 0;

    public static final Component APP_CODE = new Component("APP CODE");

    public static final Component SUMMARY = new Component("SUMMARY");

    public static final Component MYSQL = new Component("MYSQL", true);

    public static final Component MSSQL = new Component("MSSQL", true);

    public static final Component ORACLE = new Component("ORACLE", true);

    public static final Component SYBASE = new Component("SYBASE", true);

    public static final Component IBMDB2 = new Component("IBMDB2", true);

    public static final Component PGSQL = new Component("PGSQL", true);

    public static final Component YUGABYTE = new Component("YUGABYTE", true);

    public static final Component INFORMIX = new Component("INFORMIX", true);

    public static final Component JDBC = new Component("JDBC", true);

    public static final Component R2DBC = new Component("R2DBC", true);

    public static final Component VERTX_SQL = new Component("VERTX SQL ASYNC", true);

    public static final Component CASSANDRA = new Component("CASSANDRA", true);

    public static final Component MONGODB = new Component("MONGODB", true);

    public static final Component MONGODB_ASYNC = new Component("MONGODB ASYNC", true);

    public static final Component ELASTIC_SEARCH = new Component("ELASTIC SEARCH", true);

    public static final Component MEMCACHED = new Component("MEMCACHED", true);

    public static final Component REDIS = new Component("REDIS", true);

    public static final Component KAFKA = new Component("KAFKA", true);

    public static final Component ACTIVEMQ = new Component("ACTIVEMQ", true);

    public static final Component RABBITMQ = new Component("RABBITMQ", true);

    public static final Component HTTP_CALL = new Component("HTTP CALL", true);

    public static final Component GRPC = new Component("GRPC", true);

    /**
     * Declared non-external explicitly, the same as the one-argument constructor would give.
     */
    public static final Component LOGGER = new Component("LOGGER", false);

    private Component(String name) {
        this(name, false);
    }

    private Component(String name, boolean isExternal) {
        // Upper-casing here and again in get makes lookups case-insensitive: get("mysql") returns
        // MYSQL.
        this.name = name.toUpperCase();
        this.isExternal = isExternal;
        ALL.put(this.name, this);
        size++;
    }

    public static Component get(String componentName) {
        // componentName must be non-null, since toUpperCase is called on it directly.
        componentName = componentName.toUpperCase();
        // "default" in any letter case resolves to the APP_CODE entry.
        if(componentName.equals("DEFAULT")) componentName = "APP CODE";
        Component c = ALL.get(componentName);
        // The first lookup has no lock, which covers the usual case of a known name. The second
        // lookup inside the lock ensures that two threads asking for the same new name create only
        // one instance.
        if(c == null) {
            // Custom components may be created after initialization, so creation is guarded by a lock.
            synchronized (LOCK) {
                c = ALL.get(componentName);
                if (c == null) {
                    // Custom components go through the one-argument constructor, so they are never
                    // external.
                    c = new Component(componentName);
                    JavaAgent.logger.debug("New custom component created. " + componentName);
                }
            }
        }
        return c;
    }

    public boolean isExternal() {
        return isExternal;
    }

    public static Collection<Component> list() {
        // Returns the map's live values view, so components added later also appear in it.
        return ALL.values();
    }

    public static List<String> listAsString() {
        // Builds a separate list of names. Its order follows the map's iteration order, not the
        // order the constants are declared in.
        List<String> asString = new ArrayList<String>(size);
        for(Component c : ALL.values()) {
            asString.add(c.name);
        }
        return asString;
    }

    public static int size() {
        return size;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int hashCode() {
        // Hashes the same name that equals compares, so equal components always produce equal hash
        // codes.
        return name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof Component) {
            return ((Component) o).name.equals(name);
        }
        return false;
    }
}
