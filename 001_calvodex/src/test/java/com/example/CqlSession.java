/*
 * Stands in for a DataStax 3.x session in tests: executeAsync hands back a fresh Query future for
 * every statement and does nothing else, so the test decides when and how each future ends.
 * Nothing opens a connection. init returns the session itself, isClosed is always false, and the
 * remaining operations throw UnsupportedOperationException.
 */
package com.example;

import com.datastax.driver.core.AbstractSession;
import com.datastax.driver.core.CloseFuture;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.Statement;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A Cassandra 3.x session with no server behind it: the caller completes each query's future, on
 * any thread, as the driver's I/O threads complete real ones.
 */
public class CqlSession extends AbstractSession {

    /**
     * A Guava future that only the test completes; ResultSetFuture also requires the two
     * uninterruptible reads below.
     */
    public static class Query extends AbstractFuture<ResultSet> implements ResultSetFuture {
        /**
         * Makes the protected setException reachable; returns false if the future was already
         * completed or cancelled.
         */
        public boolean fail(Throwable cause) {
            return setException(cause);
        }

        /**
         * Blocking reads throw rather than wait on a future that may never be completed.
         */
        public ResultSet getUninterruptibly() {
            throw new UnsupportedOperationException();
        }

        public ResultSet getUninterruptibly(long timeout, TimeUnit unit) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The statement is ignored and nothing is sent anywhere.
     */
    public ResultSetFuture executeAsync(Statement statement) {
        return new Query();
    }

    protected ListenableFuture<PreparedStatement> prepareAsync(String query, Map<String, ByteBuffer> payload) {
        throw new UnsupportedOperationException();
    }

    public String getLoggedKeyspace() {
        return null;
    }

    public Session init() {
        return this;
    }

    public ListenableFuture<Session> initAsync() {
        throw new UnsupportedOperationException();
    }

    public CloseFuture closeAsync() {
        throw new UnsupportedOperationException();
    }

    public boolean isClosed() {
        return false;
    }

    public Cluster getCluster() {
        throw new UnsupportedOperationException();
    }

    public State getState() {
        throw new UnsupportedOperationException();
    }
}
