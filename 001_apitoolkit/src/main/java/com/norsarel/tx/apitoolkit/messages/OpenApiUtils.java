/*
 * Converts between Jackson JSON trees and flat sorted maps whose keys encode the path to each
 * leaf, checking and typing values against OpenAPI schemas in both directions. Flattening walks
 * the tree recursively, collects type errors and missing required properties into a list, and then
 * fills in schema defaults for absent leaves; JsonToSortedMapF wraps this in a function whose Mono
 * fails when errors were found. SortedMapToJson goes the other way: buildJsonTreeRoot,
 * buildJsonTreeObjectChild and buildJsonTreeArrayElement fold each map entry into a growing tree,
 * and defaults generated from the schema are merged in afterwards. Schema references are resolved
 * against the document's component schemas through GetSchemaForRef, and two helpers pick out an
 * operation's body schema and its header or cookie parameters.
 */
package com.norsarel.tx.apitoolkit.messages;

import static com.norsarel.tx.apitoolkit.ApiToolkitConstants.MAPPER;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.utils.PropertyModelConverter;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.BinarySchema;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.DateSchema;
import io.swagger.v3.oas.models.media.DateTimeSchema;
import io.swagger.v3.oas.models.media.EmailSchema;
import io.swagger.v3.oas.models.media.FileSchema;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.MapSchema;
import io.swagger.v3.oas.models.media.NumberSchema;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.PasswordSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.media.UUIDSchema;
import io.swagger.v3.oas.models.parameters.Parameter;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

/**
 * Has only static members; the private constructor keeps it from being instantiated.
 */
public class OpenApiUtils {

	private OpenApiUtils() {
		// No-op
	}

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * Splits the front of a flattened key: group 1 is the name up to the first '#' or '.', and
	 * group 2 is that separator, or null when the name runs to the end. For "items#3#.id" this
	 * gives "items" and "#"; for "id" it gives "id" and null, which marks a leaf. A key that
	 * starts with '#' or '.' does not match.
	 */
	private static final Pattern elementNamePattern = Pattern.compile("^([^\\#\\.]+)(\\#|\\.)?");
	/**
	 * Messages are built as prefix + this + expected type + actual kind, e.g. "a.b: type error,
	 * expected integer but was string".
	 */
	private static final String TYPE_ERROR_LOG = ": type error, expected ";

	static final PropertyModelConverter modelConverter = new PropertyModelConverter();

	/**
	 * Default nesting limit for the overloads that take no limit. The root value counts as depth 1
	 * and each object or array level adds 1; input nested deeper makes JsonToSortedMapInternal
	 * throw JsonDepthException.
	 */
	public static final int MAX_DEPTH = 100;

	/**
	 * Parses text with the shared MAPPER. A parse failure is rethrown as java.lang.Error with the
	 * IOException as its cause, so callers that catch Exception will not intercept it.
	 */
	public static JsonNode ReadTree(String text) {
		try {
			return MAPPER.readTree(text);
		} catch (IOException e) {
			logger.error("Failed to parse json");
			throw new Error("Unexpected error", e);
		}
	}

	/**
	 * Strips every "format" member whose value is text from each object in the tree, descending
	 * through objects and arrays. For example, {"type":"string","format":"date"} becomes
	 * {"type":"string"}, while a "format" whose value is an object is kept and searched.
	 */
	public static void removeFormatFields(JsonNode tree) {
		if (tree instanceof ObjectNode && tree.has("format") && tree.get("format") instanceof TextNode) {
			((ObjectNode) tree).remove("format");
		}
		// The removal happens before this loop, so the removed text node is never visited; scalar
		// nodes end the recursion.
		if (tree instanceof ObjectNode || tree instanceof ArrayNode) {
			for (JsonNode child : tree) {
				removeFormatFields(child);
			}
		}
	}

	/**
	 * Flatten a JSON object to a {@link SortedMap}.
	 * <p>
	 * Note that the resulting {@link Mono} may error if json does not match schema
	 */
	public static Function<JsonNode, Mono<SortedMap<String, Object>>> JsonToSortedMapF(String prefix,
			final OpenAPI swagger, final PathItem path, Schema schema, int maxDepth) {
		// Delegates with storeUnflattenedRequest set to false, so the Mono carries the flattened
		// entries.
		return JsonToSortedMapF(prefix, swagger, path, schema, maxDepth, false);
	}

	/**
	 * Flattens without a schema: there is no type checking, errors are discarded, no defaults are
	 * added, and MAX_DEPTH is the limit. Numbers are stored as Long when integral and as Double
	 * otherwise.
	 */
	public static void JsontoSortedMap(String prefix, JsonNode obj, SortedMap<String, Object> output) {
		JsonToSortedMap(prefix, obj, null, null, null, output, null, MAX_DEPTH);
	}

	public static Function<JsonNode, Mono<SortedMap<String, Object>>> JsonToSortedMapF(String prefix,
			final OpenAPI swagger, final PathItem path, Schema schema, int maxDepth,
			boolean storeUnflattenedRequest) {
		// Each call of the returned function builds a new map and error list, so the function
		// keeps no state between inputs.
		return nodes -> {
			SortedMap<String, Object> result = new TreeMap<>();
			List<String> errors = new LinkedList<>();
			// A depth overrun throws JsonDepthException out of this call instead of producing an
			// errored Mono.
			JsonToSortedMap(prefix, nodes, swagger, path, schema, result, errors, maxDepth);
			if (errors.isEmpty()) {
				// Validation still runs first. On success, the flattened entries are replaced by a
				// single entry that maps prefix to the original JsonNode; for example, prefix
				// "body" gives {body=<tree>}.
				if (storeUnflattenedRequest) {
					result.clear();
					result.put(prefix, nodes);
				}
				return Mono.just(result);
			} else {
				// All messages are joined with commas, e.g. "schema invalid: a: required property
				// id missing., b: type error, expected integer but was string".
				return Mono.error(new Exception("schema invalid: " + String.join(", ", errors)));
			}
		};
	}

	/**
	 * Same as the three-argument form, but the caller chooses the depth limit.
	 */
	public static void JsontoSortedMap(String prefix, JsonNode obj, SortedMap<String, Object> output, int maxDepth) {
		JsonToSortedMap(prefix, obj, null, null, null, output, null, maxDepth);
	}

