/*
 * Holds size constants, package and class lists, and helpers used when sizing objects. It compiles
 * package prefixes into one regex and returns element counts of collections and maps. A class
 * whose size() threw is remembered in a static set, so later calls skip it. It also formats
 * numbers with thousands separators.
 */
package com.calvodex.apminsight.agent.memory.calc;

import com.calvodex.apminsight.agent.JavaAgent;

import java.lang.ref.PhantomReference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * Constants and helpers used while calculating object sizes.
 */
public class CalculatorUtil
{

    /**
     * BOOLEAN_SIZE and ATOMIC_REFERENCE_SIZE equal NUMBER_SIZE, and MAP_ENTRY_SIZE is twice it.
     */
    public static final int STRING_SIZE = 0x40, NUMBER_SIZE = 0x18, BOOLEAN_SIZE = NUMBER_SIZE, MAP_ENTRY_SIZE = NUMBER_SIZE*2, ATOMIC_REFERENCE_SIZE=NUMBER_SIZE;

    /**
     * These tags tell calculateShallowSize which size() to call.
     */
    public static final String COLLECTION = "collection", MAP = "map", OTHERS = "others";

    public static Boolean isDebugEnabled = false;

    /**
     * Each name extends the previous one, e.g. UTIL_ATOMIC_PACKAGE is
     * "java.util.concurrent.atomic".
     */
    public static final String UTIL_PACKAGE = "java.util", UTIL_CONCURRENT_PACKAGE = UTIL_PACKAGE + ".concurrent", UTIL_ATOMIC_PACKAGE = UTIL_CONCURRENT_PACKAGE + ".atomic", UTIL_LOCKS_PACKAGE = UTIL_CONCURRENT_PACKAGE + ".locks";

    protected static final String CLASS_NAME_PATTERN_IN[] = new String[] { Object.class.getName() };

    /**
     * Entries are plain prefixes; those without a trailing dot, such as "com.tibco", match any
     * name that starts with that text.
     */
    protected static String EXCLUDED_PACKAGE_ARR[] = new String[] { "sun.", "com.sun.", "java.", "javax.", "com.bea.", "org.jboss.", "weblogic.", "com.ibm.", "com.oracle.", "com.mysql.", "com.tibco", "activemq.", "ibm.mq.", "fiorano", "oracle.", "com.opensymphony", "progress.", "com.evermind", "kodo.", "com.microsoft", "com.pointbase.", "jrockit.", "org." };

    protected static final String PACKAGE_NAME_PATTERNS_IN[] = new String[] { "java.util", "java.util.concurrent", "java.util.concurrent.atomic", "java.util.concurrent.locks" };

    protected static final String PACKAGE_NAME_STARTS[] = new String[] { "com.calvodex.org.apache.commons.collections." };

    protected static final Class CLASS_NAMES_IN[] = new Class[] { String.class, Number.class, Boolean.class, ConcurrentHashMap.class, Map.class, Collection.class, AtomicBoolean.class, StringBuilder.class, StringBuffer.class, AtomicReference.class, WeakReference.class, SoftReference.class, PhantomReference.class, StackTraceElement.class, Throwable.class };

    /**
     * Grows only; it holds class names whose size() threw during calculateShallowSize.
     */
    private static Set<String> unSupportedSizeMethodClasses = new HashSet<String>();

    /**
     * Runs before the declaration below, which has no initializer and so keeps the pattern
     * assigned here.
     */
    static
    {
        Set<String> set = new HashSet<String>(Arrays.asList(EXCLUDED_PACKAGE_ARR));
        EXCLUDED_PACKAGE_PATTERN = compilePattern(set);
    }

    protected static Pattern EXCLUDED_PACKAGE_PATTERN;

    /**
     * Each prefix becomes an alternative that also allows leading "[" and an "L", so an array
     * descriptor such as "[Ljava.lang.String;" matches "java." as well as "java.lang.String".
     */
    public static Pattern compilePattern(Set<String> packagePrefixes)
    {
        StringBuilder regularExp = new StringBuilder();
        for (String s : packagePrefixes)
        {
            regularExp.append("|");
            regularExp.append("((\\[)*L?" + Pattern.quote(s) + "(.)*)");
        }
        return Pattern.compile(regularExp.toString());
    }

    /**
     * True only for an exact class name whose size() threw earlier.
     */
    public static boolean unSupportedSizeMethodClasses(String candidateClassName)
    {
        return unSupportedSizeMethodClasses.contains(candidateClassName);
    }

    public static int getCollectionSize(Collection collection)
    {
        return calculateShallowSize(COLLECTION, collection);
    }

    public static int getMapSize(Map map)
    {
        return calculateShallowSize(MAP, map);
    }

    /**
     * obj must be non-null: getClass() is called before the try.
     */
    private static int calculateShallowSize(String objectType, Object obj)
    {
        // -1 is returned for a class known to fail, an unrecognised type, or a size() that throws.
        int size = -1;

        if(unSupportedSizeMethodClasses.contains(obj.getClass().getName()))
            return size;

        try
        {
            if (COLLECTION.equals(objectType))
            {
                size = ((Collection)obj).size();
            }
            else if (MAP.equals(objectType))
            {
                size = ((Map)obj).size();
            }
            else
            {
                JavaAgent.logger.warn("Un identified object type while calculating calculateShallowSize  ["
                        + obj.getClass().getName() + "] : " );
            }
        }
        catch (Exception e)
        {
            // Remembered so later calls for this class return -1 without calling size().
            unSupportedSizeMethodClasses.add(obj.getClass().getName());
            JavaAgent.logger.fatal("Exception occured in calculateShallowSize for object [" + obj.getClass().getName() + "] : ", e);
        }
        return size;
    }

    public static String formatInput(long tobeFormatted)
    {
        // Negative values are also returned unformatted, since they are below 1000.
        if(tobeFormatted < 1000L)
        {
            return Long.toString(tobeFormatted);
        }
        // Reversing lets commas go every three digits from the right: 1234567 gives "7654321",
        // then "765,432,1", and reversed "1,234,567".
        StringBuilder strBuilder = new StringBuilder(Long.toString(tobeFormatted)).reverse();
        StringBuilder strResult = new StringBuilder(strBuilder.length() + 3);
        char charArr[] = strBuilder.toString().toCharArray();
        for(int i = 0;  i < charArr.length; i++)
        {
            char singleChar = charArr[i];
            boolean isSeparated;
            if (i != 0 && i % 3 == 0)
            {
                isSeparated = true;
            }
            else
            {
                isSeparated = false;
            }
            if(isSeparated)
            {
                strResult.append(',');
            }
            strResult.append(singleChar);
        }

        return strResult.reverse().toString();
    }
}
