/*
 * Drives LoggerWithContextIdentifier and ContextTracker against an MdcFilter loaded from the
 * mdc-filter.yml test resource. logOnce registers a request context, logs once through a wrapping
 * logger around a recording proxy, and then removes the context. The tests inspect the MDC
 * snapshot that the proxy recorded during the call. The Spring context is static: it is built once
 * before all tests and closed after them.
 */
package com.norsarel.tx.apitoolkit.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.tx.apitoolkit.MdcFilter;
import com.norsarel.tx.apitoolkit.ThinContext;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.MDC;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.reactive.function.server.MockServerRequest;

class LoggerWithContextIdentifierTest {
    private static AnnotationConfigApplicationContext spring;
    private final List<Map<String, String>> seenMdc = new ArrayList<>();
    /**
     * Records a copy of the MDC on every call made to the proxy and returns null; the ternary lets
     * add run inside an expression lambda.
     */
    private final Logger capturing = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] {Logger.class},
            (proxy, method, args) -> seenMdc.add(MDC.getCopyOfContextMap()) ? null : null);

    @BeforeAll
    static void loadTheFilter() throws Exception {
        String filterPath = Paths.get(LoggerWithContextIdentifierTest.class.getResource("/mdc-filter.yml").toURI()).toString();
        spring = new AnnotationConfigApplicationContext();
        // The filter path must be in the environment before refresh, when the scanned beans are
        // created.
        spring.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of("mdc.filter.path", filterPath)));
        spring.scan("com.norsarel.tx.apitoolkit");
        spring.refresh();
    }

    @AfterAll
    static void close() {
        spring.close();
    }

    private Map<String, String> logOnce(String requestPath) {
        // The context carries the correlation id and the request path; the path decides which
        // filter mappings apply.
        ContextTracker.Identifier id = ContextTracker.addContext(new HashMap<>(Map.of("correlationId", "c-1", "requestPath", requestPath)));
        ThinContext<Object> fields = new ThinContext<>();
        fields.put("customer.id", "42");
        fields.put("order#0#.sku", "A");
        fields.put("order#1#.sku", "B");
        fields.setLogger(new LoggerWithContextIdentifier(capturing, id));
        fields.getLogger().info("hello");
        ContextTracker.removeContext(id);
        // The last snapshot is the one taken during the info call, which runs before the context
        // is removed.
        return seenMdc.get(seenMdc.size() - 1);
    }

    @Test
    void putsTheRequestContextAndFilteredFieldsIntoTheMdc() {
        Map<String, String> mdc = logOnce("/orders");

        assertEquals("c-1", mdc.get("correlationId"));
        assertEquals("42", mdc.get("customerId"));
        // The indexed keys of one array are gathered into a single MDC entry that lists each
        // key=value pair.
        assertEquals("[order#0#.sku=A, order#1#.sku=B]", mdc.get("orderLines"));
        // After removeContext the MDC must be empty again.
        assertTrue(MDC.getCopyOfContextMap() == null || MDC.getCopyOfContextMap().isEmpty());
    }

    @Test
    void keepsPathSpecificMappingsToTheirPath() {
        logOnce("/orders");

        assertEquals(Map.of("customer.id", "customerId"), MdcFilter.getMappings("/", "list"));
        // Under /customers the order mapping does not apply, so no orderLines entry appears.
        assertEquals(null, logOnce("/customers").get("orderLines"));
    }

    @Test
    void extendsTheCorrelationIdOfASubContext() {
        ContextTracker.Identifier parent = ContextTracker.addContext(new HashMap<>(Map.of("correlationId", "c-1")));

        // A sub-context keeps the parent's correlation id and appends a suffix after a dash.
        assertTrue(ContextTracker.getCorrelationId(ContextTracker.buildSubContext(parent)).startsWith("c-1-"));
    }

    @Test
    void identifiesTheSameRequestStably() {
        MockServerRequest request = MockServerRequest.builder().method(HttpMethod.GET).uri(URI.create("http://localhost/orders")).build();
        MockServerRequest other = MockServerRequest.builder().method(HttpMethod.GET).uri(URI.create("http://localhost/orders")).build();

        // addContext with a request returns the identifier that getIdentifier later gives for that
        // request object. A second request with the same method and URI still gets a different
        // identifier.
        assertEquals(ContextTracker.getIdentifier(request), ContextTracker.addContext(Map.of("correlationId", "c-2"), request));
        assertEquals("c-2", ContextTracker.getCorrelationId(ContextTracker.getIdentifier(request)));
        assertNotEquals(ContextTracker.getIdentifier(request), ContextTracker.getIdentifier(other));
    }
}