	/**
	 * Schema-checked flattening with MAX_DEPTH as the limit.
	 */
	public static void JsonToSortedMap(String prefix, JsonNode obj, final OpenAPI swagger, final PathItem path,
			Schema schema, SortedMap<String, Object> output, List<String> errors) {
		JsonToSortedMap(prefix, obj, swagger, path, schema, output, errors, MAX_DEPTH);
	}

	/**
	 * Flattens obj under prefix into output, appends messages to errors, and then adds schema
	 * defaults for absent leaves. New entries overwrite existing keys in output, but defaults
	 * never overwrite a key that is already there.
	 */
	public static void JsonToSortedMap(String prefix, JsonNode obj, final OpenAPI swagger, final PathItem path,
			Schema schema, SortedMap<String, Object> output, List<String> errors, int maxDepth) {
		// Temporary map so output stays untouched if the depth limit is exceeded
		SortedMap<String, Object> tempOutput = new TreeMap<>();
		List<String> errorList;
		// With a null list, values that fail the schema are still left out of the output; they
		// just go unreported.
		if (errors == null) {
			errorList = new LinkedList<String>() {
				private static final long serialVersionUID = -6623157414867147064L;

				@Override
				public boolean add(String s) {
					return true;
				}
			}; // No error list given, sending a dummy list that discards errors
		} else
			errorList = errors;

		// The recursion starts at depth 1 for the root value.
		JsonToSortedMapInternal(prefix, obj, swagger, path, schema, tempOutput, errorList, maxDepth, 1);
		output.putAll(tempOutput);

		// Check/populate default values from schema definition
		if (schema != null) {
			// Check properties definitions for defaults and populate
			populateDefaultsIntoSortedMap(swagger, schema, prefix, output);
		}
	}

	/**
	 * Recursive worker. It derives the expected type, properties, required names and array item
	 * schema from schema, then dispatches on the JSON node kind. Each branch records a leaf under
	 * prefix, recurses with a longer prefix, or adds an error and skips the whole value. Keys join
	 * object fields with '.' and wrap array indexes in '#', so {"a":{"b":[1,2]}} under prefix ""
	 * yields a.b#0#=1 and a.b#1#=2.
	 */
	private static void JsonToSortedMapInternal(String prefix, JsonNode obj, final OpenAPI swagger,
			final PathItem path, Schema schema, SortedMap<String, Object> output, List<String> errors,
			int maxDepth, int currentDepth) {
		Optional<String> expectedType = Optional.empty();
		Map<String, Schema> expectedProperties = null;
		Set<String> requiredProperties = null;
		Optional<Schema> expectedArrayType = Optional.empty();

		// The check runs before anything is written for this level, so only the caller's temporary
		// map holds the entries already produced.
		if (currentDepth > maxDepth) {
			throw new JsonDepthException("JSON exceeds maximum configured depth of " + maxDepth);
		}

		if (schema != null) {
			// Get actual schema definitions if needed
			if (schema.get$ref() != null) {
				// References are followed until a schema without one is reached. An unresolvable
				// reference yields null, which turns off checking for this value.
				schema = GetSchemaForRef(swagger, schema);
			}
		}

		// skip drilling down into composed schemas: we can't tell which of the
		// subschemas "obj" maps to
		if (schema != null && !(schema instanceof ComposedSchema)) {
			// A schema without a type is treated as an object. A null expectedProperties (no
			// declared properties, or a MapSchema) later means every field is accepted and
			// recursed without a schema.
			expectedType = Optional.of(schema.getType() == null ? "object" : schema.getType());
			expectedProperties = schema.getProperties();

			// Names are removed as their fields are seen; any names left after the field loop are
			// reported as missing.
			requiredProperties = new TreeSet<>();
			if (null != schema.getRequired()) {
				requiredProperties.addAll(schema.getRequired());
			}

			if (expectedType.get().equalsIgnoreCase("object") && schema instanceof MapSchema) {
				expectedProperties = null;
			} else if (expectedType.get().equalsIgnoreCase("array")) {
				ArraySchema arrayProp = (ArraySchema) schema;
				// This items schema applies to every element; elements of an array without a
				// schema are flattened unchecked.
				expectedArrayType = Optional.of(arrayProp.getItems());
			}
		}

		if (obj.isArray()) {
			if (expectedType.isPresent() && !expectedType.get().equalsIgnoreCase("array")) {
				errors.add(prefix + TYPE_ERROR_LOG + expectedType.get() + " but was array");
			} else {
				Iterator<JsonNode> el = obj.elements();
				int arrayIndex = 0;

				// empty array
				if (!el.hasNext()) {
					// An empty array is kept as a marker key with a null value, e.g. "tags#~#", so
					// the rebuild can recreate it as an empty array.
					output.put((prefix.isEmpty() ? "#~#" : prefix + "#~#"), null);
				} else {
					while (el.hasNext()) {
						JsonNode node = el.next();
						// Element keys wrap the index in '#', e.g. "tags#0#" and "tags#1#"; at the
						// root they become "#0#".
						JsonToSortedMapInternal(prefix.isEmpty() ? "#" + arrayIndex + "#"
								: prefix + "#" + arrayIndex + "#", node, swagger, path,
								expectedArrayType.orElse(null), output, errors, maxDepth, currentDepth + 1);
						arrayIndex++;
					}
				}
			}
		} else if (obj.isBoolean()) {
			// A mismatch is not reported when the schema has a 'not' clause; the value is then
			// stored unchecked. The number and string branches follow the same rule.
			if (expectedType.isPresent() && !expectedType.get().equalsIgnoreCase("boolean") && schema != null
					&& schema.getNot() == null) {
				errors.add(prefix + TYPE_ERROR_LOG + expectedType.get() + " but was boolean");
			} else {
				output.put(prefix, obj.asBoolean());
			}

		} else if (obj.isNull()) {
			// JSON null is stored for any schema without a type check; the rebuild drops null
			// leaves.
			output.put(prefix, null); // leaf nodes==null
		} else if (obj.isNumber()) {
			// An integral value passes a 'number' schema, but a fractional value fails an
			// 'integer' schema.
			if (expectedType.isPresent() && !expectedType.get().equalsIgnoreCase("number")
					&& !expectedType.get().equalsIgnoreCase("integer") && schema != null && schema.getNot() == null) {
				errors.add(prefix + TYPE_ERROR_LOG + expectedType.get() + " but was number");
			} else if (expectedType.isPresent() && !obj.isIntegralNumber()
					&& expectedType.get().equalsIgnoreCase("integer") && schema != null && schema.getNot() == null) {
				errors.add(prefix + TYPE_ERROR_LOG + "integer, but got float or double");
			} else {
				// The stored Java type follows the schema, not the literal: 3 under 'number'
				// becomes Double 3.0 and under 'integer' becomes Long 3. Without a schema, 3 gives
				// Long 3 and 2.5 gives Double 2.5.
				if (expectedType.isPresent() && expectedType.get().equalsIgnoreCase("integer")) {
					// Always store integers as long regardless of how they were encoded
					output.put(prefix, obj.asLong());
				} else if (expectedType.isPresent() && expectedType.get().equalsIgnoreCase("number")) {
					// Always store floating point numbers as double regardless of how they were
					// encoded
					output.put(prefix, obj.asDouble());
				} else {
					if (obj.isIntegralNumber()) {
						output.put(prefix, obj.asLong());
					} else {
						output.put(prefix, obj.asDouble());
					}
				}
			}
		} else if (obj.isObject()) {
			// Unlike the scalar branches, a 'not' clause does not suppress this error.
			if (expectedType.isPresent() && !expectedType.get().equals("object")) {
				errors.add(prefix + TYPE_ERROR_LOG + expectedType.get() + " but was object.");
			} else {
				Iterator<Map.Entry<String, JsonNode>> it = obj.fields();
				while (it.hasNext()) {
					Map.Entry<String, JsonNode> n = it.next();

					// When properties are declared, fields absent from them are skipped silently,
					// with no output and no error. When none are declared, every field recurses
					// without a schema.
					Optional<Schema> expectedProperty = null != expectedProperties
							? Optional.ofNullable(expectedProperties.get(n.getKey()))
							: Optional.empty();
					if (!expectedProperty.isPresent() && null != expectedProperties) {
						continue;
					}

					if (null != requiredProperties) {
						requiredProperties.remove(n.getKey());
					}

					// Field keys are joined with '.', so prefix "a" and field "b" give "a.b"; at
					// the root the key is the field name alone.
					JsonToSortedMapInternal(prefix.isEmpty() ? n.getKey() : prefix + "." + n.getKey(), n.getValue(),
							swagger, path, expectedProperty.orElse(null), output, errors, maxDepth, currentDepth + 1);
				}
				// One message is added per missing name, even when other fields have already
				// failed.
				if (null != requiredProperties && !requiredProperties.isEmpty()) {
					for (String reqProp : requiredProperties) {
						errors.add(prefix + ": required property " + reqProp + " missing.");
					}
				}
			}
		} else if (obj.isTextual()) {

			if (expectedType.isPresent() && !expectedType.get().equalsIgnoreCase("string") && schema != null
					&& schema.getNot() == null) {
				errors.add(prefix + TYPE_ERROR_LOG + expectedType.get() + " but was string");
			} else {
				List<String> allowedValues = null;
				if (schema != null) {
					// Enum values are compared as strings via toString, so an enum of ["A","B"]
					// accepts the exact texts "A" and "B" and nothing else.
					allowedValues = schema.getEnum() != null
							? (List) schema.getEnum().stream().map(e -> e.toString()).collect(Collectors.toList())
							: null;
				}

				if (null != allowedValues) {
					boolean contains = allowedValues.contains(obj.asText());
					if (!contains) {
						errors.add(prefix + ": type error, enumerated value " + obj.asText() + " not allowed");
					} else {
						output.put(prefix, obj.asText());
					}
				} else {
					output.put(prefix, obj.asText());
				}

			}
		}
	}

