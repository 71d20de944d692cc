package com.example;

/**
 * An application class no definition names when it loads.
 */
public class Report {
    public void build(Runnable probe) {
        probe.run();
    }

    public void nightly(Runnable probe) {
        probe.run();
    }

    public void monthly(Runnable probe) {
        probe.run();
    }
}
