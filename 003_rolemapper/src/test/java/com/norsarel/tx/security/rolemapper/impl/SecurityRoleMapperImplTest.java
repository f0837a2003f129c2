/*
 * Tests a role mapper against a local HTTP server whose responses come from an in-memory map of
 * request path to YAML text, seeded with a group-to-role mapping, role definitions and a
 * permission list. Each test builds a mapper aimed at the /config base URL with the three file
 * names and a cache TTL. Tests then edit the map to change or remove what later loads receive.
 */
package com.norsarel.tx.security.rolemapper.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SecurityRoleMapperImplTest {
    /**
     * Read by the server's dispatcher thread while tests write to it, hence a concurrent map;
     * edits affect the next request without restarting the server.
     */
    private final Map<String, String> files = new ConcurrentHashMap<>();
    private MockWebServer server;

    @BeforeEach
    void startServer() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = files.get(request.getPath());
                // Any path absent from the map gets a 404, which is how tests make a file fail to
                // load.
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        // Port 0 lets the OS pick a free port on the loopback interface.
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
        files.put("/config/mapping.yml", "roleMappings:\n  ADMIN: [corp-admins]\n  TELLER: [corp-tellers, corp-admins]\n");
        files.put("/config/roles.yml", "roles:\n  ADMIN: [\"app.*\"]\n  TELLER: [\"app.account.get*\", app.account.list]\n");
        // The Java literal yields YAML text app\\.account\\..* in double quotes, which YAML reads
        // as the regex app\.account\..*, matching only account permissions.
        files.put("/config/permissions.yml", "permissions: [app.account.getBalance, app.account.list, app.admin.reset]\n"
                + "publicPermissionFilters: [\"app\\\\.account\\\\..*\"]\n");
    }

    @AfterEach
    void stopServer() throws Exception {
        server.shutdown();
    }

    private SecurityRoleMapperImpl mapper(long ttl) {
        return SecurityRoleMapperImpl.builder().configUrl(server.url("/config").toString())
                .roleMappingFileName("mapping.yml").roleDefinitionFileName("roles.yml")
                .permissionDefinitionFileName("permissions.yml").cacheTTLMilliseconds(ttl).build();
    }

    @Test
    void mapsRolesAndGrantsPermissionsFromTheConfigurationServer() {
        SecurityRoleMapperImpl mapper = mapper(60_000);

        // corp-admins is listed under both ADMIN and TELLER, so both roles result; the unknown
        // group adds nothing.
        assertEquals(Set.of("ADMIN", "TELLER"), mapper.mapRoles(List.of("corp-admins", "unknown")));
        Set<String> tellerPermissions = mapper.enumeratePermissions(Set.of("TELLER"));
        assertEquals(Set.of("app.account.get*", "app.account.list"), tellerPermissions);
        // ADMIN's only entry, app.*, fails the app\.account\. filter, so only TELLER's two entries
        // are expected as public.
        assertEquals(Set.of("app.account.get*", "app.account.list"), mapper.enumeratePublicPermissions(Set.of("TELLER", "ADMIN")));
        // Expects the app.account.get* entry to act as a wildcard covering getBalance.
        assertTrue(mapper.isPermissionGranted("app.account.getBalance", tellerPermissions));
        assertFalse(mapper.isPermissionGranted("app.admin.reset", tellerPermissions));
        assertTrue(mapper.isPermissionGrantedByRoles("app.admin.reset", List.of("corp-admins")));
        assertFalse(mapper.isPermissionGrantedByRoles("app.admin.reset", List.of("corp-tellers")));
    }

    @Test
    void keepsTheCachedConfigurationUntilClearedOrExpired() throws Exception {
        SecurityRoleMapperImpl cached = mapper(60_000);
        // A TTL of zero is expected to make every call reload from the server.
        SecurityRoleMapperImpl expiring = mapper(0);
        assertEquals(Set.of("TELLER"), cached.mapRoles(List.of("corp-tellers")));
        assertEquals(Set.of("TELLER"), expiring.mapRoles(List.of("corp-tellers")));

        files.put("/config/mapping.yml", "roleMappings:\n  AUDITOR: [corp-tellers]\n");
        // Lets the clock move past the zero TTL so the expiring mapper reloads.
        Thread.sleep(5);
        assertEquals(Set.of("TELLER"), cached.mapRoles(List.of("corp-tellers")));
        assertEquals(Set.of("AUDITOR"), expiring.mapRoles(List.of("corp-tellers")));

        // Clearing forces a reload even though the 60-second TTL has not passed.
        cached.clearRoleCache();
        assertEquals(Set.of("AUDITOR"), cached.mapRoles(List.of("corp-tellers")));
    }

    @Test
    void keepsTheLastConfigurationWhenAReloadFails() throws Exception {
        SecurityRoleMapperImpl expiring = mapper(0);
        assertTrue(expiring.isPermissionGrantedByRoles("app.admin.reset", List.of("corp-admins")));

        // Later loads of the role definitions now get a 404; the earlier grant is expected to
        // survive.
        files.remove("/config/roles.yml");
        Thread.sleep(5);
        assertTrue(expiring.isPermissionGrantedByRoles("app.admin.reset", List.of("corp-admins")));
    }

    @Test
    void deniesEverythingWhenNoConfigurationCanBeLoaded() {
        // Cleared before the mapper is built, so even its first load finds nothing and every check
        // should deny.
        files.clear();
        SecurityRoleMapperImpl mapper = mapper(60_000);

        assertTrue(mapper.mapRoles(List.of("corp-admins")).isEmpty());
        assertTrue(mapper.enumeratePublicPermissions(Set.of("ADMIN")).isEmpty());
        assertFalse(mapper.isPermissionGrantedByRoles("app.admin.reset", List.of("corp-admins")));
    }
}
