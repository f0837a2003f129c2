/*
 * Runs three independent demonstrations in main and prints each result: a JSON body converted to a
 * sorted field map against a hand-built OpenAPI schema and back, a SOAP envelope flattened into a
 * field map, and role mapping read from YAML files. One errors list is shared by the JSON and SOAP
 * calls, so the SOAP output also repeats any JSON errors.
 */
package com.norsarel.tx.example;

import com.norsarel.tx.apitoolkit.messages.OpenApiUtils;
import com.norsarel.tx.apitoolkit.messages.XmlUtils;
import com.norsarel.tx.security.rolemapper.impl.SecurityRoleMapperImpl;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.StringSchema;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Calls the library as a caller would: JSON against an OpenAPI 3 schema, a SOAP body, and role mapping.
 * The only argument is the folder holding the three role mapping YAML files (default: example/config).
 */
public class Example {

    public static void main(String[] args) {
        ObjectSchema pet = new ObjectSchema();
        pet.addProperty("name", new StringSchema());
        // The input JSON below has no age, so the printed map shows how this default is handled.
        pet.addProperty("age", new IntegerSchema()._default(7));
        pet.addProperty("tags", new ArraySchema().items(new StringSchema()));
        SortedMap<String, Object> fields = new TreeMap<>();
        List<String> errors = new ArrayList<>();
        OpenApiUtils.JsonToSortedMap("body", OpenApiUtils.ReadTree("{\"name\":\"Rex\",\"tags\":[\"good\",\"dog\"]}"),
                new OpenAPI(), null, pet, fields, errors);
        System.out.println("JSON field map: " + fields + " errors: " + errors);
        System.out.println("JSON rebuilt:   " + OpenApiUtils.SortedMapToJson("body", fields, new OpenAPI(), pet, errors));

        String soap = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                + "<m:GetPrice xmlns:m=\"urn:prices\" currency=\"EUR\"><m:Item>Apple</m:Item></m:GetPrice>"
                + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
        SortedMap<String, Object> soapFields = new TreeMap<>();
        XmlUtils.XmlToSortedMap("soap", "SOAP-ENV:Envelope.SOAP-ENV:Body",
                new ByteArrayInputStream(soap.getBytes(StandardCharsets.UTF_8)), soapFields, errors);
        System.out.println("SOAP field map: " + soapFields + " errors: " + errors);

        // A relative default folder is resolved against the working directory.
        String configFolder = args.length > 0 ? args[0] : "example/config";
        SecurityRoleMapperImpl roleMapper = SecurityRoleMapperImpl.builder()
                .configUrl(Paths.get(configFolder).toUri().toString())
                .roleMappingFileName("role-mapping.yml")
                .roleDefinitionFileName("roles.yml")
                .permissionDefinitionFileName("permissions.yml")
                .cacheTTLMilliseconds(60_000)
                .build();
        List<String> externalRoles = List.of("corp-tellers");
        System.out.println("Roles of " + externalRoles + ": " + roleMapper.mapRoles(externalRoles));
        // enumeratePermissions takes the internal roles, so the mapping is applied first.
        System.out.println("Permissions: " + roleMapper.enumeratePermissions(roleMapper.mapRoles(externalRoles)));
        // Unlike enumeratePermissions, this takes the external roles and maps them itself.
        System.out.println("app.account.getBalance granted: " + roleMapper.isPermissionGrantedByRoles("app.account.getBalance", externalRoles));
        System.out.println("app.admin.reset granted: " + roleMapper.isPermissionGrantedByRoles("app.admin.reset", externalRoles));
    }
}