	/**
	 * Re-inflate a JSON object from a SortedMap of &lt;String,Object&gt;.
	 *
	 * Note that the schema is used to create the root node as an array node when
	 * the map holds no entries for the prefix.
	 */
	public static JsonNode SortedMapToJson(String prefix, SortedMap<String, Object> input, OpenAPI swagger,
			Schema schema, List<String> errors) {
		JsonNode rootNode = null;
		// The range from prefix to prefix followed by the highest char covers the keys that begin
		// with prefix, in sorted order; prefix "body" selects "body", "body.a" and "body#0#" but
		// not "bod".
		for (Map.Entry<String, Object> e : input.subMap(prefix, prefix + Character.MAX_VALUE).entrySet()) {
			// Each entry is folded into the tree built so far. Whatever buildJsonTreeRoot returns,
			// including null after a root schema mismatch, becomes the root for the next entry.
			// The schema reference is resolved again for every entry.
			rootNode = buildJsonTreeRoot(swagger, GetSchemaForRef(swagger, schema), rootNode, prefix, e.getKey(),
					e.getValue());
		}
		if (rootNode == null) {
			// Root not initialized, try to infer type from schema
			if (schema != null && "array".equals(schema.getType())) {
				rootNode = MAPPER.createArrayNode();
			} else {
				rootNode = MAPPER.createObjectNode();
			}
		}
		if (schema != null) {
			// Check for any defaults that should be set that were not
			rootNode = populateDefaultsIntoJsonNode(swagger, schema, rootNode);
		}
		return rootNode;
	}

