/*
 * Tracks up to a fixed number of live objects for leak monitoring, giving each a random-salted
 * long ID and keeping its details, a regression model of its size, and whether it is flagged as a
 * leak. A weak map from object to ID lets tracked objects be collected, while ID-keyed maps hold
 * the details and models. monitorObjectSize checks the cap and registers the object under one
 * lock. monitorLeakObject and removeLeakObject maintain the leak set. clearObjectMonitorData turns
 * the monitor off and empties all four maps, and enableObjectMonitor turns it back on.
 */
package com.calvodex.apminsight.agent.memoryleaks.monitor;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.memory.calc.CalculatorUtil;
import com.calvodex.apminsight.agent.memory.calc.MemoryCalculator;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

public class ObjectMonitor {

    /* This class is used to enable object size monitoring, object tracking history and contains all meta data */

    private volatile int totalObjectCounter = 0;
    private final MemoryCalculator calculator;
    /**
     * Cap on entries in trackedObjectToId; since that map holds weak keys, collected objects free
     * up slots.
     */
    private int maxObjects = 25;
    /**
     * Inclusive bounds of the random suffix added to each ID; randomMax is also the scale factor
     * for the hash code.
     */
    private static int randomMin=10000;
    private static int randomMax=100000;

    /* Tracked object and its generated UUID */
    private final Map<Object, Long> trackedObjectToId = Collections.synchronizedMap(new WeakHashMap<>());

    /* Randomly generated UUID and its Object type */
    private final Map<Long, ObjectDetails> trackedIdToObjectType =
            new ConcurrentHashMap<>(512);

    /* UUIDs of objects monitored as leaks */
    private final Map<Long, Boolean> leakObject = new LinkedHashMap<>(64);
    /**
     * Per-ID size regression, created in trackObject with one starting sample.
     */
    private final Map<Long, RegressionModel> regressionMap =
            new ConcurrentHashMap<>(512);

    private static ObjectMonitor objectMonitor;
    private volatile boolean isEnabled = true;

    static {
        // Runs when the class loads, so JavaAgent must already have its Instrumentation before
        // ObjectMonitor is first used.
        objectMonitor = new ObjectMonitor(JavaAgent.getInstance().getInstrumentation());

    }

    public ObjectMonitor(Instrumentation instrumentation) {
        calculator = new MemoryCalculator(instrumentation);

        JavaAgent.logger.info(" Object monitor started with Instrumentation object : " + instrumentation);
    }

