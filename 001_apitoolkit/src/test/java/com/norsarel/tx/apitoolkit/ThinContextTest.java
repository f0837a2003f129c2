/*
 * Exercises ThinContext as a layered, sorted map. pushContext opens a layer that popContext
 * discards and mergeContext folds into the layer below. forkContext copies a renamed subset of
 * keys, and mergeForkedContext maps that subset back. Keys holding #n# array indexes sort by their
 * number, not by their text.
 */
package com.norsarel.tx.apitoolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.Function;

import org.junit.jupiter.api.Test;

class ThinContextTest {

    /**
     * After the pop, the value 9 and key b are gone and a is 1 again. After the merge, the removal
     * of a is kept, so only b is left.
     */
    @Test
    void popDropsAndMergeKeepsTheLayersChanges() {
        ThinContext<Object> context = new ThinContext<>();
        context.put("a", 1);

        context.pushContext();
        context.put("a", 9);
        context.put("b", 2);
        assertEquals("{a=9, b=2}", context.toString());
        context.popContext();
        assertEquals("{a=1}", context.toString());

        context.pushContext();
        context.put("b", 2);
        context.remove("a");
        context.mergeContext();
        assertEquals("{b=2}", context.toString());
    }

    @Test
    void forkMapsKeysOutAndMergeMapsThemBackWithRemovals() {
        ThinContext<Object> context = new ThinContext<>();
        context.put("a", 1);
        context.put("b", 2);
        // A key mapped to null is left out: b has no image under out, so the fork holds only in.a,
        // and back drops other in the same way when merging.
        Function<char[], char[]> out = key -> new String(key).startsWith("a") ? ("in." + new String(key)).toCharArray() : null;
        Function<char[], char[]> back = key -> new String(key).startsWith("in.") ? new String(key).substring(3).toCharArray() : null;

        ThinContext<Object> fork = context.forkContext(out);
        assertEquals("{in.a=1}", fork.toString());
        fork.put("in.a2", 5);
        fork.remove("in.a");
        fork.put("other", 3);
        // The fork is detached, so its puts and removals do not reach the parent until the merge.
        assertEquals("{a=1, b=2}", context.toString());

        // The merge turns the fork's removal of in.a into a removal of a and adds a2; b was never
        // forked, so it stays.
        context.mergeForkedContext(fork, back);
        assertEquals("{a2=5, b=2}", context.toString());
    }

    @Test
    void sortsArrayIndexesNumericallyInKeysAndViews() {
        ThinContext<Object> context = new ThinContext<>();
        context.put("b", 0);
        // In string order a#10# would come before a#2#, but comparing the indexes as numbers puts
        // 2 before 10.
        context.put("a#10#", 10);
        context.put("a#2#", 2);
        context.put("a#1#.x", 1);

        assertEquals("{a#1#.x=1, a#2#=2, a#10#=10, b=0}", context.toString());
        assertEquals("a#1#.x", context.firstKey());
        assertEquals("b", context.lastKey());
        assertEquals("{a#2#=2}", context.subMap("a#2#", "a#10#").toString());
        assertEquals("{a#1#.x=1, a#2#=2}", context.headMap("a#10#").toString());
        assertEquals("{a#10#=10, b=0}", context.tailMap("a#10#").toString());
        // Index 01 is read as the number 1, so the lookup finds the a#1#.x entry.
        assertEquals(1, context.get("a#01#.x"));
    }
}