	/**
	 * Reports whether a node of kind nodeType ("object" or "array") fits property, comparing type
	 * names case-insensitively. A null schema never fits. For allOf, only the declared types of
	 * the first two subschemas are tried; for anyOf or oneOf, any subschema with that type fits. A
	 * composed schema with none of the three, or a plain schema without a type, does not fit.
	 * fullKey and key are used only in log messages.
	 */
	private static boolean nodeCompliesWithSchema(String nodeType, Schema property, String fullKey, String key) {
		if (property == null) {
			return false;
		}

		if (property instanceof ComposedSchema) {
			ComposedSchema cs = (ComposedSchema) property;

			if (cs.getAllOf() != null && !cs.getAllOf().isEmpty()) {
				// do not handle nested subschemas
				if (cs.getAllOf().get(0).getType() != null
						&& nodeType.equalsIgnoreCase(cs.getAllOf().get(0).getType())) {
					return true;
				} else if (cs.getAllOf().size() > 1 && cs.getAllOf().get(1).getType() != null
						&& nodeType.equalsIgnoreCase(cs.getAllOf().get(1).getType())) {
					return true;
				} else {
					logger.warn("Encountered nested composed schemas which is currently not supported.");
				}
				return false;

			} else if (cs.getAnyOf() != null && !cs.getAnyOf().isEmpty()) {
				for (Schema any : cs.getAnyOf()) {
					if (any.getType() != null && nodeType.equalsIgnoreCase(any.getType())) {
						return true;
					} else if (any.getType() == null) {
						logger.warn("Encountered nested composed schemas which is currently not supported.");
					}
				}
				return false;

			} else if (cs.getOneOf() != null && !cs.getOneOf().isEmpty()) {
				for (Schema any : cs.getOneOf()) {
					if (any.getType() != null && nodeType.equalsIgnoreCase(any.getType())) {
						return true;
					} else if (any.getType() == null) {
						logger.warn("Encountered nested composed schemas which is currently not supported.");
					}
				}
				return false;
			}

		} else {
			if (nodeType.equalsIgnoreCase(property.getType())) {
				return true;
			} else {
				logger.debug(
						"Schema error for key {}: the schema requires an element of type {} for element {} but this key specifies type {}",
						fullKey, property.getType(), key, nodeType);
			}
		}
		return false;
	}

	/**
	 * Adds one flat entry to the tree and returns the root. The part of key after prefix decides
	 * the root kind: a leading '.' means object and a leading '#' means array; any other
	 * remainder, including an empty one, is only logged. The root is created on first use, and the
	 * root schema must then accept that kind, or null is returned. A root that already has the
	 * other kind leaves the entry out.
	 */
	private static JsonNode buildJsonTreeRoot(OpenAPI swagger, Schema schema, JsonNode rootNode, String prefix,
			String key, Object value) {
		String strippedOfPrefix = StringUtils.substringAfter(key, prefix);
		boolean enforceSchema = schema != null;
		if (strippedOfPrefix.startsWith(".")) {
			// Assume object
			if (rootNode == null) {
				rootNode = MAPPER.createObjectNode();
			}
			if (enforceSchema && !nodeCompliesWithSchema("object", schema, key, "<root>")) {
				logger.debug("Unable to populate root node as object because of schema compliance problem.");
				return null;
			}

			if (!(rootNode instanceof ObjectNode)) {
				logger.debug(
						"Cannot add key {} to JSON structure, root was previously established as something other than an Object node",
						key);
			} else if (enforceSchema && schema instanceof MapSchema
					&& schema.getAdditionalProperties() instanceof ObjectSchema) {

				// For a map schema whose values are objects, a one-property ObjectSchema is made
				// on the fly. It names the next key segment and gives it the value schema, so the
				// generic child builder can look it up; remainder ".en.label" gives property "en".
				Map<String, Schema> newSchema = new HashMap<>();
				newSchema.put(StringUtils.substringBefore(StringUtils.substringAfter(strippedOfPrefix, '.'), '.'),
						(Schema) schema.getAdditionalProperties());

				ObjectSchema obj = new ObjectSchema();
				obj.setProperties(newSchema);

				buildJsonTreeObjectChild(swagger, obj, enforceSchema, (ObjectNode) rootNode, key,
						StringUtils.substringAfter(strippedOfPrefix, '.'), value);

			} else if (enforceSchema && schema instanceof MapSchema
					&& schema.getAdditionalProperties() instanceof ArraySchema) {
				// Same approach for array values, except that the name stops at '#': remainder
				// ".tags#0#" gives property "tags".
				Map<String, Schema> newSchema = new HashMap<>();
				newSchema.put(StringUtils.substringBefore(StringUtils.substringAfter(strippedOfPrefix, '.'), '#'),
						(Schema) schema.getAdditionalProperties());

				ObjectSchema obj = new ObjectSchema();
				obj.setProperties(newSchema);

				buildJsonTreeObjectChild(swagger, obj, enforceSchema, (ObjectNode) rootNode, key,
						StringUtils.substringAfter(strippedOfPrefix, '.'), value);

			} else if (enforceSchema && schema instanceof MapSchema
					&& !(schema.getAdditionalProperties() instanceof ObjectSchema)
					&& !(schema.getAdditionalProperties() instanceof ArraySchema)) {

				// Map values with a scalar schema are written as leaves named by the rest of the
				// key. additionalProperties true writes them unchecked, and false writes nothing.
				if (schema.getAdditionalProperties() instanceof Boolean
						&& ((Boolean) schema.getAdditionalProperties()).booleanValue()) {
					buildJsonTreeObjectLeaf(new ObjectSchema(), false, (ObjectNode) rootNode, key,
							StringUtils.substringAfter(strippedOfPrefix, '.'), value);
				} else if (!(schema.getAdditionalProperties() instanceof Boolean)) {
					buildJsonTreeObjectLeaf(((Schema) schema.getAdditionalProperties()), enforceSchema,
							(ObjectNode) rootNode, key, StringUtils.substringAfter(strippedOfPrefix, '.'),
							value);
				}

			} else {
				// For a plain object schema, or no schema at all, the builder descends by the
				// first segment of the remainder.
				buildJsonTreeObjectChild(swagger, schema, enforceSchema, (ObjectNode) rootNode, key,
						StringUtils.substringAfter(strippedOfPrefix, '.'), value);
			}

		} else if (strippedOfPrefix.startsWith("#")) {
			if (rootNode == null) {
				rootNode = MAPPER.createArrayNode();
			}
			if (enforceSchema && !nodeCompliesWithSchema("array", schema, key, "<root>")) {
				logger.debug("Unable to populate root node as array because of schema compliance problem.");
				return null;
			}
			if (!(rootNode instanceof ArrayNode)) {
				logger.debug(
						"Cannot add key {} to JSON structure, root was previously established as something other than an Array node",
						key);
			} else {
				// The remainder after the first '#' begins with the index; "#0#.id" passes
				// "0#.id".
				buildJsonTreeArrayElement(swagger, schema, enforceSchema, (ArrayNode) rootNode, key,
						StringUtils.substringAfter(strippedOfPrefix, '#'), value);
			}

		} else {
			// Cannot determine object or array, root must be object or array
			logger.debug("Cannot add key {} to JSON structure, root element must be an array or object", key);
		}
		return rootNode;
	}

