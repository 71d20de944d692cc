package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.org.objectweb.asm.ClassVisitor;
import com.calvodex.org.objectweb.asm.Label;
import com.calvodex.org.objectweb.asm.MethodVisitor;
import com.calvodex.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Finds the loops of each method: a label that a jump instruction reaches backwards (after the
 * label was visited) is a loop entry. Labels are numbered in visiting order from 0, as
 * LoopAdviceAdapter counts them, so both passes must read the class with the same ClassReader
 * flags. Keys are method name plus descriptor; methods without loops have no entry.
 */
public class LoopReader extends ClassVisitor {
    private final Map<String, List<Integer>> labelIndexMap = new HashMap<String, List<Integer>>();
    private final Map<String, Map<Integer, Integer>> exitCountMap = new HashMap<String, Map<Integer, Integer>>();

    public LoopReader() {
        super(Opcodes.ASM9);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, final String desc, String signature, String[] exceptions) {
        final String nameWithDesc = name + desc;
        return new MethodVisitor(Opcodes.ASM9) {
            private final Map<Label, Integer> labelIndexes = new HashMap<Label, Integer>();
            // Entry label index -> number of jumps back to it.
            private final Map<Integer, Integer> backJumps = new TreeMap<Integer, Integer>();

            @Override
            public void visitLabel(Label label) {
                labelIndexes.put(label, labelIndexes.size());
            }

            @Override
            public void visitJumpInsn(int opcode, Label label) {
                Integer index = labelIndexes.get(label);
                if (index != null) {
                    Integer count = backJumps.get(index);
                    backJumps.put(index, count == null ? 1 : count + 1);
                }
            }

            @Override
            public void visitEnd() {
                if (!backJumps.isEmpty()) {
                    labelIndexMap.put(nameWithDesc, new ArrayList<Integer>(backJumps.keySet()));
                    exitCountMap.put(nameWithDesc, backJumps);
                }
            }
        };
    }

    public Map<String, List<Integer>> getLabelIndexMap() {
        return labelIndexMap;
    }

    public Map<String, Map<Integer, Integer>> getExitCountMap() {
        return exitCountMap;
    }
}
