/*
 * Tests how role configuration is fetched. ConfigRetrievalServiceConfigServerImpl reads a resource
 * either from an HTTP server, here a MockWebServer on the loopback address, or from a file URL.
 * SecurityRoleMapperImpl, built on ConfigRetrievalServiceLocalFileImpl, maps external roles to
 * internal ones using three YAML files.
 */
package com.norsarel.tx.security.rolemapper.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norsarel.tx.security.rolemapper.exception.ConfigRetrievalServiceException;
import com.norsarel.tx.security.rolemapper.model.RoleMappingConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigRetrievalServiceTest {
    private final ConfigRetrievalServiceConfigServerImpl configServer = new ConfigRetrievalServiceConfigServerImpl();

    @Test
    void retrievesFromTheConfigurationServerAndFailsOnMissingResources() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("roles: {}"));
            server.enqueue(new MockResponse().setBody("roles: {}"));
            server.enqueue(new MockResponse().setResponseCode(404));
            server.start(java.net.InetAddress.getLoopbackAddress(), 0);
            String url = server.url("/config").toString();

            assertEquals("roles: {}", configServer.retrieveConfig(url, "roles.yml"));
            // The resource name is appended to the base URL after a slash.
            assertEquals("/config/roles.yml", server.takeRequest().getPath());
            // A resource the server does not serve fails with the service's exception instead of
            // returning a body.
            assertThrows(ConfigRetrievalServiceException.class, () -> configServer.retrieveConfig(url, "missing.yml"));
        }
        // A null base URL fails with the same exception.
        assertThrows(ConfigRetrievalServiceException.class, () -> configServer.retrieveConfig(null, "roles.yml"));
    }

    @Test
    void readsAFileUrlWithoutHttp(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("roles.yml"), "roles:\n  ADMIN: [app.reset]\n");

        // A file: URL is read directly, without the mock server.
        assertEquals("roles:\n  ADMIN: [app.reset]\n", configServer.retrieveConfig(dir.toUri().toString(), "roles.yml"));
    }

    @Test
    void excludesDuplicatedRolesAndRejectsMalformedYaml(@TempDir Path dir) throws Exception {
        // ADMIN appears twice, so the mapping excludes it entirely rather than keeping either
        // list.
        Files.writeString(dir.resolve("mapping.yml"), "roleMappings:\n  ADMIN: [corp-admins]\n  TELLER: [corp-tellers]\n  ADMIN: [corp-users]\n");
        Files.writeString(dir.resolve("roles.yml"), "roles:\n  TELLER: [app.account.list]\n");
        Files.writeString(dir.resolve("permissions.yml"), "permissions: [app.account.list]\n");
        ConfigRetrievalServiceLocalFileImpl localFile = new ConfigRetrievalServiceLocalFileImpl();
        SecurityRoleMapperImpl mapper = SecurityRoleMapperImpl.builder().externalConfigRetrievalImpl(localFile)
                .roleMappingFileName(dir.resolve("mapping.yml").toString()).roleDefinitionFileName(dir.resolve("roles.yml").toString())
                .permissionDefinitionFileName(dir.resolve("permissions.yml").toString()).cacheTTLMilliseconds(60_000).build();

        // corp-admins and corp-users lead only to the excluded ADMIN, so only corp-tellers
        // contributes a role.
        assertEquals(Set.of("TELLER"), mapper.mapRoles(List.of("corp-admins", "corp-users", "corp-tellers")));
        // An unclosed flow sequence is not valid YAML, and createConfig reports it as a
        // ConfigRetrievalServiceException.
        assertThrows(ConfigRetrievalServiceException.class, () -> localFile.createConfig("roleMappings: [a: b", RoleMappingConfig.class));
    }
}