	/**
	 * Places value at the path key below parent. If the first segment is followed by '.', the
	 * child is an object; if by '#', an array; otherwise it is a leaf written here. Missing
	 * containers are created, and an existing child of the wrong kind stops the entry. At each
	 * step the child's schema is resolved from the parent's declared properties.
	 */
	private static void buildJsonTreeObjectChild(OpenAPI swagger, Schema schema, boolean enforceSchema,
			ObjectNode parent, String fullKey, String key, Object value) {
		Matcher m = elementNamePattern.matcher(key);
		if (m.find()) {
			String childName = m.group(1);
			String childType = m.group(2);
			Schema childSchema = null;
			if (schema != null) {
				// A schema with no declared properties switches off checking for this whole
				// subtree, because enforceSchema is passed down from here.
				if (schema.getProperties() != null && schema.getProperties().size() > 0) {
					childSchema = GetSchemaForRef(swagger, (Schema) schema.getProperties().get(childName));
				} else {
					enforceSchema = false;
				}
			}

			if (".".equals(childType)) {
				// childSchema is null when the name is not a declared property, and a null schema
				// never fits, so undeclared fields are dropped under enforcement.
				if (enforceSchema && !nodeCompliesWithSchema("object", childSchema, fullKey, key)) {
					return;
				}

				if (!parent.has(childName)) {
					parent.set(childName, MAPPER.createObjectNode());
				} else if (!(parent.get(childName) instanceof ObjectNode)) {
					logger.debug(
							"Cannot add node with key {}, node already exists but is not of Object type",
							fullKey);
					return;
				}

				// Map-valued children get the same one-property schema as in buildJsonTreeRoot,
				// naming the segment after the map key.
				if (childSchema instanceof MapSchema
						&& childSchema.getAdditionalProperties() instanceof ObjectSchema) {

					Map<String, Schema> newSchema = new HashMap<>();
					newSchema.put(StringUtils.substringBefore(StringUtils.substringAfter(key, '.'), '.'),
							((Schema) childSchema.getAdditionalProperties()));

					ObjectSchema obj = new ObjectSchema();
					obj.setProperties(newSchema);

					buildJsonTreeObjectChild(swagger, obj, enforceSchema,
							(ObjectNode) parent.get(childName), fullKey,
							StringUtils.substringAfter(key, '.'), value);

				} else if (childSchema instanceof MapSchema
						&& childSchema.getAdditionalProperties() instanceof ArraySchema) {
					Map<String, Schema> newSchema = new HashMap<>();
					newSchema.put(StringUtils.substringBefore(StringUtils.substringAfter(key, '.'), '#'),
							((Schema) childSchema.getAdditionalProperties()));

					ObjectSchema obj = new ObjectSchema();
					obj.setProperties(newSchema);

					buildJsonTreeObjectChild(swagger, obj, enforceSchema,
							(ObjectNode) parent.get(childName), fullKey,
							StringUtils.substringAfter(key, '.'), value);

				} else if (childSchema instanceof MapSchema
						&& !(childSchema.getAdditionalProperties() instanceof ObjectProperty)
						&& !(childSchema.getAdditionalProperties() instanceof ArrayProperty)) {

					if (childSchema.getAdditionalProperties() instanceof Boolean
							&& ((Boolean) childSchema.getAdditionalProperties()).booleanValue()) {
						buildJsonTreeObjectLeaf(new ObjectSchema(), false,
								(ObjectNode) parent.get(childName), fullKey,
								StringUtils.substringAfter(key, '.'), value);
					} else if (!(childSchema.getAdditionalProperties() instanceof Boolean)) {
						buildJsonTreeObjectLeaf(((Schema) childSchema.getAdditionalProperties()), enforceSchema,
								(ObjectNode) parent.get(childName), fullKey,
								StringUtils.substringAfter(key, '.'), value);
					}

				} else {
					buildJsonTreeObjectChild(swagger, childSchema, enforceSchema, (ObjectNode) parent.get(childName),
							fullKey, StringUtils.substringAfter(key, '.'), value);
				}

			} else if ("#".equals(childType)) {
				if (enforceSchema && !nodeCompliesWithSchema("array", childSchema, fullKey, key)) {
					return;
				}

				if (!parent.has(childName)) {
					parent.set(childName, MAPPER.createArrayNode());
				} else if (!(parent.get(childName) instanceof ArrayNode)) {
					logger.debug(
							"Cannot add node with key {}, node already exists but is not of Array type",
							fullKey);
					return;
				}
				// For "tags#0#", the array element builder receives "0#".
				buildJsonTreeArrayElement(swagger, childSchema, enforceSchema, (ArrayNode) parent.get(childName), fullKey,
						StringUtils.substringAfter(key, '#'), value);

			} else { // Leaf value

				// Null values, such as those stored for JSON null, are left out of the rebuilt
				// object.
				if (value == null) {
					logger.debug("Not adding null leaf value to JSON structure at key {}", fullKey);
				} else {
					buildJsonTreeObjectLeaf(childSchema, enforceSchema, parent, fullKey, childName, value);
				}
			}

		} else {
			logger.debug(
					"Could not append child object to JSON structure, cannot determine attribute name from key string {}",
					fullKey);
		}
	}

	/**
	 * Writes one scalar under key, replacing any existing member; nothing is written when
	 * createValueNode returns null.
	 */
	private static void buildJsonTreeObjectLeaf(Schema schema, boolean enforceSchema, ObjectNode parent,
			String fullKey, String key, Object value) {
		JsonNode valueNode = createValueNode(schema, enforceSchema, fullKey, value);
		if (valueNode != null) {
			parent.set(key, valueNode);
		}
	}

