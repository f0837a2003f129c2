/*
 * Tests JsonUtils against a Swagger 2 model holding a Pet definition. JsonToSortedMap flattens a
 * parsed body into dotted keys with #i# array indexes, checks it against the schema, and collects
 * messages in an error list. SortedMapToJson rebuilds the JSON from those keys. The schema lookups
 * resolve the body parameter of an operation. The constructor builds a fresh swagger for each
 * test.
 */
package com.norsarel.tx.apitoolkit.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.swagger.models.ArrayModel;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.RefModel;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.IntegerProperty;
import io.swagger.models.properties.LongProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.StringProperty;
import io.swagger.models.properties.UntypedProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class JsonUtilsTest {
    private static final RefProperty PET = new RefProperty("#/definitions/Pet");
    private final Swagger swagger = new Swagger();

    JsonUtilsTest() {
        LongProperty count = new LongProperty();
        // This default fills count when the body leaves it out, which is where b.count=5 in the
        // first test comes from.
        count.setDefault(5L);
        swagger.addDefinition("Pet", new ModelImpl().type("object")
                .property("name", new StringProperty().required(true))
                .property("status", new StringProperty()._enum(List.of("active", "closed")))
                .property("age", new IntegerProperty())
                .property("tags", new ArrayProperty(new StringProperty()))
                .property("count", count));
    }

    @Test
    void flattensAgainstTheSchemaAndRebuildsTheBody() {
        SortedMap<String, Object> map = new TreeMap<>();
        List<String> errors = new ArrayList<>();
        JsonUtils.JsonToSortedMap("b", JsonUtils.ReadTree("{\"name\":\"Rex\",\"status\":\"active\",\"age\":3,\"tags\":[\"a\",\"b\"]}"),
                swagger, null, Optional.of(PET), map, errors);

        assertEquals(List.of(), errors);
        // The array elements become b.tags#0# and b.tags#1#, and the defaulted count sits beside
        // the fields the body supplied.
        assertEquals("{b.age=3, b.count=5, b.name=Rex, b.status=active, b.tags#0#=a, b.tags#1#=b}", map.toString());
        // The rebuilt JSON writes numbers unquoted and strings quoted, in the sorted key order.
        assertEquals("{\"age\":3,\"count\":5,\"name\":\"Rex\",\"status\":\"active\",\"tags\":[\"a\",\"b\"]}",
                JsonUtils.SortedMapToJson("b", map, swagger, Optional.of(PET), errors).toString());
    }

    @Test
    void acceptsAModelAndAPropertyThatDeclareNoType() {
        SortedMap<String, Object> map = new TreeMap<>();
        List<String> errors = new ArrayList<>();
        JsonUtils.JsonToSortedMap("b", JsonUtils.ReadTree("{\"name\":\"Rex\",\"meta\":\"x\"}"), swagger, null,
                Optional.of(new ModelImpl().property("name", new StringProperty()).property("meta", new UntypedProperty())), map, errors);

        assertEquals(List.of(), errors);
        assertEquals("{b.meta=x, b.name=Rex}", map.toString());
    }

    @Test
    void reportsTypeEnumAndRequiredErrors() {
        List<String> errors = new ArrayList<>();
        JsonUtils.JsonToSortedMap("b", JsonUtils.ReadTree("{\"status\":\"lost\",\"age\":\"x\"}"), swagger, null,
                Optional.of(PET), new TreeMap<>(), errors);

        // The enum and type errors of the given properties come first; the missing required name
        // is reported last, against the object prefix b.
        assertEquals(List.of("b.status: type error, enumerated value lost not allowed",
                "b.age: type error, expected integer but was string", "b: required property name missing."), errors);
    }

    @Test
    void findsTheBodySchemaOfAnOperation() {
        Operation operation = new Operation();
        operation.addParameter(new BodyParameter().schema(new RefModel("#/definitions/Pet")));

        // A $ref body yields the pointer with its leading # dropped.
        assertEquals(Optional.of("/definitions/Pet"), JsonUtils.GetSchemaPointerForBodyOfRequest(operation, "/pets", "post"));
        ObjectProperty schema = (ObjectProperty) JsonUtils.GetSchemaForBodyOfRequest(swagger, operation).get();
        assertEquals(List.of("name"), schema.getRequiredProperties());

        Operation arrayBody = new Operation();
        arrayBody.addParameter(new BodyParameter().schema(new ArrayModel().items(PET)));
        // An inline array schema has no $ref, so the pointer leads to the parameter's own schema;
        // the slash in /pets is escaped as ~1, as JSON Pointer requires.
        assertEquals(Optional.of("/paths/~1pets/post/parameters/0/schema"), JsonUtils.GetSchemaPointerForBodyOfRequest(arrayBody, "/pets", "post"));
    }

    @Test
    void stopsAtTheDepthLimit() {
        // Four nested arrays exceed the limit of 3, so flattening throws instead of descending
        // further.
        assertThrows(JsonDepthException.class, () -> JsonUtils.JsontoSortedMap("x", JsonUtils.ReadTree("[[[[1]]]]"), new TreeMap<>(), 3));
    }
}
