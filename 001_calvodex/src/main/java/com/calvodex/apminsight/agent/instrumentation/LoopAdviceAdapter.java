/*
 * Adds loop tracking to a method that the LoopReader has already scanned, keyed by method name
 * plus descriptor. On method entry it fills a new local with a LoopTracker array, one slot per
 * recorded loop-entry label position. Each visited label is counted, and when the count hits a
 * recorded entry while no loop is open, a call to the handler's initAndTrackLoop is emitted. Each
 * jump to a known entry label raises that label's counter, and when it reaches the reader's exit
 * count, endLoop is emitted at the next label visited.
 */
package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.InterceptorDefinition;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.objectweb.asm.ClassVisitor;
import com.calvodex.org.objectweb.asm.Label;
import com.calvodex.org.objectweb.asm.MethodVisitor;
import com.calvodex.org.objectweb.asm.Opcodes;
import com.calvodex.org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoopAdviceAdapter extends BasicMethodAdapter {
    /**
     * Zero-based ordinals of visited labels that start loops, as the reader recorded them for this
     * method.
     */
    private final List<Integer> loopEntryLabels;
    /**
     * Maps an entry label ordinal to the number of jumps expected to reach it before the loop
     * counts as exited.
     */
    private final Map<Integer, Integer> entryExitMapper;
    /**
     * Starts at -1 so the first visited label gets ordinal 0.
     */
    private int labelCount = -1;
    private int loopEntryLabelIndex = -1;
    /**
     * -1 means no exit is pending; otherwise it holds the tracker slot whose loop ends at the next
     * label.
     */
    private int loopExitLabelIdx = -1;
    List<Label> loopEntries = new ArrayList<>();
    Map<Label, CustomLabel> customLabelMap = new HashMap<>();

    private boolean loopOpen = false;
    private int loopTrackersVarIndex = -1;

    protected LoopAdviceAdapter(ClassVisitor adapter, String className, MethodVisitor mv, int access, String methodName, String description, InterceptorDefinition matchedInterceptor, LoopReader reader) {
        super(adapter, className, mv, access, methodName, description, matchedInterceptor);
        String nameWithDesc = methodName + description;
        // Both lookups use the same name plus descriptor key that the reader stored.
        loopEntryLabels = reader.getLabelIndexMap().get(nameWithDesc);
        entryExitMapper = reader.getExitCountMap().get(nameWithDesc);
    }

    @Override
    protected void onMethodEnter() {
        super.onMethodEnter();
        initLoopTrackersArr();
    }

    protected void initLoopTrackersArr() {
        loopTrackersVarIndex = newLocal(Type.getType("[Lcom/calvodex/apminsight/agent/trackers/LoopTracker;"));
        // The array length is the number of recorded entry positions, so three entries give
        // LoopTracker[3].
        push(loopEntryLabels.size());
        newArray(Type.getType("Lcom/calvodex/apminsight/agent/trackers/LoopTracker;"));
        storeLocal(loopTrackersVarIndex);
    }
    @Override
    public void visitLabel(Label label) {
        // Incremented before the entry lookup so that labelCount is this label's ordinal.
        labelCount++;
        super.visitLabel(label);
        if (loopEntryLabels.contains(labelCount)) {
            // While a loop is open, nested entry labels are not instrumented but are still
            // recorded as loop entries.
            if (!loopOpen) {
                CustomLabel l = customLabelMap.get(label);
                if (l == null) {
                    l = new CustomLabel(label, labelCount, entryExitMapper.get(labelCount));
                    customLabelMap.put(label, l);
                } else l.setIndex(labelCount);
                // Slots are handed out in visit order, so the first instrumented loop uses slot 0.
                ++loopEntryLabelIndex;
                l.setLoopEntryIndex(loopEntryLabelIndex);
                instrumentLoopEntry(l);
                loopOpen = true;
            }
            loopEntries.add(label);
        }
        // The exit is flagged by visitJumpInsn and emitted here, after the following label, and
        // clearing loopOpen lets a later entry be instrumented.
        if (loopExitLabelIdx != -1) {
            instrumentLoopExit();
            loopExitLabelIdx = -1;
            loopOpen = false;
        }
    }

    private void instrumentLoopEntry(CustomLabel entryLabel) {
        // The pushes must match the descriptor order: handler, tracker array, class name, method
        // name, descriptor, slot, then the method's tracer.
        super.visitMethodInsn(Opcodes.INVOKESTATIC, AGENT_INTERNAL_NAME, "getHandler", HANDLE_METHOD_DESC, false);
        loadLocal(loopTrackersVarIndex);

        super.visitLdcInsn(className);
        super.visitLdcInsn(methodName);
        super.visitLdcInsn(methodDesc);
        super.visitLdcInsn(loopEntryLabelIndex);

        loadLocal(tracerVarId);
        super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, HANDLER_INTERNAL_NAME, "initAndTrackLoop", "([Lcom/calvodex/apminsight/agent/trackers/LoopTracker;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILcom/calvodex/apminsight/agent/trackers/Tracker;)V", false);

        JavaAgent.logger.log(Level.TRACE, "Successfully instrumented loop entry for {}.{}.{}", className, methodName, labelCount);
    }

    private void instrumentLoopExit() {
        super.visitMethodInsn(Opcodes.INVOKESTATIC, AGENT_INTERNAL_NAME, "getHandler", HANDLE_METHOD_DESC, false);
        loadLocal(loopTrackersVarIndex);

        // Passes the slot of the loop being closed so that endLoop works on the tracker that
        // initAndTrackLoop set up.
        super.visitLdcInsn(loopExitLabelIdx);

        loadLocal(tracerVarId);
        super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, HANDLER_INTERNAL_NAME, "endLoop", "([Lcom/calvodex/apminsight/agent/trackers/LoopTracker;ILcom/calvodex/apminsight/agent/trackers/Tracker;)V", false);

        JavaAgent.logger.log(Level.TRACE, "Successfully instrumented loop exit for {}.{}.{}", className, methodName, loopExitLabelIdx);
    }

    @Override
    public void visitJumpInsn(int opcode, Label label) {
        // Once every expected jump back to a loop entry has been seen, the loop exit is instrumented at the next label
        if (loopEntries.contains(label) && customLabelMap.containsKey(label)) {
            CustomLabel l = customLabelMap.get(label);
            l.incrGotoExitCountTracker();
            // For an exit count of 2, the first jump sets the counter to 1, and the second makes
            // it 2, which marks that slot for exit.
            if (l.getGotoExitCount() == l.getGotoExitCountTracker()) {
                loopExitLabelIdx = l.getLoopEntryIndex();
            }
        }
        // The jump itself is always passed through unchanged after the counting.
        super.visitJumpInsn(opcode, label);
    }
}
