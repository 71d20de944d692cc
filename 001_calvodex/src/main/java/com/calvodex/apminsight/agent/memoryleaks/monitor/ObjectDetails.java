/*
 * Records a watched collection or map. The identity hash, class name, MAP or COLLECTION kind and
 * capture time are fixed at construction, while the element count, UUID and histogram are filled
 * in later by callers. updateSize rereads the count through CalculatorUtil, and the constructor
 * runs it first, so a new instance already has a size. Only a weak reference is kept, so getObject
 * returns null once the object is collected.
 */
package com.calvodex.apminsight.agent.memoryleaks.monitor;

import com.calvodex.apminsight.agent.memory.calc.CalculatorUtil;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;

/**
 * A collection or map under watch. The object is held weakly, so watching it never keeps it alive.
 */
public class ObjectDetails {

    private final WeakReference<Object> object;
    private final int hashId;
    private final String clazzName;
    private final String objectType;
    private final long objectCapturedTime;
    /**
     * Stays 0 until setObjectUUID is called.
     */
    private long objectUUID;
    private int size;
    private Histogram histogram;

    public ObjectDetails(Object object) {
        this.object = new WeakReference<>(object);
        // Taken at capture, so getName stays the same after the referent is gone; for example,
        // hash 255 gives a name ending in "@ff".
        this.hashId = System.identityHashCode(object);
        this.clazzName = object.getClass().getName();
        // Anything that is not a Map is labelled COLLECTION.
        this.objectType = object instanceof Map ? CalculatorUtil.MAP : CalculatorUtil.COLLECTION;
        this.objectCapturedTime = System.currentTimeMillis();
        updateSize();
    }

    /**
     * Reads the element count again; a collected object keeps its last count.
     */
    public int updateSize() {
        Object obj = getObject();
        if (obj instanceof Map) {
            size = CalculatorUtil.getMapSize((Map) obj);
        } else if (obj instanceof Collection) {
            size = CalculatorUtil.getCollectionSize((Collection) obj);
        }
        return size;
    }

    public Object getObject() {
        return object.get();
    }

    public int getHashId() {
        return hashId;
    }

    public long getObjectUUID() {
        return objectUUID;
    }

    public void setObjectUUID(long objectUUID) {
        this.objectUUID = objectUUID;
    }

    public int getSize() {
        return size;
    }

    public String getName() {
        return clazzName + '@' + Integer.toHexString(hashId);
    }

    public String getClazzName() {
        return clazzName;
    }

    public String getObjectType() {
        return objectType;
    }

    /**
     * How long the object has been watched, in milliseconds.
     */
    public long getAgeInMillis() {
        return System.currentTimeMillis() - objectCapturedTime;
    }

    public long getObjectCapturedTime() {
        return objectCapturedTime;
    }

    public Histogram getHistogram() {
        return histogram;
    }

    public void setHistogram(Histogram histogram) {
        this.histogram = histogram;
    }
}
