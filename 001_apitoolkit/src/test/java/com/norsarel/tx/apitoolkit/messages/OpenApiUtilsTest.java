/*
 * Tests OpenApiUtils, the OpenAPI 3 version of the JSON helpers. A body is flattened into dotted
 * keys against a schema referenced as #/components/schemas/Pet, rebuilt into JSON, and validated
 * into an error Mono. Header parameters are also looked up on an operation. The fields are rebuilt
 * for each test, so the properties the constructor adds to pet are fresh in every test.
 */
package com.norsarel.tx.apitoolkit.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.DateSchema;
import io.swagger.v3.oas.models.media.DateTimeSchema;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.media.UUIDSchema;
import io.swagger.v3.oas.models.parameters.HeaderParameter;
import io.swagger.v3.oas.models.parameters.QueryParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;

class OpenApiUtilsTest {
    private final ObjectSchema pet = new ObjectSchema();
    private final OpenAPI api = new OpenAPI().components(new Components().addSchemas("Pet", pet));
    private final Schema<?> ref = new Schema<>().$ref("#/components/schemas/Pet");

    OpenApiUtilsTest() {
        pet.addProperty("name", new StringSchema());
        pet.addRequiredItem("name");
        pet.addProperty("status", new StringSchema()._enum(List.of("active", "closed")));
        // The test body gives no age, so this default 7 is what appears as b.age.
        pet.addProperty("age", new IntegerSchema()._default(7));
        pet.addProperty("tags", new ArraySchema().items(new StringSchema()));
    }

    @Test
    void flattensAgainstTheSchemaAndRebuildsTheBody() {
        SortedMap<String, Object> map = new TreeMap<>();
        List<String> errors = new ArrayList<>();
        OpenApiUtils.JsonToSortedMap("b", OpenApiUtils.ReadTree("{\"name\":\"Rex\",\"status\":\"active\",\"tags\":[\"a\"]}"),
                api, null, ref, map, errors);

        assertEquals(List.of(), errors);
        // Only the properties the body supplied, plus defaulted ones, get keys, and the
        // one-element array yields tags#0#.
        assertEquals("{b.age=7, b.name=Rex, b.status=active, b.tags#0#=a}", map.toString());
        assertEquals("{\"age\":7,\"name\":\"Rex\",\"status\":\"active\",\"tags\":[\"a\"]}",
                OpenApiUtils.SortedMapToJson("b", map, api, ref, errors).toString());
    }

    @Test
    void rebuildsDateTimeAndUuidDefaultsAsText() {
        Schema<?> at = new DateTimeSchema();
        at.setDefault("2024-01-05T10:00:00Z");
        Schema<?> day = new DateSchema();
        day.setDefault("2024-01-05");
        Schema<?> id = new UUIDSchema();
        id.setDefault("0b8c6c2e-6f4a-4a38-9d2b-2f1d7c1e5a10");
        // The map is empty, so every value written comes from a default, and each one is written
        // as a JSON string.
        Schema<?> stamps = new ObjectSchema().addProperty("at", at).addProperty("day", day).addProperty("id", id);

        assertEquals("{\"at\":\"2024-01-05T10:00:00Z\",\"day\":\"2024-01-05\",\"id\":\"0b8c6c2e-6f4a-4a38-9d2b-2f1d7c1e5a10\"}",
                OpenApiUtils.SortedMapToJson("b", new TreeMap<>(), api, stamps, new ArrayList<>()).toString());
    }

    @Test
    void emitsTheSchemaErrorsAsAnErrorMono() {
        // JsonToSortedMapF returns a function that yields a Mono. then and onErrorResume turn its
        // failure into the emitted value, so block returns the Throwable.
        Throwable error = OpenApiUtils.JsonToSortedMapF("b", api, null, ref, 10)
                .apply(OpenApiUtils.ReadTree("{\"status\":\"lost\",\"age\":1.5}"))
                .then(Mono.<Throwable>empty()).onErrorResume(Mono::just).block();

        // The messages are joined with a comma and a space after the schema invalid: prefix. 1.5
        // fails the integer age, and the missing name comes last.
        assertEquals("schema invalid: b.status: type error, enumerated value lost not allowed, "
                + "b.age: type error, expected integer, but got float or double, b: required property name missing.", error.getMessage());
    }

    @Test
    void flattensAnEmptyArrayToItsMarker() {
        SortedMap<String, Object> map = new TreeMap<>();
        OpenApiUtils.JsontoSortedMap("list", OpenApiUtils.ReadTree("[]"), map);

        // An empty array produces no indexed keys, so a #~# key records that the array was there.
        assertTrue(map.containsKey("list#~#"));
    }

    @Test
    void findsTheHeaderParametersOfAnOperation() {
        Operation operation = new Operation().addParametersItem(new HeaderParameter().name("X-Id"))
                .addParametersItem(new QueryParameter().name("q"));

        assertEquals("X-Id", OpenApiUtils.GetSchemaForHeadersOfRequest(api, operation).get().get(0).getName());
    }
}