	private static void buildJsonTreeArrayElement(OpenAPI swagger, Schema schema, boolean enforceSchema, ArrayNode parent,
			String fullKey, String key, Object value) {
		// The key begins with the index: "3#" gives index "3" and rest "", "3#.id" gives rest
		// ".id", and "3##0#" gives rest "#0#" for a nested array.
		String indexString = StringUtils.substringBefore(key, '#');
		String restOfKey = StringUtils.substringAfter(key, '#');
		// Only plain digits pass. The empty-array marker "~#" stops here and its array stays
		// empty, so "tags#~#" yields "tags": []. Negative indexes also stop here.
		if (!NumberUtils.isDigits(indexString)) {
			logger.debug(
					"Could not append array element to JSON structure, index could not be parsed as a number for key {}",
					fullKey);
			return;
		}
		int index = Integer.parseInt(indexString);
		Schema itemSchema = null;
		if (schema != null) {
			// The schema is taken as an ArraySchema and its items schema is resolved; every
			// element below uses that item schema.
			itemSchema = GetSchemaForRef(swagger, ((ArraySchema) schema).getItems());
		}

		if (restOfKey.startsWith(".")) {
			if (enforceSchema && !nodeCompliesWithSchema("object", itemSchema, fullKey, key)) {
				return;
			}

			// Keys arrive in string order, so "#10#" comes before "#2#". Missing slots up to the
			// index are filled with empty nodes of the same kind, and a later, lower index finds
			// its container already in place and reuses it.
			if (!parent.has(index)) {
				initializeArrayUpToIndex(parent, index, MAPPER.createObjectNode());
			} else if (!(parent.get(index) instanceof ObjectNode)) {
				logger.debug(
						"Cannot add node with key {}, node already exists but is not of Object type",
						fullKey);
				return;
			}

			// Map items are handled as in buildJsonTreeRoot: scalar values become leaves, and
			// object or array values get a one-property schema naming the next segment.
			if (itemSchema instanceof MapSchema
					&& !(itemSchema.getAdditionalProperties() instanceof ObjectSchema)
					&& !(itemSchema.getAdditionalProperties() instanceof ArraySchema)) {
				if (itemSchema.getAdditionalProperties() instanceof Boolean
						&& ((Boolean) itemSchema.getAdditionalProperties()).booleanValue()) {
					buildJsonTreeObjectLeaf(new ObjectSchema(), false, (ObjectNode) parent.get(index), fullKey,
							StringUtils.substringAfter(restOfKey, '.'), value);
				} else if (!(itemSchema.getAdditionalProperties() instanceof Boolean)) {
					buildJsonTreeObjectLeaf(((Schema) itemSchema.getAdditionalProperties()), enforceSchema,
							(ObjectNode) parent.get(index), fullKey, StringUtils.substringAfter(restOfKey, '.'),
							value);
				}
			} else if (itemSchema instanceof MapSchema
					&& itemSchema.getAdditionalProperties() instanceof ArraySchema) {
				Map<String, Schema> newSchema = new HashMap<>();
				newSchema.put(StringUtils.substringBefore(StringUtils.substringAfter(restOfKey, '.'), '#'),
						((Schema) itemSchema.getAdditionalProperties()));

				ObjectSchema obj = new ObjectSchema();
				obj.setProperties(newSchema);

				buildJsonTreeObjectChild(swagger, obj, enforceSchema,
						(ObjectNode) parent.get(index), fullKey, StringUtils.substringAfter(restOfKey, '.'),
						value);
			} else if (itemSchema instanceof MapSchema
					&& itemSchema.getAdditionalProperties() instanceof ObjectSchema) {

				Map<String, Schema> newSchema = new HashMap<>();
				newSchema.put(StringUtils.substringBefore(StringUtils.substringAfter(restOfKey, '.'), '.'),
						((Schema) itemSchema.getAdditionalProperties()));

				ObjectSchema obj = new ObjectSchema();
				obj.setProperties(newSchema);

				buildJsonTreeObjectChild(swagger, obj, enforceSchema,
						(ObjectNode) parent.get(index), fullKey, StringUtils.substringAfter(restOfKey, '.'),
						value);
			} else {
				buildJsonTreeObjectChild(swagger, itemSchema, enforceSchema, (ObjectNode) parent.get(index),
						fullKey, StringUtils.substringAfter(restOfKey, '.'), value);
			}

		} else if (restOfKey.startsWith("#")) {
			if (enforceSchema && !nodeCompliesWithSchema("array", itemSchema, fullKey, key)) {
				return;
			}

			if (!parent.has(index)) {
				initializeArrayUpToIndex(parent, index, MAPPER.createArrayNode());
			} else if (!(parent.get(index) instanceof ArrayNode)) {
				logger.debug(
						"Cannot add node with key {}, node already exists but is not of Array type",
						fullKey);
				return;
			}
			buildJsonTreeArrayElement(swagger, itemSchema, enforceSchema, (ArrayNode) parent.get(index), fullKey,
					StringUtils.substringAfter(restOfKey, '#'), value);

		} else { // Leaf value

			if (value == null) {
				logger.debug("Not adding null leaf value to JSON array at index {}", fullKey);
			} else {
				buildJsonTreeArrayLeaf(itemSchema, enforceSchema, parent, fullKey, index, value);
			}
		}
	}

	/**
	 * Appends fresh nodes of the prototype's kind (array, object, or null for anything else) until
	 * index is a valid position; the prototype itself is never inserted. Nothing is added when the
	 * array already reaches index.
	 */
	private static void initializeArrayUpToIndex(ArrayNode node, int index, JsonNode prototypeNode) {
		// fill the array up to index with new nodes of the same kind as the prototype

		if (prototypeNode instanceof ArrayNode) {
			for (int createIndex = node.size(); createIndex <= index; createIndex++) {
				node.add(MAPPER.createArrayNode());
			}

		} else if (prototypeNode instanceof ObjectNode) {
			for (int createIndex = node.size(); createIndex <= index; createIndex++) {
				node.add(MAPPER.createObjectNode());
			}

		} else {
			for (int createIndex = node.size(); createIndex <= index; createIndex++) {
				node.add(NullNode.instance);
			}
		}
	}

	private static void buildJsonTreeArrayLeaf(Schema schema, boolean enforceSchema, ArrayNode parent, String fullKey,
			int index, Object value) {
		JsonNode valueNode = createValueNode(schema, enforceSchema, fullKey, value);
		if (valueNode != null) {
			// Pad the array with null nodes up to index
			initializeArrayUpToIndex(parent, index, NullNode.instance);
			parent.set(index, valueNode);
		}
	}

