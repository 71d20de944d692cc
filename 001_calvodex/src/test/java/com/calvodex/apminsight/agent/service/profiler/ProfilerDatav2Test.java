/*
 * Builds stack traces by hand, feeds them to ProfilerDatav2, parses its JSON output and checks the
 * tree's nodes and counts together with the methods marked for instrumentation. Identical stacks
 * merge into one node with a count, and the frames below a node hang under "child".
 */
package com.calvodex.apminsight.agent.service.profiler;

import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProfilerDatav2Test {

    /** Frames top first, as "class.method". */
    private static StackTraceElement[] stack(String... frames) {
        StackTraceElement[] stack = new StackTraceElement[frames.length];
        for (int i = 0; i < frames.length; i++) {
            int dot = frames[i].lastIndexOf('.');
            stack[i] = new StackTraceElement(frames[i].substring(0, dot), frames[i].substring(dot + 1), "F.java", 10 + i);
        }
        return stack;
    }

    @Test
    void deepStacksKeepTheirTopFramesAndHotApplicationMethodsAreMarked() throws Exception {
        ProfilerDatav2 data = new ProfilerDatav2(2, 5);
        for (int i = 0; i < 3; i++) {
            data.addStackTrace(stack("java.util.HashMap.get", "com.shop.Cart.total", "com.shop.Main.main"));
        }
        data.addStackTrace(stack("com.shop.Cart.add", "com.shop.Main.main"));
        data.addStackTrace(stack("com.shop.Cart.lambda$add$0", "com.shop.Main.main"));

        StringWriter out = new StringWriter();
        data.writeJSONString(out);
        // "pTree" is the list of root nodes; "se" names a node's frame and "cpc" is the number of
        // stacks merged into it.
        List<Map> tree = (List<Map>) ((JSONObject) new JSONParser().parse(out.toString())).get("pTree");
        assertEquals("com.shop.Cart.total", tree.get(0).get("se"));
        assertEquals(3L, tree.get(0).get("cpc"));
        assertEquals("java.util.HashMap.get", ((List<Map>) tree.get(0).get("child")).get(0).get("se"));
        assertEquals(List.of(10L), ((List<Map>) tree.get(0).get("child")).get(0).get("line"));
        // The two remaining stacks, Cart.add and its lambda, make the second root with a count of
        // 2.
        assertEquals(2L, tree.get(1).get("cpc"));
        // Seen three times on top (below JDK frames) makes Cart.total a candidate; Cart.add was seen once.
        assertEquals(Map.of("com/shop/Cart", "total"), data.getMarkedClassesForInstrumentation());
    }
}
