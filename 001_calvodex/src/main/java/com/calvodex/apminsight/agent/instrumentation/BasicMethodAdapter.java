package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.instrumentation.interceptor.InterceptorDefinition;
import com.calvodex.org.objectweb.asm.ClassVisitor;
import com.calvodex.org.objectweb.asm.Label;
import com.calvodex.org.objectweb.asm.MethodVisitor;
import com.calvodex.org.objectweb.asm.Opcodes;
import com.calvodex.org.objectweb.asm.Type;
import com.calvodex.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Weaves one method for its definition. On entry the handler's enterMethod gets the pointcut name,
 * class, method, instance and arguments and returns the tracker, kept in local tracerVarId. Before
 * each return, exitMethod gets the (boxed) return value; a catch-all handler around the whole body
 * hands the Throwable to exitMethod and rethrows it, so callees' exceptions are seen too. The exit
 * call also gets the method's LoopTracker array (LoopAdviceAdapter), so loops left by return or
 * exception are ended. Code emitted here bypasses this class's own label and jump visits, so
 * LoopAdviceAdapter numbers only the method's own labels.
 */
public class BasicMethodAdapter extends AdviceAdapter {
    protected static final String AGENT_INTERNAL_NAME = "com/calvodex/apminsight/agent/JavaAgent";
    protected static final String HANDLE_METHOD_DESC = "()Lcom/calvodex/apminsight/agent/tracing/TrackerService;";
    protected static final String HANDLER_INTERNAL_NAME = "com/calvodex/apminsight/agent/tracing/TrackerService";
    private static final String TRACKER_DESC = "Lcom/calvodex/apminsight/agent/trackers/Tracker;";
    private static final String LOOP_TRACKERS_DESC = "[Lcom/calvodex/apminsight/agent/trackers/LoopTracker;";
    private static final String ENTER_DESC = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/String;)" + TRACKER_DESC;
    private static final String EXIT_DESC = "(Ljava/lang/Object;" + TRACKER_DESC + "I" + LOOP_TRACKERS_DESC + ")V";

    protected final String className;
    protected final String methodName;
    protected int tracerVarId;
    private final String pointcutName;
    private String annotation;
    private int loopTrackersVarId = -1;
    private final Label tryStart = new Label();

    protected BasicMethodAdapter(ClassVisitor adapter, String className, MethodVisitor mv, int access, String methodName, String description, InterceptorDefinition interceptor) {
        super(Opcodes.ASM9, mv, access, methodName, description);
        this.className = className;
        this.methodName = methodName;
        this.pointcutName = interceptor.getPointcutName();
    }

    /**
     * The annotation string an annotation definition gets with each call (null for others).
     */
    void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    @Override
    public void visitCode() {
        // onMethodEnter runs inside super.visitCode(), also a subclass's additions to it, so
        // every local the handler code reads is set before the protected range starts.
        super.visitCode();
        mark(tryStart);
    }

    @Override
    protected void onMethodEnter() {
        pushHandler();
        push(pointcutName);
        push(className);
        push(methodName);
        if ((methodAccess & ACC_STATIC) != 0) {
            push((String) null);
        } else {
            loadThis();
        }
        loadArgArray();
        push(annotation);
        mv.visitMethodInsn(INVOKEVIRTUAL, HANDLER_INTERNAL_NAME, "enterMethod", ENTER_DESC, false);
        tracerVarId = newLocal(Type.getType(TRACKER_DESC));
        storeLocal(tracerVarId);
    }

    @Override
    public int newLocal(Type type) {
        int local = super.newLocal(type);
        if (LOOP_TRACKERS_DESC.equals(type.getDescriptor())) {
            loopTrackersVarId = local;
        }
        return local;
    }

    @Override
    protected void onMethodExit(int opcode) {
        // Throws are handled once, by the catch-all handler.
        if (opcode != ATHROW) {
            callExit(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        Label tryEnd = mark();
        catchException(tryStart, tryEnd, Type.getType(Throwable.class));
        callExit(ATHROW);
        throwException();
        super.visitMaxs(maxStack, maxLocals);
    }

    /**
     * Expects the return value (or Throwable) on the stack and leaves it there.
     */
    private void callExit(int opcode) {
        Label skip = new Label();
        loadLocal(tracerVarId);
        ifNull(skip);
        Type returnType = Type.getReturnType(methodDesc);
        if (opcode == RETURN) {
            push((String) null);
        } else if (opcode != ATHROW && returnType.getSize() == 2) {
            dup2();
            valueOf(returnType);
        } else {
            dup();
            if (opcode != ATHROW) {
                valueOf(returnType);
            }
        }
        pushHandler();
        swap();
        loadLocal(tracerVarId);
        push(opcode);
        if (loopTrackersVarId >= 0) {
            loadLocal(loopTrackersVarId);
        } else {
            push((String) null);
        }
        mv.visitMethodInsn(INVOKEVIRTUAL, HANDLER_INTERNAL_NAME, "exitMethod", EXIT_DESC, false);
        mark(skip);
    }

    private void pushHandler() {
        mv.visitMethodInsn(INVOKESTATIC, AGENT_INTERNAL_NAME, "getHandler", HANDLE_METHOD_DESC, false);
    }
}