	/**
	 * Turns a stored Java value into a JSON scalar, or returns null to leave the entry out. With
	 * enforcement, the schema type decides the node kind from the value's text; without it, the
	 * value's Java class decides.
	 */
	private static JsonNode createValueNode(Schema schema, boolean enforceSchema, String fullKey, Object value) {
		if (value == null) {
			return null;
		}
		// Under enforcement, a leaf needs a typed schema; an undeclared or untyped leaf is
		// dropped.
		if (enforceSchema && (schema == null || schema.getType() == null)) {
			logger.debug("Ignoring leaf value at key {} as it is missing from the schema", fullKey);
			return null;
		}
		if (enforceSchema) { // Determine value type from schema
			switch (schema.getType()) {
			case "string":
				return new TextNode(String.valueOf(value));
			case "boolean":

				// Any text other than "true", in any letter case, gives false; "yes" becomes
				// false.
				if (Boolean.parseBoolean(value.toString()))
					return BooleanNode.TRUE;

				return BooleanNode.FALSE;
			case "number":
				try {
					// Digit-only text becomes a long and anything else a BigDecimal: "42" gives
					// 42, while "-42" and "3.0" go through BigDecimal. Non-numeric text, or digits
					// beyond the long range, lead to null.
					if (!NumberUtils.isDigits(value.toString())) {
						return new DecimalNode(new BigDecimal(value.toString()));
					} else {
						return new LongNode(Long.parseLong(value.toString()));
					}
				} catch (Exception e) {
					logger.info(
							"Could not add value for key {} because it could not be parsed as a number",
							fullKey);
					return null;
				}
			case "integer":
				try {
					// Fractional text is parsed as a double and truncated toward zero, so "3.7"
					// gives 3 and "-3.7" gives -3.
					if (!NumberUtils.isDigits(value.toString())) {
						Double d = Double.parseDouble(value.toString());
						return new LongNode(d.longValue());
					} else {
						return new LongNode(Long.parseLong(value.toString()));
					}
				} catch (Exception e) {
					logger.info(
							"Could not add value for key {} because it could not be parsed as an integer or long",
							fullKey);
					return null;
				}
			// Object and array schema types also end here, so a leaf under such a schema is
			// dropped.
			default:
				logger.debug("Not adding value for key {} because schema specifies unsupported type [{}]", fullKey,
						schema.getType());
				return null;
			}

		}
		// Otherwise do our best guess based on Java value
		if (value instanceof String) {
			return new TextNode((String) value);
		}

		if (value instanceof Boolean) {

			if (((Boolean) value).booleanValue())
				return BooleanNode.TRUE;

			return BooleanNode.FALSE;
		}

		// Whole doubles become longs: 2.0 gives 2, while 2.5 stays a double node. Unchecked round
		// trips can therefore change how numbers are written.
		if (value instanceof Double) {
			Double d = (Double) value;
			if (d % 1 == 0) { // Integer or long
				return new LongNode(d.longValue());
			} else {
				return new DoubleNode(d);
			}
		} else if (value instanceof BigDecimal) {
			BigDecimal d = (BigDecimal) value;
			// A scale of zero or less after stripping zeros means there is no fraction, so 4.00
			// becomes 4.
			if (d.stripTrailingZeros().scale() <= 0) { // Integer or long
				return new LongNode(d.longValue());
			} else {
				return new DecimalNode(d);
			}
		} else if (value instanceof Long) {
			return new LongNode((Long) value);
		} else if (value instanceof Integer) {
			return new IntNode((Integer) value);
		}
		logger.debug("Could not add leaf node at key {} to JSON structure, value is of unsupported type {}",
				fullKey, value.getClass());
		return null;
	}

	/**
	 * Finds the first parameter located in "body". When its schema is a reference, it looks up the
	 * target in the component schemas by the name after "#/components/schemas/". A null operation,
	 * no body parameter, a body schema without a reference, or an unknown name each give an empty
	 * Optional.
	 */
	public static Optional<Schema> GetSchemaForBodyOfRequest(final OpenAPI swagger, Operation op) {
		BodyParameter bodyParameter = null;
		if (null == op) {
			return Optional.empty();
		}
		List<Parameter> parms = op.getParameters();
		if (parms != null) {
			for (Parameter p : parms) {
				if (p.getIn().equals("body")) {
					bodyParameter = BodyParameter.class.cast(p);
					break;
				}
			}
		}
		if (null != bodyParameter && null != bodyParameter.getSchema()) {
			String ref = bodyParameter.getSchema().getReference();
			if (null != ref) {
				return Optional.ofNullable(swagger.getComponents().getSchemas()
						.get(StringUtils.substringAfter(ref, "#/components/schemas/")));
			}
		} else {
			return Optional.empty();
		}
		return Optional.empty();
	}

	/**
	 * Collects the parameters located in "header" or "cookie" in their declared order. An empty
	 * Optional means there are none, so a present list is never empty.
	 */
	public static Optional<List<Parameter>> GetSchemaForHeadersOfRequest(final OpenAPI swagger,
			Operation op) {
		List<Parameter> headerParameters = new ArrayList<>();

		if (null == op) {
			return Optional.empty();
		}
		List<Parameter> parms = op.getParameters();
		if (parms != null) {
			for (Parameter p : parms) {
				if (p.getIn().equals("header") || p.getIn().equals("cookie")) {
					headerParameters.add(p);
				}
			}
		}
		if (headerParameters.isEmpty()) {
			return Optional.empty();
		} else {
			return Optional.of(headerParameters);
		}

	}

	/**
	 * Follows references until it reaches a schema without one, looking up each name in the
	 * component schemas after the "#/components/schemas/" part. A null schema, or one without a
	 * reference, comes back unchanged; a missing document, components, schema map or name gives
	 * null.
	 */
	public static Schema GetSchemaForRef(final OpenAPI swagger, Schema property) {
		if (property == null || property.get$ref() == null) {
			return property;
		}
		String refStr = StringUtils.substringAfter(property.get$ref(), "#/components/schemas/");

		if (swagger == null || swagger.getComponents() == null || swagger.getComponents().getSchemas() == null
				|| !swagger.getComponents().getSchemas().containsKey(refStr)) {
			return null;

		} else {
			return GetSchemaForRef(swagger, swagger.getComponents().getSchemas().get(refStr));
		}

	}

	public static final String NUMBER = "number";
	public static final String FORMAT = "format";

