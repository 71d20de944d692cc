package com.calvodex.apminsight.agent.memory.calc;

import com.calvodex.apminsight.agent.memoryleaks.monitor.Histogram;

import java.lang.instrument.Instrumentation;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * Sizes watched collections and maps: the object itself, plus the shallow size of each element
 * (keys and values for a map), grouped by element class.
 */
public class MemoryCalculator {

    private static final int MAX_ELEMENTS = 100000;

    private final Instrumentation instrumentation;

    public MemoryCalculator(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    /**
     * Without Instrumentation, the fixed sizes of CalculatorUtil are used.
     */
    public long getShallowSize(Object obj) {
        if (obj == null) {
            return 0;
        }
        if (instrumentation != null) {
            return instrumentation.getObjectSize(obj);
        }
        if (obj instanceof String) {
            return CalculatorUtil.STRING_SIZE;
        }
        return obj instanceof Map.Entry ? CalculatorUtil.MAP_ENTRY_SIZE : CalculatorUtil.NUMBER_SIZE;
    }

    /**
     * Reads at most MAX_ELEMENTS elements. A larger object, or one changed by another thread while
     * it is read, gives a partial histogram with the reason in error_info.
     */
    public Histogram getHistogram(Object obj) {
        Histogram histogram = new Histogram();
        histogram.addBytes(getShallowSize(obj));
        int count = 0;
        try {
            if (obj instanceof Map) {
                for (Object item : ((Map) obj).entrySet()) {
                    if (++count > MAX_ELEMENTS) {
                        break;
                    }
                    Map.Entry entry = (Map.Entry) item;
                    histogram.addBytes(CalculatorUtil.MAP_ENTRY_SIZE);
                    histogram.add(entry.getKey(), getShallowSize(entry.getKey()));
                    histogram.add(entry.getValue(), getShallowSize(entry.getValue()));
                }
            } else if (obj instanceof Collection) {
                for (Object element : (Collection) obj) {
                    if (++count > MAX_ELEMENTS) {
                        break;
                    }
                    histogram.add(element, getShallowSize(element));
                }
            }
            if (count > MAX_ELEMENTS) {
                histogram.setError("Only the first " + CalculatorUtil.formatInput(MAX_ELEMENTS) + " elements were read", Arrays.<Object>asList(MAX_ELEMENTS));
            }
        } catch (Exception e) {
            histogram.setError(e.getClass().getName(), Arrays.<Object>asList(obj.getClass().getName(), count));
        }
        return histogram;
    }
}
