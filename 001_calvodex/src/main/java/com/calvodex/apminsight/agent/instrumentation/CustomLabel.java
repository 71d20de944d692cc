/*
 * Wraps an ASM label with the bookkeeping used to instrument loops: its position among the visited
 * labels, its slot in the loop tracker array, how many jumps to it are expected and how many have
 * been seen. A label constructed with the label alone keeps both counts at zero.
 */
package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.org.objectweb.asm.Label;

public class CustomLabel {
    private int index;
    private int loopEntryIndex;
    private int gotoExitCount;
    /**
     * Counts jumps to this label seen so far; the loop exit is due once this equals gotoExitCount.
     */
    private int gotoExitCountTracker = 0;
    private Label label;

    public CustomLabel(Label label, int index, int exitCount) {
        this.label = label;
        this.index = index;
        this.gotoExitCount = exitCount;
    }

    public CustomLabel(Label label) {
        this.label = label;
    }

    public int getGotoExitCount() {
        return gotoExitCount;
    }

    public int getGotoExitCountTracker() {
        return gotoExitCountTracker;
    }

    public void incrGotoExitCountTracker() {
        gotoExitCountTracker++;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getLoopEntryIndex() {
        return loopEntryIndex;
    }

    public void setLoopEntryIndex(int loopEntryIndex) {
        this.loopEntryIndex = loopEntryIndex;
    }
}
