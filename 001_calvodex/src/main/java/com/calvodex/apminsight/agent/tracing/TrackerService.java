package com.calvodex.apminsight.agent.tracing;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.InterceptorDefinitionFactory;
import com.calvodex.apminsight.agent.instrumentation.interceptor.InterceptorDefinition;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.AbstractTracker;
import com.calvodex.apminsight.agent.trackers.LoopTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.org.objectweb.asm.Opcodes;

import java.util.Stack;

/**
 * The handler woven code calls through JavaAgent.getHandler(): enterMethod on entry of a woven
 * method, exitMethod before each return and in the catch-all handler that rethrows, and the loop
 * calls of LoopAdviceAdapter. Nothing thrown inside the agent leaves these methods, and woven
 * methods that agent code calls meanwhile on the same thread are not tracked. It reaches the agent
 * only through the factory, SequenceSpace and JavaAgent.logger (see JavaAgent.getHandler).
 */
public class TrackerService {
    private static final ThreadLocal<boolean[]> IN_AGENT = new ThreadLocal<boolean[]>();

    /**
     * Returns the accepted tracker of this call, kept by the woven method until it exits, or null.
     */
    public Tracker enterMethod(String pointcutName, String className, String methodName, Object thisObj, Object[] args, String annotation) {
        boolean[] inAgent = inAgent();
        if (inAgent[0]) {
            return null;
        }
        inAgent[0] = true;
        try {
            InterceptorDefinition definition = InterceptorDefinitionFactory.getInstance().getInterceptorDefinition(pointcutName);
            // A sequence marked to be discarded keeps its root alone, so that it is dropped.
            if (definition == null || SequenceSpace.SEQUENCE_BOOK.get().listenBlockFlag == 1) {
                return null;
            }
            Tracker tracker = definition.getTracker(className, methodName, thisObj, args, annotation);
            return tracker == null ? null : SequenceSpace.SEQUENCE_BOOK.get().transformTracker(tracker);
        } catch (Throwable th) {
            logFault("enter", className, methodName, th);
            return null;
        } finally {
            inAgent[0] = false;
        }
    }

    /**
     * opCode is the JVM return opcode with the (boxed) return value, or ATHROW with the Throwable.
     * Loops of the method still open (left by return or exception) are ended first.
     */
    public void exitMethod(Object returnOrThrowable, Tracker tracker, int opCode, LoopTracker[] loopTrackers) {
        if (tracker == null) {
            return;
        }
        boolean[] inAgent = inAgent();
        boolean wasInAgent = inAgent[0];
        inAgent[0] = true;
        try {
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            for (int i = loopTrackers == null ? -1 : loopTrackers.length - 1; i >= 0; i--) {
                closeLoop(seqSpace, loopTrackers, i, opCode == Opcodes.ATHROW ? returnOrThrowable : null);
            }
            ((AbstractTracker) tracker).quit(opCode, returnOrThrowable);
            seqSpace.cleanAndUpdate(tracker);
        } catch (Throwable th) {
            logFault("exit", tracker.getClass().getName(), "", th);
            try {
                SequenceSpace.SEQUENCE_BOOK.get().cleanAndUpdateOnTrackerError(tracker);
            } catch (Throwable ignored) {
            }
        } finally {
            inAgent[0] = wasInAgent;
        }
    }

    /**
     * Runs each time control reaches a tracked loop's entry: the first time the loop tracker is
     * created and, if SequenceSpace accepts it, opened; later passes count an iteration.
     */
    public void initAndTrackLoop(LoopTracker[] loopTrackers, String className, String methodName, String methodDesc, int index, Tracker methodTracker) {
        if (methodTracker == null) {
            return;
        }
        // A tracked method's own loop never runs inside the agent, so later passes skip that check.
        if (loopTrackers[index] != null) {
            loopTrackers[index].iterate();
            return;
        }
        boolean[] inAgent = inAgent();
        if (inAgent[0]) {
            return;
        }
        inAgent[0] = true;
        try {
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            Tracker accepted = seqSpace.listenBlockFlag == 1 ? null : seqSpace.transformTracker(new LoopTracker(className, methodName, methodDesc));
            if (accepted instanceof LoopTracker) {
                seqSpace.openLoopTracker.push((LoopTracker) accepted);
                loopTrackers[index] = (LoopTracker) accepted;
            }
        } catch (Throwable th) {
            logFault("loop", className, methodName, th);
        } finally {
            inAgent[0] = false;
        }
    }

    public void endLoop(LoopTracker[] loopTrackers, int index, Tracker methodTracker) {
        boolean[] inAgent = inAgent();
        if (methodTracker == null || loopTrackers[index] == null || inAgent[0]) {
            return;
        }
        inAgent[0] = true;
        try {
            closeLoop(SequenceSpace.SEQUENCE_BOOK.get(), loopTrackers, index, null);
        } catch (Throwable th) {
            logFault("loop end", methodTracker.getClass().getName(), "", th);
        } finally {
            inAgent[0] = false;
        }
    }

    /**
     * No nested classes here: the system class loader may hold its own copy of this class (see
     * JavaAgent), which can use only public members of the other agent classes.
     */
    private static boolean[] inAgent() {
        boolean[] flag = IN_AGENT.get();
        if (flag == null) {
            flag = new boolean[1];
            IN_AGENT.set(flag);
        }
        return flag;
    }

    private static void closeLoop(SequenceSpace seqSpace, LoopTracker[] loopTrackers, int index, Object throwable) {
        LoopTracker loopTracker = loopTrackers[index];
        if (loopTracker == null) {
            return;
        }
        loopTrackers[index] = null;
        // Taken off the open loops first, so that cleanAndUpdate files it in the main tree.
        Stack<LoopTracker> openLoops = seqSpace.openLoopTracker;
        if (!openLoops.isEmpty() && openLoops.peek() == loopTracker) {
            openLoops.pop();
        } else {
            openLoops.remove(loopTracker);
        }
        try {
            loopTracker.quit(throwable != null ? Opcodes.ATHROW : Opcodes.RETURN, throwable);
            seqSpace.cleanAndUpdate(loopTracker);
        } catch (Throwable th) {
            seqSpace.cleanAndUpdateOnTrackerError(loopTracker);
            throw th;
        }
    }

    private static void logFault(String where, String className, String methodName, Throwable th) {
        try {
            JavaAgent.logger.warn("Error in tracking ({}) of {}.{}: {}", where, className, methodName, th.toString());
        } catch (Throwable ignored) {
        }
    }
}
