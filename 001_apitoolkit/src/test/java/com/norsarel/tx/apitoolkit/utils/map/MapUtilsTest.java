/*
 * Tests MapUtils helpers over flattened maps whose keys use dots for nesting and #i# for array
 * indexes. The tests cover form encoding, array length, flattening a Java object into such keys,
 * and prefix views.
 */
package com.norsarel.tx.apitoolkit.utils.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsarel.tx.apitoolkit.ThinContext;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class MapUtilsTest {

    static class Customer {
        static final String KIND = "customer";
        String name = "Ann";
        int[] scores = {3, 4};
        List<String> tags = List.of("vip");
        transient String password = "secret";
    }

    @Test
    void buildsFormDataWithRepeatedOrCommaSeparatedArrays() throws Exception {
        SortedMap<String, Object> fields = new TreeMap<>(Map.of("f.q", "a b", "f.t#0#", "x", "f.t#1#", "y&z", "g.other", "no"));
        StringBuilder repeated = new StringBuilder();
        StringBuilder commaSeparated = new StringBuilder();
        MapUtils.generateFormData("f", repeated, fields, false);
        MapUtils.generateFormData("f", commaSeparated, fields, true);

        // Only keys under f. are encoded; spaces become + and & becomes %26. With comma separation
        // the two t values join into one, and the comma is encoded as %2C.
        assertEquals("q=a+b&t=x&t=y%26z", repeated.toString());
        assertEquals("q=a+b&t=x%2Cy%26z", commaSeparated.toString());
    }

    @Test
    void measuresFlattenedArraysInAThinContextAndATreeMap() {
        ThinContext<Object> context = new ThinContext<>();
        context.put("a#2#", 2);
        context.put("a#10#.x", 10);
        context.put("ab", 0);

        // The length is the highest index plus one, so a#10#.x gives 11 whatever the gaps. ab is
        // not an element of a.
        assertEquals(11, MapUtils.getFlattenedArrayLength(context, "a"));
        assertEquals(11, MapUtils.getFlattenedArrayLength(new TreeMap<>(context), "a"));
        // The #~# marker of an empty array gives a length of 0.
        assertEquals(0, MapUtils.getFlattenedArrayLength(new TreeMap<>(Map.of("a#~#", "")), "a"));
    }

    @Test
    void flattensAJavaObjectWithoutTransientOrStaticFields() {
        Map<String, Object> map = new TreeMap<>();
        MapUtils.flattenJavaObjectIntoMap("c", new Customer(), map);

        // The static KIND and the transient password are skipped; both the array and the list are
        // indexed.
        assertEquals("{c.name=Ann, c.scores#0#=3, c.scores#1#=4, c.tags#0#=vip}", map.toString());
    }

    @Test
    void viewsPrefixedEntriesAndDirectChildren() {
        SortedMap<String, Object> fields = new TreeMap<>(Map.of("f.q", "1", "f.t#0#.x", "2", "f.t#1#.y", "3", "g", "4"));

        // With true, the prefix is stripped from the keys; g lies outside the prefix.
        assertEquals("{q=1, t#0#.x=2, t#1#.y=3}", MapUtils.getPrefixedEntries("f.", fields, true).toString());
        // t#0# and t#1# collapse into the single direct child t.
        assertEquals("[q, t]", MapUtils.getFlattenedObjectDirectChildProperties(fields, "f").toString());
    }
}