    public static ObjectMonitor getInstance() {
        return objectMonitor;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void clearObjectMonitorData() {
        // Disables the monitor before clearing; leakObject, a plain LinkedHashMap, is cleared
        // under its own lock, like every other place that touches it.
        isEnabled=false;
        trackedIdToObjectType.clear();
        trackedObjectToId.clear();
        synchronized (leakObject) {
            leakObject.clear();
        }
        regressionMap.clear();
    }

    public void enableObjectMonitor(){
        isEnabled=true;
    }

    public boolean monitorObjectSize(ObjectDetails objectDetails) {
        // The limit check and the insert happen under the map's lock, so the limit holds.
        synchronized (trackedObjectToId) {
            if (isObjectLimitExceeded()) {
                return false;
            }
            return trackObject(objectDetails);
        }
    }

    public boolean isObjectLimitExceeded() {
        // Each rejected call bumps the counter and the summary log fires every 100th rejection,
        // then resets; for example rejections 1 to 99 log nothing there and rejection 100 logs and
        // sets it back to 0.
        if (trackedObjectToId.size() >= maxObjects) {
            if(CalculatorUtil.isDebugEnabled) {
                JavaAgent.logger.info("The limit of Object  " + trackedObjectToId.size() + " exceeded the max limit " + maxObjects);
            }
            totalObjectCounter++;
            if (totalObjectCounter % 100 == 0) {
                JavaAgent.logger.info("The limit of Object  " + trackedObjectToId.size() + " exceeded, no new objects will be tracked " + totalObjectCounter);
                totalObjectCounter = 0;
            }
            return true;
        }
        return false;
    }

    private int getRandomInt(int min,int max) {
        // nextInt(max - min + 1) gives 0 to 90000 for the defaults, and adding min makes the range
        // 10000 to 100000 inclusive.
        return ThreadLocalRandom.current().nextInt((max - min) + 1) + min;
    }

    /* Scales the hash code and adds a random suffix carrying the same sign */
    private long getUUID(int hashCode){
        // Zero has no sign, so it is treated as positive here.
        int signum = 1;
        if(hashCode != 0 ) {
            signum = Integer.signum(hashCode);
        }
        // For hash 7 the result is 7 * 100000 * 1000 = 700000000 plus 10000 to 100000; for hash -3
        // it is -300000000 minus that amount; for hash 0 it is the random value alone. The cast to
        // long comes before multiplying, so the product cannot overflow int.
        return ( long ) hashCode * randomMax * 1000 + (getRandomInt(randomMin, randomMax) * signum);
    }

    private boolean trackObject(ObjectDetails objectDetails) {
        try{
            // Null objects and objects already present by reference are refused and return false.
            if (objectDetails.getObject() != null && !containsKey(trackedObjectToId, objectDetails.getObject())) {
                // The ID is stored in both maps and pushed into the details and histogram before
                // the model is created, so later lookups by ID find every piece.
                long objectUUID = getUUID(objectDetails.getHashId());
                trackedObjectToId.put(objectDetails.getObject(), objectUUID);
                objectDetails.setObjectUUID(objectUUID);
                trackedIdToObjectType.put(objectUUID, objectDetails);
                if(objectDetails.getHistogram() != null ){
                    objectDetails.getHistogram().setObjectUUID(objectUUID);
                }
                RegressionModel model = new RegressionModel(objectDetails.getName(),20);
                // The model starts with a single sample: the current time and the object's size.
                model.addData(System.currentTimeMillis(), objectDetails.getSize());
                regressionMap.put(objectUUID,model);
                return true;
            } else  {
                return false;
            }
        }catch (Exception e){
            JavaAgent.logger.fatal("Exception in trackObject", e);
           return false;
        }
    }

    private boolean containsKey(Map<Object, Long> currentObject, Object newObject) {
        // Compares by reference, scanning every key, so an equal but distinct object does not
        // count as present.
        for(Object obj: currentObject.keySet()){
            if(obj == newObject){
                return true;
            }
        }
        return false;
    }

    public ObjectDetails getObjectDetailsForId(long hashId) {
        return trackedIdToObjectType.get(hashId);
    }

    public boolean isObjectIdExists( long uuid ) {
        // True only when details exist for the ID and still hold a non-null object.
        return trackedIdToObjectType.get(uuid) != null && trackedIdToObjectType.get(uuid).getObject() != null;
    }

    public boolean isObjectAlreadyTracked(Object obj) {
        synchronized (trackedObjectToId) {
            return trackedObjectToId.containsKey(obj);
        }
    }

    public Map<Object, Long> getTrackedObjectToId() {
        return trackedObjectToId;
    }

    public Map<Long, ObjectDetails> getTrackedIdToObjectType() {
        return trackedIdToObjectType;
    }

    public void removeObjectUUIDFromTrackedIds(ArrayList<Long> removedIds) {
        for(Long id : removedIds ){
            if(trackedIdToObjectType.containsKey(id)){
                trackedIdToObjectType.remove(id);
            }
        }
    }

    public long getUniqueIdFromObject(Object obj){
        synchronized (trackedObjectToId) {
            for (Map.Entry<Object, Long> entry : trackedObjectToId.entrySet()) {
                // This lookup uses equals rather than reference identity, and returns -1 when no
                // key matches.
                if(obj.equals(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return -1;
    }

    public MemoryCalculator getMemoryCalculator() {
        return calculator;
    }

    public boolean monitorLeakObject(long uniqueId) {
        synchronized (leakObject) {
            // Returns true only the first time an ID is added; the stored value always starts as
            // FALSE.
            if (!leakObject.containsKey(uniqueId)) {
                leakObject.put(uniqueId, Boolean.FALSE);
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
    }

    public boolean removeLeakObject(long objectUUID) {
        synchronized (leakObject) {
            // Returns false when the ID was not in the leak set.
            if (leakObject.containsKey(objectUUID)) {
                leakObject.remove(objectUUID);
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    public Map<Long, Boolean> getLeakObject() {
        return leakObject;
    }

    public Map<Long, RegressionModel> getRegressionMap() {
        return regressionMap;
    }

    public RegressionModel getRegressionModelForId(Long objectUUID) {
        return regressionMap.get(objectUUID);
    }
}
