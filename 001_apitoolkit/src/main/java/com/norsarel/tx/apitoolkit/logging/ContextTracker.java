/*
 * Keeps a shared registry of string context maps keyed by Identifier, so request-handling code can
 * store context once and fetch it later. Maps go in through addContext, are read by getContext or
 * getCorrelationId, spawn child maps via buildSubContext, and leave only through removeContext.
 */
package com.norsarel.tx.apitoolkit.logging;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;

public class ContextTracker {

    /**
     * Equality and hashing use only the wrapped string, so instances built from the same text
     * match one entry.
     */
    public static class Identifier {
        String identifier;

        @Override
        public boolean equals(Object i) {
            if (i instanceof Identifier) {
                return this.identifier.equals(((Identifier) i).identifier);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(identifier);
        }

        @Override
        public String toString() {
            return identifier;
        }

        public Identifier(String identifier) {
            this.identifier = identifier;
        }

        public Identifier() {
        }
    }

    /**
     * Stores caller maps as given, without copying.
     */
    private static Map<Identifier, Map<String, String>> contextById = new ConcurrentHashMap<>();


    /**
     * Concatenates hash code, method, URI and path, so repeated calls for one request object give
     * equal keys.
     */
    public static Identifier getIdentifier(final ServerRequest request) {
        if (request == null) {
            return new Identifier();
        }
        return new Identifier(Integer.toString(request.hashCode()) +
                request.method().toString() +
                request.uri().toString() +
                request.path());
    }

    /**
     * A request-derived key replaces the random one, and an existing key's map is overwritten.
     */
    public static Identifier addContext(Map<String, String> ctx, final ServerRequest request) {

        Identifier identifier = new Identifier(UUID.randomUUID().toString());
        if (null != request) {
            identifier = getIdentifier(request);
        }

        contextById.put(identifier, ctx);
        return identifier;
    }

    public static Identifier addContext(Map<String, String> ctx) {
        Identifier identifier = new Identifier(UUID.randomUUID().toString());
        contextById.put(identifier, ctx);
        return identifier;
    }

    public static void removeContext(Identifier identifier) {
        if (null != identifier) {
            contextById.remove(identifier);
        }
    }

    /**
     * Null, blank or unknown identifiers get a new empty map, not a stored entry.
     */
    public static Map<String, String> getContext(Identifier identifier) {
        if (identifier == null || StringUtils.isBlank(identifier.toString())) {
            return new HashMap<>();
        }

        Map<String, String> storedMap = contextById.get(identifier);
        if (storedMap == null) {
            return new HashMap<>();
        }
        return storedMap;

    }


    /**
     * Copies the parent's entries, extends correlationId so that "abc" becomes "abc-<uuid>", and
     * registers the child under a random key.
     */
    public static Identifier buildSubContext(Identifier parentIdentifier) {
        Map<String, String> ctx = new HashMap<>();
        ctx.putAll(ContextTracker.getContext(parentIdentifier));

        ctx.put("correlationId", ctx.get("correlationId") + "-" + UUID.randomUUID().toString());

        return ContextTracker.addContext(ctx);
    }

    public static String getCorrelationId(Identifier identifier) {
        return getContext(identifier).get("correlationId");
    }

}