	/**
	 * Walks the schema alongside the flattened keys. Declared properties extend the key with '.',
	 * and each schema without properties is a leaf whose default is added when its key is absent.
	 * Prefix "body" with property "a" holding "b" with default 5 adds "body.a.b"=5. A key mapped
	 * to null counts as present, and array items are not visited.
	 */
	private static void populateDefaultsIntoSortedMap(OpenAPI swagger, Schema schema, String prefix,
			SortedMap<String, Object> map) {
		if (schema == null) {
			return;
		}
		if (schema.get$ref() != null) {
			Schema refResolved = GetSchemaForRef(swagger, schema);
			if (refResolved != null) {
				populateDefaultsIntoSortedMap(swagger, refResolved, prefix, map);
			}
		} else if (schema.getProperties() != null) {
			BiConsumer<String, Schema> populateProps = (key, property) -> {
				if (prefix.isEmpty()) {
					populateDefaultsIntoSortedMap(swagger, property, key, map);
				} else {
					populateDefaultsIntoSortedMap(swagger, property, prefix + "." + key, map);
				}
			};
			schema.getProperties().forEach(populateProps);
		} else {
			if (!map.containsKey(prefix)) {
				// Add default if value does not exist
				Object defaultValue = getSchemaDefaultValue(schema);
				if (defaultValue != null) {
					map.put(prefix, defaultValue);
				}
			} else {
				// Value already exists
				// TODO: Check type
			}
		}
	}

	private static Object getSchemaDefaultValue(Schema schema) {
		return schema == null ? null : schema.getDefault();
	}

	/**
	 * Builds a tree of the schema's defaults and merges it into node; when there are no defaults,
	 * node is returned unchanged.
	 */
	private static JsonNode populateDefaultsIntoJsonNode(OpenAPI swagger, Schema schema, JsonNode node) {
		JsonNode defaults = generateJsonFromDefaults(swagger, schema);
		if (defaults == null) {
			return node;
		} else {
			return mergeDefaultsIntoJson(node, defaults);
		}
	}

	/**
	 * Adds default members that are missing from existing objects and recurses where both sides
	 * are objects; a missing leaf takes the default value. Existing values of any kind, including
	 * an explicit JSON null, are kept.
	 */
	private static JsonNode mergeDefaultsIntoJson(JsonNode existing, JsonNode defaults) {

		if (existing instanceof ObjectNode && defaults instanceof ObjectNode) {
			// Recurse with matching keys
			Iterator<String> keyIterator = defaults.fieldNames();
			while (keyIterator.hasNext()) {
				String key = keyIterator.next();
				if (!existing.has(key)) {
					((ObjectNode) existing).set(key, defaults.get(key));
				} else {
					((ObjectNode) existing).set(key, mergeDefaultsIntoJson(existing.get(key), defaults.get(key)));
				}
			}
			return existing;
		} else if (existing == null && defaults != null && defaults.isValueNode() && !defaults.isNull()) {
			// Populate with default if leaf value is missing
			return defaults;
		} else {
			// TODO: Check types
			return existing;
		}
	}

	/**
	 * Returns the JSON form of the schema's defaults, or null when there are none. References are
	 * resolved first. An object yields only the members that have defaults, and an object with
	 * none yields null so its parent skips it. Scalar schemas turn their default into a matching
	 * node; other schema kinds, such as arrays, yield null.
	 */
	private static JsonNode generateJsonFromDefaults(OpenAPI swagger, Schema schema) {
		if (schema.get$ref() != null) {
			// Always use model if property refers to model
			Schema refResolved = GetSchemaForRef(swagger, schema);
			if (refResolved != null) {
				return generateJsonFromDefaults(swagger, refResolved);
			}
		} else if (schema instanceof ObjectSchema) {
			ObjectNode node = MAPPER.createObjectNode();
			BiConsumer<String, Schema> populateNode = (key, property) -> {
				JsonNode child = generateJsonFromDefaults(swagger, property);
				if (child != null) {
					node.set(key, child);
				}
			};
			if (schema instanceof ObjectSchema && schema.getProperties() != null) {
				schema.getProperties().forEach(populateNode);
			}
			// TODO: Handle missing defaults but legit value of zero
			if (node.size() == 0) {
				return null;
			} else {
				return node;
			}
		} else if (schema instanceof BinarySchema
				|| schema instanceof BooleanSchema
				|| schema instanceof DateSchema
				|| schema instanceof DateTimeSchema
				|| schema instanceof EmailSchema
				|| schema instanceof FileSchema
				|| schema instanceof IntegerSchema
				|| schema instanceof NumberSchema
				|| schema instanceof PasswordSchema
				|| schema instanceof StringSchema
				|| schema instanceof UUIDSchema) {
			// Lazy approach - avoid handling each type
			Object defaultValue = getSchemaDefaultValue(schema);
			if (defaultValue == null) {
				// No defaults specified
				return null;
			} else if (schema instanceof StringSchema 
					|| schema instanceof UUIDSchema
					|| schema instanceof PasswordSchema 
					|| schema instanceof EmailSchema
					|| schema instanceof FileSchema
					|| schema instanceof DateSchema
					|| schema instanceof DateTimeSchema
					) {
				// A Date default becomes the first ten characters of its UTC instant text, which
				// is the calendar date. An OffsetDateTime keeps its full ISO offset form, and
				// anything else uses toString.
				return new TextNode(defaultValue instanceof Date ? ((Date) defaultValue).toInstant().toString().substring(0, 10)
						: defaultValue instanceof OffsetDateTime ? DateTimeFormatter.ISO_OFFSET_DATE_TIME.format((OffsetDateTime) defaultValue)
						: defaultValue.toString());
			} else if (schema instanceof BooleanSchema) {
				// Boolean and numeric defaults are cast to those types; integer defaults are
				// stored as long and number defaults as double.
				return BooleanNode.valueOf((Boolean) defaultValue);
			} else if (schema instanceof IntegerSchema) {
				return new LongNode(((Number) defaultValue).longValue());
			} else if (schema instanceof NumberSchema) {
				return new DoubleNode(((Number) defaultValue).doubleValue());
			}
		}
		// Also reached for an unresolvable reference and for unsupported schema kinds.
		return null;
	}
}
