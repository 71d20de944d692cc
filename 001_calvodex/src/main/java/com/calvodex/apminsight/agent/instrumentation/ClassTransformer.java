/*
 * Weaves the methods that interceptor definitions pick, each time a class loads or is
 * retransformed; a null return leaves the class bytes unchanged. A first ASM pass (ClassScanner)
 * reads method declarations and annotations, the index is asked for definitions by class name, all
 * super types and annotation descriptors, and each method takes the first definition that matches
 * it. Only if some method was chosen does a loop pass run and then the rewrite, whose frames are
 * computed from super class chains read as class files. Two static stores are shared by all calls:
 * the set of woven class names and a per-loader cache of super type data.
 */
package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.asm.JarCollector;
import com.calvodex.apminsight.agent.instrumentation.interceptor.AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.InterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.InterceptorDefinitionIndex;
import com.calvodex.org.objectweb.asm.AnnotationVisitor;
import com.calvodex.org.objectweb.asm.ClassReader;
import com.calvodex.org.objectweb.asm.ClassVisitor;
import com.calvodex.org.objectweb.asm.ClassWriter;
import com.calvodex.org.objectweb.asm.MethodVisitor;
import com.calvodex.org.objectweb.asm.Opcodes;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Weaves the classes that interceptor definitions match, as they load or are retransformed. A
 * class's super types are read from class bytes through its loader's resources, never by loading
 * classes, and kept per loader. A class no definition applies to is left untouched; any failure
 * leaves the class as it was.
 */
public class ClassTransformer implements ClassFileTransformer {
    /**
     * Both the stopping point of the super type walk and the fallback common super class for
     * frames.
     */
    private static final String OBJECT = "java/lang/Object";
    /**
     * The first pass needs only declarations and annotations, so method bodies, debug data and
     * frames are skipped.
     */
    private static final int SCAN_FLAGS = ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES;
    /**
     * Concurrent because transform can run on many threads at once; being a set, a class
     * retransformed again is counted once.
     */
    private static final Set<String> INSTRUMENTED = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Weak keys let a loader's cache go once the loader is otherwise unreachable; the bootstrap
     * loader's cache sits under the null key. Only touched inside synchronized (HIERARCHY).
     */
    private static final Map<ClassLoader, Map<String, ClassInfo>> HIERARCHY = new WeakHashMap<ClassLoader, Map<String, ClassInfo>>();
    /**
     * Loaders that see the agent only when it runs from the bootstrap search path (see JavaAgent).
     */
    private static final ClassLoader JDK_LOADER = ClassLoader.getSystemClassLoader().getParent();
    /**
     * True when the agent was loaded by the bootstrap loader.
     */
    private static final boolean AGENT_ON_BOOT_PATH = JavaAgent.class.getClassLoader() == null;

    /**
     * Counts distinct class names woven at least once, not transform calls.
     */
    public static int getNumberClzInstrumented() {
        return INSTRUMENTED.size();
    }

