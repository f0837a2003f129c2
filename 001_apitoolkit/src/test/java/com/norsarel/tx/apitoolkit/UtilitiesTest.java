/*
 * Checks the expression helpers of Utilities. evaluateParameterString evaluates a braced
 * expression against a context built from the Spring environment, from a parameter map, or from
 * parameters plus fields. getRegexForParameter turns a /pattern/replacement/flags value into a
 * substitution function.
 */
package com.norsarel.tx.apitoolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.AbstractMap;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

class UtilitiesTest {

    @Test
    void evaluatesExpressionsAgainstTheSpringWiredEnvironment() {
        // The property source is added before refresh, so the environment seen by the scanned
        // Utilities bean already holds x.
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext()) {
            spring.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of("x", "from-env")));
            spring.scan("com.norsarel.tx.apitoolkit");
            spring.refresh();
            Utilities utilities = spring.getBean(Utilities.class);

            assertEquals("from-env", Utilities.evaluateParameterString("{getProperty('x')}", utilities.createEnvContext()));
        }
    }

    @Test
    void evaluatesParmsAndFieldsAndLeavesLazyExpressionsAlone() {
        Map<String, Object> parms = Map.of("n", 4);

        assertEquals(12, Utilities.evaluateParameterString("{parms['n'] * 3}", Utilities.createEnvParmsContext(parms, null)));
        // The blanks around the braces do not stop evaluation, and fields['f'] resolves to v.
        assertEquals("v", Utilities.evaluateParameterString(" {fields['f']} ",
                Utilities.createEnvParmsFieldsContext(parms, Map.of("f", "v"), null)));
        // Square brackets are not evaluated: the same text comes back with braces in their place.
        assertEquals("{parms['n']}", Utilities.evaluateParameterString("[parms['n']]", Utilities.createEnvParmsContext(parms, null)));
        // A string with no expression is returned unchanged, even with a null context.
        assertEquals("plain", Utilities.evaluateParameterString("plain", null));
    }

    @Test
    @SuppressWarnings("unchecked")
    void substitutesWithARegexParameter() {
        Function<String, String> global = (Function<String, String>) Utilities
                .getRegexForParameter(new AbstractMap.SimpleEntry<>("p", "/a+/X/gi")).getValue();
        Function<String, String> first = (Function<String, String>) Utilities
                .getRegexForParameter(new AbstractMap.SimpleEntry<>("p", "/a+/X/")).getValue();

        // With g and i, every run of a in either case is replaced, so aA and aa each become X.
        // Without flags only the leading aa is replaced, and the later runs stay.
        assertEquals("XbX", global.apply("aAbaa"));
        assertEquals("XbAaa", first.apply("aabAaa"));
    }
}