    /**
     * The agent itself with its relocated libraries, and JDK internals the handler relies on.
     */
    static boolean isExcluded(String className) {
        // Names are JVM internal names with slashes; "$$Lambda" may appear anywhere in the name,
        // the others are prefixes.
        return className == null || className.startsWith("com/calvodex/") || className.startsWith("java/lang/")
                || className.startsWith("jdk/internal/reflect/") || className.startsWith("sun/reflect/") || className.contains("$$Lambda");
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // Classes of the bootstrap and platform loaders are woven only when the agent is on the
        // boot path, since only then can those loaders resolve the agent classes that woven code
        // calls.
        if (isExcluded(className) || (!AGENT_ON_BOOT_PATH && (loader == null || loader == JDK_LOADER))) {
            return null;
        }
        try {
            // Runs before any matching, so the code source of every class that reaches this point
            // is recorded, woven or not.
            if (protectionDomain != null) {
                JarCollector.getInstance().collect(protectionDomain.getCodeSource());
            }
            ClassReader reader = new ClassReader(classfileBuffer);
            // Interfaces are woven too: their default methods are the ones ClassScanner finds.
            if ((reader.getAccess() & Opcodes.ACC_MODULE) != 0) {
                return null;
            }
            ClassScanner scan = new ClassScanner();
            reader.accept(scan, SCAN_FLAGS);
            List<InterceptorDefinition> definitions = InterceptorDefinitionIndex.getInstance()
                    .lookup(className, superTypes(loader, reader.getSuperName(), reader.getInterfaces()), scan.annotationDescs);
            // Both maps are keyed by method name plus descriptor, e.g. "run()V"; annotations holds
            // null for definitions that do not match by annotation.
            final Map<String, InterceptorDefinition> chosen = new HashMap<String, InterceptorDefinition>();
            final Map<String, String> annotations = new HashMap<String, String>();
            // For each method the definitions are tried in the order lookup returned them and the
            // first match wins, so a method is woven by at most one definition.
            for (String[] method : scan.methods) {
                String key = method[0] + method[1];
                for (InterceptorDefinition definition : definitions) {
                    boolean byAnnotation = definition instanceof AnnotationInterceptorDefinition;
                    String annotation = byAnnotation
                            ? ((AnnotationInterceptorDefinition) definition).getMatchedAnnotation(scan.classAnnotations, scan.methodAnnotations.get(key)) : null;
                    if (byAnnotation ? annotation != null : definition.matchesMethod(method[0], method[1])) {
                        chosen.put(key, definition);
                        annotations.put(key, annotation);
                        break;
                    }
                }
            }
            // Nothing matched: the class is neither rewritten, cached nor counted.
            if (chosen.isEmpty()) {
                return null;
            }
            final LoopReader loops = new LoopReader();
            // Read with SKIP_FRAMES like the weaving pass below, so the label numbers LoopReader
            // records match those LoopAdviceAdapter counts.
            reader.accept(loops, ClassReader.SKIP_FRAMES);
            // classInfo looks in the cache first, so frame computation finds this class even when
            // its loader offers no resource for it.
            cache(loader).put(className, new ClassInfo(reader.getAccess(), reader.getSuperName(), reader.getInterfaces()));
            // Building the writer from the reader lets ASM copy the constant pool and pass
            // untouched methods through unchanged.
            ClassWriter writer = new HierarchyClassWriter(reader, loader);
            final String internalName = className;
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                    InterceptorDefinition definition = chosen.get(name + desc);
                    if (definition == null) {
                        return mv;
                    }
                    // Methods in which LoopReader found a backward jump get the loop-aware
                    // adapter; all other chosen methods get the basic one.
                    BasicMethodAdapter adapter = loops.getLabelIndexMap().containsKey(name + desc)
                            ? new LoopAdviceAdapter(this, internalName, mv, access, name, desc, definition, loops)
                            : new BasicMethodAdapter(this, internalName, mv, access, name, desc, definition);
                    adapter.setAnnotation(annotations.get(name + desc));
                    return adapter;
                }
            }, ClassReader.SKIP_FRAMES);
            byte[] woven = writer.toByteArray();
            // Recorded only after toByteArray succeeds, so a class whose frames could not be
            // computed is not counted.
            INSTRUMENTED.add(className);
            JavaAgent.logger.debug("Instrumented {} methods {}", className, chosen.keySet());
            return woven;
        } catch (Throwable th) {
            // Any Throwable, frame computation errors included, leaves the original class by
            // returning null.
            JavaAgent.logger.warn("Unable to instrument class {}. Exception: {}", className, th.toString());
            return null;
        }
    }

    /**
     * Every super class and interface of a class, from its direct super types.
     */
    static Set<String> superTypes(ClassLoader loader, String superName, String[] interfaces) {
        // Breadth-first walk over super classes and interfaces. Example: a/B extends a/A
        // implements a/I, with a/A extending Object, gives {a/A, a/I, java/lang/Object} plus a/I's
        // own super interfaces. A type whose class file cannot be read is kept but not walked
        // further.
        Set<String> result = new HashSet<String>();
        Deque<String> pending = new ArrayDeque<String>();
        if (superName != null) {
            pending.add(superName);
        }
        Collections.addAll(pending, interfaces);
        Map<String, ClassInfo> cache = cache(loader);
        while (!pending.isEmpty()) {
            String type = pending.poll();
            // A type already in the result is not expanded again, which stops repeated work on
            // diamond-shaped interface graphs; Object is added but never expanded.
            if (!result.add(type) || OBJECT.equals(type)) {
                continue;
            }
            ClassInfo info = classInfo(cache, loader, type);
            if (info != null) {
                if (info.superName != null) {
                    pending.add(info.superName);
                }
                Collections.addAll(pending, info.interfaces);
            }
        }
        return result;
    }

    private static Map<String, ClassInfo> cache(ClassLoader loader) {
        // WeakHashMap is not thread-safe, hence the lock; the inner map is concurrent so callers
        // use it without holding the lock.
        synchronized (HIERARCHY) {
            Map<String, ClassInfo> cache = HIERARCHY.get(loader);
            if (cache == null) {
                cache = new ConcurrentHashMap<String, ClassInfo>();
                HIERARCHY.put(loader, cache);
            }
            return cache;
        }
    }

    /**
     * Read from the class file the loader would find; null when it finds none.
     */
    private static ClassInfo classInfo(Map<String, ClassInfo> cache, ClassLoader loader, String type) {
        // Only successful reads are cached; a type that was not found is looked up again on the
        // next request.
        ClassInfo info = cache.get(type);
        if (info == null) {
            try {
                // For the bootstrap loader (null) the system class loader's resources are
                // searched.
                InputStream in = loader != null ? loader.getResourceAsStream(type + ".class") : ClassLoader.getSystemResourceAsStream(type + ".class");
                if (in == null) {
                    return null;
                }
                try {
                    ClassReader reader = new ClassReader(in);
                    info = new ClassInfo(reader.getAccess(), reader.getSuperName(), reader.getInterfaces());
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                // Unreadable or malformed class files count as not found.
                return null;
            }
            cache.put(type, info);
        }
        return info;
    }

    /**
     * The super type data of one class file: whether it is an interface, its super name and its
     * direct interfaces as ASM returned them.
     */
    private static final class ClassInfo {
        final boolean isInterface;
        final String superName;
        final String[] interfaces;

        ClassInfo(int access, String superName, String[] interfaces) {
            this.isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
            this.superName = superName;
            this.interfaces = interfaces;
        }
    }

    /**
     * Computes frames from super class chains read as class bytes, so no class is loaded into the
     * application's loaders while one of them is being defined.
     */
    private static final class HierarchyClassWriter extends ClassWriter {
        private final ClassLoader loader;
        private final Map<String, ClassInfo> cache;

        HierarchyClassWriter(ClassReader reader, ClassLoader loader) {
            super(reader, ClassWriter.COMPUTE_FRAMES);
            this.loader = loader;
            this.cache = cache(loader);
        }

        /**
         * Walks type2's chain upward and returns the first entry also on type1's chain, which is
         * the nearest shared class. Example: [a/C, a/A, java/lang/Object] and [a/D, a/A,
         * java/lang/Object] give a/A. If either chain is null the answer is Object.
         */
        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            List<String> chain1 = superClassChain(type1);
            List<String> chain2 = superClassChain(type2);
            for (int i = 0; chain1 != null && chain2 != null && i < chain2.size(); i++) {
                if (chain1.contains(chain2.get(i))) {
                    return chain2.get(i);
                }
            }
            return OBJECT;
        }

        /**
         * Null for interfaces and unknown classes, whose common super class is taken as Object.
         */
        private List<String> superClassChain(String type) {
            // The chain begins with the type itself and ends where a super name is null, normally
            // after java/lang/Object.
            List<String> chain = new ArrayList<String>();
            for (String t = type; t != null; ) {
                ClassInfo info = classInfo(cache, loader, t);
                // One unreadable ancestor is enough to make the whole chain null.
                if (info == null || info.isInterface) {
                    return null;
                }
                chain.add(t);
                t = info.superName;
            }
            return chain;
        }
    }

    /**
     * Reads the weavable methods and the annotations of a class and its methods, each as its
     * descriptor plus "=" and its String value when it has one.
     */
    private static final class ClassScanner extends ClassVisitor {
        /**
         * Each entry is {name, descriptor}; only methods that pass the filter in visitMethod
         * appear.
         */
        final List<String[]> methods = new ArrayList<String[]>();
        final List<String> classAnnotations = new ArrayList<String>();
        final Map<String, List<String>> methodAnnotations = new HashMap<String, List<String>>();
        /**
         * Descriptors only, without values, gathered from the class and all its methods, for the
         * index lookup.
         */
        final Set<String> annotationDescs = new HashSet<String>();

        ClassScanner() {
            super(Opcodes.ASM9);
        }

        @Override
        public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
            // Both visible and invisible annotations are collected, since the visible flag is
            // ignored.
            return collect(classAnnotations, desc);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            // Names starting with "<" are constructors and static initialisers.
            if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_BRIDGE)) != 0 || name.startsWith("<")) {
                return null;
            }
            methods.add(new String[]{name, desc});
            final List<String> annotations = new ArrayList<String>();
            // Every weavable method gets an entry, even with no annotations, so get never returns
            // null for a key in methods.
            methodAnnotations.put(name + desc, annotations);
            return new MethodVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String annotationDesc, boolean visible) {
                    return collect(annotations, annotationDesc);
                }
            };
        }

        private AnnotationVisitor collect(final List<String> annotations, final String desc) {
            annotationDescs.add(desc);
            final int index = annotations.size();
            annotations.add(desc);
            return new AnnotationVisitor(Opcodes.ASM9) {
                @Override
                public void visit(String name, Object value) {
                    if ("value".equals(name) && value instanceof String) {
                        annotations.set(index, desc + '=' + value);
                    }
                }
            };
        }
    }
}
