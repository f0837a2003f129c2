/*
 * Converts between Jackson JSON trees and flat sorted maps whose keys spell out the path to each
 * value, checking values against Swagger schemas on the way in and using them to type values on
 * the way out; it also locates the body and header schemas of operations. Incoming JSON goes
 * through JsonToSortedMapF or JsonToSortedMap into the recursive JsonToSortedMapInternal, which
 * joins object fields with "." and wraps array indexes as "#n#", collects schema violations into
 * an error list, and then adds schema defaults for keys the input lacked. SortedMapToJson reverses
 * this: each key under a prefix is walked segment by segment through buildJsonTreeRoot,
 * buildJsonTreeObjectChild and buildJsonTreeArrayElement, which create nodes as needed, and
 * createValueNode turns each leaf into a typed node before defaults are merged in. Schema
 * references are resolved against the Swagger definitions through one shared
 * PropertyModelConverter, and all members are static.
 */
package com.norsarel.tx.apitoolkit.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.norsarel.tx.apitoolkit.ApiToolkitConstants;

import io.swagger.models.ArrayModel;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.BinaryProperty;
import io.swagger.models.properties.BooleanProperty;
import io.swagger.models.properties.DateProperty;
import io.swagger.models.properties.DateTimeProperty;
import io.swagger.models.properties.DoubleProperty;
import io.swagger.models.properties.FloatProperty;
import io.swagger.models.properties.IntegerProperty;
import io.swagger.models.properties.LongProperty;
import io.swagger.models.properties.MapProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.PasswordProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.StringProperty;
import io.swagger.models.properties.UUIDProperty;
import io.swagger.models.utils.PropertyModelConverter;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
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

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

public class JsonUtils {

  /**
   * Private constructor: every member is static, so the class is only used through its static
   * methods.
   */
  private JsonUtils(){}


  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * Splits the first segment off a flattened key: group 1 is the name up to the first '#' or '.',
   * group 2 is that separator, or null when the name ends the key. For "b#0#" it yields "b" and
   * "#"; for "city" it yields "city" and null, which marks a leaf.
   */
  private static final Pattern elementNamePattern = Pattern.compile("^([^\\#\\.]+)(\\#|\\.)?");
  /**
   * Shared fragment of the type mismatch messages; each message is built as key, then this text,
   * then the expected type.
   */
  private static final String TYPE_ERROR_LOG = ": type error, expected ";
  public static final String NUMBER="number";
  public static final String FORMAT="format";

  /**
   * One converter shared by GetSchemaForBodyOfRequest, GetSchemaForRef and ResolveProperty to turn
   * a referenced Model definition into a Property, so the validation and building code can treat
   * models and properties alike.
   */
  static final PropertyModelConverter modelConverter = new PropertyModelConverter();
  /**
   * Default nesting limit used by the overloads that take no depth; the root node counts as depth
   * 1.
   */
  public static final int MAX_DEPTH = 100;

  /**
   * Parse the given text into a JSON tree.
   */
  public static JsonNode ReadTree(String text) {
    // Parse failures from Jackson are IOExceptions; they are rethrown as an unchecked Error with
    // the cause attached, so the method declares no checked exception, and the log line itself
    // carries no detail of the failure.
    try {
      return ApiToolkitConstants.MAPPER.readTree(text);
    } catch (IOException e) {
      logger.error("Failed to parse json");
      throw new Error("Unexpected error", e);
    }
  }

  /**
   * Environment variables win over system properties of the same name; an empty value in either
   * counts as unset, so an empty environment variable falls through to the property, and null
   * comes back when neither has a value.
   */
  public static String getEnvOrProperty(String name) {
    if (System.getenv(name) != null && !System.getenv(name).isEmpty())
      return System.getenv(name);
    else if (System.getProperty(name) != null && !System.getProperty(name).isEmpty())
      return System.getProperty(name);
    return null;
  }

  /**
   * Mutates the tree in place, dropping each "format" field whose value is text from every object
   * at any depth; a "format" field holding an object or array is kept, and its contents are
   * searched like any other child.
   */
  public static void removeFormatFields(JsonNode tree){
    if(tree instanceof ObjectNode){
      if(tree.has(FORMAT) && tree.get(FORMAT) instanceof TextNode)
        ((ObjectNode)tree).remove(FORMAT);
    }
    // Recursion covers both object fields and array elements; value nodes end the walk.
    if(tree instanceof ObjectNode || tree instanceof ArrayNode){
      for(JsonNode child : tree){
        removeFormatFields(child);
      }
    }
  }

  /**
   * Same as the six-argument form with storeUnflattenedRequest false, so the emitted map holds the
   * flattened keys.
   */
  public static Function<JsonNode, Mono<SortedMap<String, Object>>> JsonToSortedMapF(String prefix, final Swagger swagger,
                                                                               final Path path, Optional<?> schema, int maxDepth) {
   return JsonToSortedMapF(prefix, swagger, path, schema, maxDepth, false);
  }

  /**
   * Uses default max depth.
   */
  public static void JsontoSortedMap(String prefix, JsonNode obj, SortedMap<String, Object> output) {
    JsonToSortedMap(prefix, obj, null, null, Optional.empty(), output, null);
  }

  /**
   * Validate and convert a Json object into a SortedMap.
   *  <p>
   *  The returned function emits the flattened map, or an error listing the
   *  schema violations found.
   */
  public static Function<JsonNode, Mono<SortedMap<String, Object>>> JsonToSortedMapF(String prefix, final Swagger swagger,
                                                                               final Path path, Optional<?> schema, int maxDepth,
                                                                               final boolean storeUnflattenedRequest) {
    // Each call of the function flattens into a fresh map and error list, so one function instance
    // can be reused across inputs. Validation runs even when the unflattened request is kept, and
    // a JsonDepthException from input nested too deeply is thrown by the function itself rather
    // than emitted through the Mono.
    return nodes -> {
      SortedMap<String, Object> result = new TreeMap<>();
      List<String> errors = new LinkedList<>();
      JsonToSortedMap(prefix, nodes, swagger, path, schema, result, errors, maxDepth);
      if (errors.isEmpty()) {
        if(storeUnflattenedRequest) {
          // With storeUnflattenedRequest, the flattened entries, defaults included, are replaced
          // by a single entry mapping the prefix to the input node.
          result.clear();
          result.put(prefix, nodes);
        }
        return Mono.just(result);
      }
      // All collected messages are joined into one exception message, for example "schema invalid:
      // body.id: type error, expected integer, but got float or double".
      return Mono.error(new Exception("schema invalid: " + String.join(", ", errors)));
    };
  }

  /**
   * Schema-less flattening with a caller-chosen depth limit; errors are discarded and no defaults
   * are applied.
   */
  public static void JsontoSortedMap(String prefix, JsonNode obj, SortedMap<String, Object> output, int maxDepth) {
    JsonToSortedMap(prefix, obj, null, null, Optional.empty(), output, null, maxDepth);
  }
  
  /**
   * Uses default max depth.
   */
  public static void JsonToSortedMap(String prefix, JsonNode obj, final Swagger swagger, final Path path, 
                                     Optional<?> schema, SortedMap<String, Object> output, List<String> errors) {
    JsonToSortedMap(prefix, obj, swagger, path, schema, output, errors, MAX_DEPTH);
  }
  
  /**
   * Generate flattened path ==> value map for input object. Convenient for JSON with nested
   * elements
   * 
   * @param prefix Initial prefix for the flattened elements
   * @param obj Object to be flattened
   * @param output Flattened map
   */
  public static void JsonToSortedMap(String prefix, JsonNode obj, final Swagger swagger, final Path path,
                                     Optional<?> schema, SortedMap<String, Object> output, List<String> errors, int maxDepth) {

    // Flattening writes into a private map first and copies it into output only after the walk
    // finishes, so a JsonDepthException thrown part way leaves output without any partial entries.
    SortedMap<String, Object> tempOutput = new TreeMap<>();

    // The function accepts (but ignores) a null list for errors.
    List<String> errorList;

    // With no error list given, use a list that silently discards added errors.
    if (errors == null)
      errorList = new LinkedList<String>() {
        private static final long serialVersionUID = -6623157414867147064L;

        @Override
        public boolean add(String s) {
          // Accepting and dropping each message lets the walk call add unconditionally, with no
          // null checks on the list.
          return true;
        }
      };
    else
      errorList = errors;

    // Depth counting starts at 1 for the root node.
    JsonToSortedMapInternal(prefix, obj, swagger, path, schema, tempOutput, errorList, maxDepth, 1);

    // putAll merges into whatever the caller's map already holds and overwrites equal keys;
    // defaults are added afterwards and only for keys still absent.
    output.putAll(tempOutput);

    // Populate any `default` values from the schema into the map.
    // The default values will never override user-supplied values.
    schema.ifPresent(o -> populateDefaultsIntoSortedMap(swagger, o, prefix, output));
  }

  /**
   * Recursive core of flattening. From the schema it first derives an expected type name, the
   * allowed properties and the required set for objects, or the item schema for arrays. It then
   * dispatches on the JSON node kind: matching values are written under prefix, child nodes are
   * recursed into with extended keys, and a mismatch appends a message to errors instead of
   * writing a value.
   */
  private static void JsonToSortedMapInternal(String prefix, JsonNode obj, final Swagger swagger, final Path path, 
      Optional<?> schema, SortedMap<String, Object> output, List<String> errors, int maxDepth, int currentDepth) {
    
    Optional<String> expectedType = Optional.empty();
    Map<String, Property> expectedProperties = null;
    Set<String> requiredProperties = null;
    Optional<Property> expectedArrayType = Optional.empty();

    // Checked before any other work so that JSON nested past maxDepth aborts the whole conversion;
    // with maxDepth 2, {"a":{"b":1}} throws on reaching "b" at depth 3.
    if(currentDepth > maxDepth) {
      throw new JsonDepthException("JSON exceeds maximum configured depth of " + maxDepth);
    }
    
    if (schema.isPresent()) {
      // A RefProperty is swapped for the definition it names; with a null Swagger the schema
      // becomes empty, and the value below is then accepted without checks.
      if (schema.get() instanceof RefProperty) {
        // resolve reference if necessary
        schema = GetSchemaForRef(swagger, (RefProperty) schema.get());
      }

      if (schema.isPresent() && schema.get() instanceof ModelImpl) {
        // make sure the expected types are inherited when applying parameter model
        // objects (e.g. body parameter)
        ModelImpl model = (ModelImpl) schema.get();

        // A model without a type leaves expectedType empty, so the node kind is not checked, but
        // its properties and required names still apply.
        expectedType = Optional.ofNullable(model.getType());
        expectedProperties = model.getProperties();
        
        // A fresh set on each call, because names are removed from it as their fields are seen
        // below.
        requiredProperties = new TreeSet<>();
        if(null != model.getRequired()) {
          requiredProperties.addAll(model.getRequired());
        }
      } else if (schema.isPresent() && schema.get() instanceof Property) {

        // identify the type and allowed values even when it's a string enum or a ref
        // parameter
        Property parm = (Property) schema.get();
        expectedType = Optional.ofNullable(parm.getType());
        if (expectedType.isPresent() && expectedType.get().equalsIgnoreCase("object")) {
          if (parm instanceof ObjectProperty) {
            // Object properties supply both the allowed fields and the required list; a null
            // required list means nothing is required.
            expectedProperties = ((ObjectProperty) parm).getProperties();
            List<String> rps = ((ObjectProperty) parm).getRequiredProperties();
            if(null != rps) {
              requiredProperties = new TreeSet<>(rps);  
            }
            else {
              requiredProperties = new TreeSet<>();
            }
            
            if(null != expectedProperties && expectedProperties.isEmpty()) {
              // An empty property map is treated as a generic object definition
              expectedProperties = null;
            }
          } else if (parm instanceof MapProperty) {
              // A map-typed object accepts any keys: with no property map, each field is kept and
              // flattened without a schema, and nothing is required.
              requiredProperties = new TreeSet<>();
              expectedProperties = null;
          }
        } else if (expectedType.isPresent() && expectedType.get().equalsIgnoreCase("array")) {
          ArrayProperty arrayProp = (ArrayProperty) parm;
          // Only the item schema is kept; it becomes the schema of every element flattened below.
          expectedArrayType = Optional.of(arrayProp.getItems());
        }
      }
    }
	
    // --------------------------------------------
    // for objects and lists build a subset of the source
    // this will be passed to the next level in the hierarchy
    // and merged recursively
    if (obj.isArray()) {
      // An array where the schema names another type is rejected as a whole, and none of its
      // elements are flattened.
      if (expectedType.isPresent() && !expectedType.get().equalsIgnoreCase("array")) {
        errors.add(prefix + TYPE_ERROR_LOG + expectedType.get() + " but was array");
      } else {
		
        Iterator<JsonNode> el = obj.elements();
        int arrayIndex = 0;
		
        // add an empty node for empty list situations
        if (!el.hasNext())
          output.put((prefix.isEmpty()) ? "#~#" : prefix + "#~#", null);
        else
          while (el.hasNext()) {
            JsonNode node = el.next();
            // Each element extends the key with its index between '#' signs, so {"tags":["x","y"]}
            // under prefix "body" becomes "body.tags#0#" = "x" and "body.tags#1#" = "y"; an empty
            // array is instead recorded as "body.tags#~#" with a null value, so the empty list
            // survives flattening.
            JsonToSortedMapInternal((prefix.isEmpty()) ? "#" + arrayIndex + "#" : prefix + "#" + arrayIndex + "#", node,
                swagger, path, expectedArrayType, output, errors,maxDepth,currentDepth+1);
            arrayIndex += 1;
          }
      }
    } else if (obj.isBoolean()) {
      if (expectedType.isPresent() && !expectedType.get().equalsIgnoreCase("boolean")) {
        errors.add(prefix + TYPE_ERROR_LOG + expectedType.get() + " but was boolean");
      } else
        output.put(prefix, obj.asBoolean());
    } else if (obj.isNull()) {
        // A JSON null is stored as a null value whatever type the schema expects, with no type
        // check.
        output.put(prefix, null);
    } else if (obj.isNumber()) {
      // Numbers pass when no type is expected or the type is "number" or "integer". The stored
      // type follows the schema: "integer" stores a Long, "number" stores a Double even for 5 (as
      // 5.0), and without a type integral JSON becomes a Long and any other number a Double.
      if (expectedType.isPresent() && !expectedType.get().equalsIgnoreCase(NUMBER) && 
            !expectedType.get().equalsIgnoreCase("integer")) {
        errors.add(prefix + TYPE_ERROR_LOG + expectedType.get() + " but was number");
      } else if (expectedType.isPresent() && !obj.isIntegralNumber() &&
            expectedType.get().equalsIgnoreCase("integer"))	{
        // A literal such as 2.5 or even 5.0 is parsed by Jackson as a floating value, so under
        // "integer" it produces a message like "body.n: type error, expected integer, but got
        // float or double" and nothing is stored.
        errors.add(prefix + TYPE_ERROR_LOG + "integer, but got float or double");		
      } else if (expectedType.isPresent() && expectedType.get().equalsIgnoreCase("integer"))
        output.put(prefix, obj.asLong());
      else if (expectedType.isPresent() && expectedType.get().equalsIgnoreCase(NUMBER))
        output.put(prefix, obj.asDouble());
      else if (obj.isIntegralNumber())
        output.put(prefix, obj.asLong());
      else
        output.put(prefix, obj.asDouble());
    } else if (obj.isObject()) {
        if (expectedType.isPresent() && !expectedType.get().equals("object")) {
          errors.add(prefix + TYPE_ERROR_LOG + expectedType.get() + " but was object.");
        } else {
		
          Iterator<Map.Entry<String, JsonNode>> it = obj.fields();
          while (it.hasNext()) {
            Map.Entry<String, JsonNode> field = it.next();
		
            // Check if the request property is present in the schema
            Optional<Property> expectedProperty = null != expectedProperties
                ? Optional.ofNullable(expectedProperties.get(field.getKey()))
                    : Optional.empty();
            // When the schema lists properties, fields not among them are dropped silently, with
            // no entry and no error.
            if (!expectedProperty.isPresent() && null != expectedProperties)
              continue;
		
            // A present field satisfies its required entry whether or not its own value later
            // fails validation.
            if (null != requiredProperties)
              requiredProperties.remove(field.getKey());
            
            // Nested fields join with '.', and a field at an empty prefix uses its bare name, so
            // {"a":{"b":1}} flattens to "a.b" = 1.
            JsonToSortedMapInternal(prefix.isEmpty() ? field.getKey() : prefix + "." + field.getKey(), field.getValue(),
                swagger, path, expectedProperty, output, errors, maxDepth, currentDepth+1);
          }
          // Whatever is left in the set was required but absent, and each name gives one message
          // such as "body: required property id missing.".
          if(null != requiredProperties && !requiredProperties.isEmpty()) {
            for(String reqProp : requiredProperties) {
              errors.add(prefix + ": required property " + reqProp + " missing.");
            }
          }
        }
    } else if (obj.isTextual()) {
        if (expectedType.isPresent() && !expectedType.get().equalsIgnoreCase("string")) {
          errors.add(prefix + TYPE_ERROR_LOG + expectedType.get() + " but was string");
        } else {
		
          // Enum lists are read only from Property schemas; the format decides which property
          // class the schema is cast to, and a null list means any text is accepted.
          List<String> allowedValues = null;
          if (schema.isPresent() && schema.get() instanceof Property) {
            Property prop = (Property) schema.get();
            if(prop.getFormat() != null && prop.getFormat().equals("date")) {
              DateProperty sp = (DateProperty) schema.get();
              allowedValues = sp.getEnum();
            }
            else if (prop.getFormat() != null && prop.getFormat().equals("date-time")) {
                DateTimeProperty sp = (DateTimeProperty) schema.get();
                allowedValues = sp.getEnum();
            }
            else if (prop.getFormat() != null && prop.getFormat().equals("password")) {
                PasswordProperty sp = (PasswordProperty) schema.get();
                allowedValues = sp.getEnum();
            }
            else if (prop.getFormat() != null && prop.getFormat().equals("uuid")) {
                UUIDProperty sp = (UUIDProperty) schema.get();
                allowedValues = sp.getEnum();
            }
            else if (prop.getFormat() != null && prop.getFormat().equals("binary")) {
                BinaryProperty sp = (BinaryProperty) schema.get();
                allowedValues = sp.getEnum();
            }
            else if (schema.get() instanceof StringProperty) {
                StringProperty sp = (StringProperty) schema.get();
                allowedValues = sp.getEnum();
            }
          }
		
          if (null != allowedValues) {
            // Enum matching compares the exact text, case included; a value outside the list is
            // reported and not stored.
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
   * Generate JSON from input object
   * 
   * @param prefix Initial prefix for the flattened elements
   * @param input Object to be converted to JSON
   */
  public static JsonNode SortedMapToJson(String prefix, SortedMap<String, Object> input, Swagger swagger, Optional<Property> schema, List<String> errors) {
    JsonNode rootNode = null;
    for (Map.Entry<String, Object> e : input.subMap(prefix, prefix + '\uFFFF').entrySet()) {
      // Every entry is grafted onto the same root, which the first usable entry creates as an
      // object or an array according to its separator.
      rootNode = buildJsonTreeRoot(swagger, schema, rootNode, prefix, e.getKey(), e.getValue());
    }
    // With no usable entries the result is an empty array for an array schema and an empty object
    // otherwise, so callers get a node rather than null.
    if (rootNode == null) {
      if (schema.isPresent() && "array".equals(schema.get().getType())) {
        rootNode = ApiToolkitConstants.MAPPER.createArrayNode();
      } else {
        rootNode = ApiToolkitConstants.MAPPER.createObjectNode();
      }
    }
    // Populate any `default` values from the schema into the JsonNode.
    // The default values will never override user-supplied values.
    if (schema.isPresent()) {
      // Defaults only fill fields the entries did not supply; see mergeDefaultsIntoJson.
      rootNode = populateDefaultsIntoJsonNode(swagger, schema.get(), rootNode);
    }
    return rootNode;
  }

  /**
   * A missing property schema fails the check; otherwise the JSON kind name is compared
   * case-insensitively with the schema's type name, and a mismatch is only logged at debug level.
   */
  private static boolean nodeCompliesWithSchema(String nodeType, Property property, Swagger swagger, String fullKey, String key) {
    if (property == null) {
      // cannot validate without property
      return false;
    }
    if (nodeType.equalsIgnoreCase(property.getType())) {
      return true;
    }

    logger.debug("Schema error for key {}: the schema requires an element of type {} for element {} but this key specifies type {}", fullKey, property.getType(),
          key, nodeType);
    return false;
  }
  
  /**
   * Adds one flattened entry to the tree. The key minus the prefix must start with '.' for an
   * object root or '#' for an array root; the first usable entry fixes which, and later entries of
   * the other kind are skipped. With prefix "body", key "body.a.b#0#" leaves ".a.b#0#", so the
   * root is an object and "a.b#0#" is passed down. Returning null from a failed schema check
   * discards the root built so far.
   */
  private static JsonNode buildJsonTreeRoot(Swagger swagger, Optional<Property> schema, JsonNode rootNode, String prefix, String key, Object value) {
    String strippedOfPrefix = StringUtils.substringAfter(key, prefix);
    boolean enforceSchema = schema.isPresent();
    Property rootSchema = null;
    if (enforceSchema) {
      // With a schema present but a null Swagger, ResolveProperty gives null and the compliance
      // checks below fail, so a schema needs a Swagger here.
      rootSchema = ResolveProperty(swagger, schema.get());
    }
    if (strippedOfPrefix.startsWith(".")) {  // Add to an existing Object node
      if (rootNode == null) {
        rootNode = ApiToolkitConstants.MAPPER.createObjectNode();
      }
      if (enforceSchema && !nodeCompliesWithSchema("object", rootSchema, swagger, key, "<root>")) {
        logger.debug("Unable to populate root node as object because of schema compliance problem.");
        return null;
      }
      if (!(rootNode instanceof ObjectNode)) {
        logger.debug("Cannot add key {} to JSON structure, root was previously established as something other than an Object node", key);
        return rootNode;
      }

      // For a map schema, the next name segment becomes the only property of a throwaway
      // ObjectProperty whose schema is the map's value schema, so the child walk validates that
      // entry as if it were declared; ".tags.x" yields the one-entry schema {"tags": valueSchema}.
      if (rootSchema instanceof MapProperty && ((MapProperty) rootSchema).getAdditionalProperties() instanceof ObjectProperty) {
        // Create inner object and call recursive 
        Map<String, Property> newSchema = new HashMap<>();
        newSchema.put(StringUtils.substringBefore(StringUtils.substringAfter(strippedOfPrefix, '.'), '.'), ((MapProperty) rootSchema).getAdditionalProperties());
        buildJsonTreeObjectChild(swagger, new ObjectProperty(newSchema), enforceSchema, (ObjectNode) rootNode, key, StringUtils.substringAfter(strippedOfPrefix, '.'), value);
      } else if (rootSchema instanceof MapProperty && ((MapProperty) rootSchema).getAdditionalProperties() instanceof ArrayProperty) {
          // Create inner array and call recursive
        Map<String, Property> newSchema = new HashMap<>();
        // For array values the name ends at '#' instead, so ".k#0#" yields "k".
        newSchema.put(StringUtils.substringBefore(StringUtils.substringAfter(strippedOfPrefix, '.'), '#'), ((MapProperty) rootSchema).getAdditionalProperties());

        buildJsonTreeObjectChild(swagger, new ObjectProperty(newSchema), enforceSchema, (ObjectNode) rootNode, key, StringUtils.substringAfter(strippedOfPrefix, '.'), value);
      } else if (rootSchema instanceof MapProperty && !(((MapProperty) rootSchema).getAdditionalProperties() instanceof ObjectProperty) &&
              !(((MapProperty) rootSchema).getAdditionalProperties() instanceof ArrayProperty)) {
        // Inner Leaf
        buildJsonTreeObjectLeaf(((MapProperty) rootSchema).getAdditionalProperties(), enforceSchema, (ObjectNode) rootNode, key, StringUtils.substringAfter(strippedOfPrefix, '.'), value); 
      } else {
        // Without a schema rootSchema is null and the cast passes it through, so the children are
        // built from the value types alone.
        buildJsonTreeObjectChild(swagger, (ObjectProperty) rootSchema, enforceSchema, (ObjectNode) rootNode, key, StringUtils.substringAfter(strippedOfPrefix, '.'), value);
      }
    } else if (strippedOfPrefix.startsWith("#")) {  // Add to an existing Array node
      if (rootNode == null) {
        rootNode = ApiToolkitConstants.MAPPER.createArrayNode();
      }
      if (enforceSchema && !nodeCompliesWithSchema("array", rootSchema, swagger, key, "<root>")) {
        logger.debug("Unable to populate root node as array because of schema compliance problem.");
        return null;
      }
      if (!(rootNode instanceof ArrayNode)) {
        logger.debug("Cannot add key {} to JSON structure, root was previously established as something other than an Array node", key);
      } else {
        buildJsonTreeArrayElement(swagger, (ArrayProperty) rootSchema, enforceSchema, (ArrayNode) rootNode, key, StringUtils.substringAfter(strippedOfPrefix, '#'), value); 
      }
    } else {
      // Reached for a key equal to the prefix or one that only shares its text, such as "bodyX.a"
      // under prefix "body"; such entries are logged and left out.
      logger.debug("Cannot add key {} to JSON structure, root element must be an array or object", key);
    }
    return rootNode;
  }
  
  /**
   * Handles one object segment of the key. Group 2 of the match decides: "." makes or reuses an
   * object child and recurses with the rest of the key, "#" makes or reuses an array child and
   * passes the index part on, and no separator writes a leaf. For key "a.b#0#", "a" becomes an
   * object and "b#0#" is handled inside it.
   */
  private static void buildJsonTreeObjectChild(Swagger swagger, ObjectProperty schema, boolean enforceSchema, 
                                 ObjectNode parent, String fullKey, String key, Object value) {
    Matcher m = elementNamePattern.matcher(key);
    if (m.find()) {
      String childName = m.group(1);
      String childType = m.group(2);
      Property childSchema = null;
      if (schema != null) {
        // A schema that lists no properties is a generic object: enforcement is switched off for
        // this call and everything below it, while sibling calls keep their own flag.
        if(schema.getProperties() != null && schema.getProperties().size() > 0) {
          childSchema = ResolveProperty(swagger, schema.getProperties().get(childName));
        }
        else
          enforceSchema = false;
      }
      if (".".equals(childType)) {
        // A failed check drops only this entry; the other entries keep building the tree.
        if (enforceSchema && !nodeCompliesWithSchema("object", childSchema, swagger, fullKey, key)) {
          return;
        }
        // Existing children are reused, so "a.x" and "a.y" end up as two fields of the same object
        // "a".
        if (!parent.has(childName)) {
          parent.set(childName, ApiToolkitConstants.MAPPER.createObjectNode());
        } else if (!(parent.get(childName) instanceof ObjectNode)) {
          logger.debug("Cannot add node with key {}, node already exists but is not of Object type", fullKey);
          return;
        }

        if (childSchema instanceof MapProperty && ((MapProperty) childSchema).getAdditionalProperties() instanceof ObjectProperty) {
          // Create inner object and call recursive
          Map<String, Property> newSchema = new HashMap<>();
          newSchema.put(StringUtils.substringBefore(StringUtils.substringAfter(key, '.'), '.'), ((MapProperty) childSchema).getAdditionalProperties());
          buildJsonTreeObjectChild(swagger, new ObjectProperty(newSchema), enforceSchema, (ObjectNode) parent.get(childName), fullKey, StringUtils.substringAfter(key, '.'), value);
        } else if (childSchema instanceof MapProperty && ((MapProperty) childSchema).getAdditionalProperties() instanceof ArrayProperty) {
          // Create inner array and call recursive
          Map<String, Property> newSchema = new HashMap<>();
          newSchema.put(StringUtils.substringBefore(StringUtils.substringAfter(key, '.'), '#'), ((MapProperty) childSchema).getAdditionalProperties());
          buildJsonTreeObjectChild(swagger, new ObjectProperty(newSchema), enforceSchema, (ObjectNode) parent.get(childName), fullKey, StringUtils.substringAfter(key, '.'), value);
        } else if (childSchema instanceof MapProperty && !(((MapProperty) childSchema).getAdditionalProperties() instanceof ObjectProperty) &&
                !(((MapProperty) childSchema).getAdditionalProperties() instanceof ArrayProperty)) {
          // Inner Leaf
          buildJsonTreeObjectLeaf(((MapProperty) childSchema).getAdditionalProperties(), enforceSchema, (ObjectNode) parent.get(childName), fullKey, StringUtils.substringAfter(key, '.'), value);
        } else {
          buildJsonTreeObjectChild(swagger, (ObjectProperty) childSchema, enforceSchema, (ObjectNode) parent.get(childName), fullKey, StringUtils.substringAfter(key, '.'), value);
        }
      } else if ("#".equals(childType)) {
        if (enforceSchema && !nodeCompliesWithSchema("array", childSchema, swagger, fullKey, key)) {
          return;
        }
        if (!parent.has(childName)) {
          parent.set(childName, ApiToolkitConstants.MAPPER.createArrayNode());
        } else if (!(parent.get(childName) instanceof ArrayNode)) {
          logger.debug("Cannot add node with key {}, node already exists but is not of Array type", fullKey);
          return;
        }
        buildJsonTreeArrayElement(swagger, (ArrayProperty) childSchema, enforceSchema, (ArrayNode) parent.get(childName), fullKey, StringUtils.substringAfter(key, '#'), value);
      } else {
        // Null leaves are not written, so a field flattened from a JSON null is absent from the
        // rebuilt object.
        if (value == null) {
          logger.debug("Not adding null leaf value to JSON structure at key {}", fullKey);
          return;
        }
        buildJsonTreeObjectLeaf(childSchema, enforceSchema, parent, fullKey, childName, value);
      }
    } else {
      logger.debug("Could not append child object to JSON structure, cannot determine attribute name from key string {}", fullKey);
    }
  }
  
  /**
   * A leaf that cannot be converted under the schema is left out rather than written as null.
   */
  private static void buildJsonTreeObjectLeaf(Property schema, boolean enforceSchema, ObjectNode parent, String fullKey, String key, Object value) {
    JsonNode valueNode = createValueNode(schema, enforceSchema, fullKey, value);
    if (valueNode != null) {
      parent.set(key, valueNode);
    }
  }
  
  /**
   * Handles one array segment: the text before the next '#' is the index, and what follows decides
   * between an object element, a nested array element and a leaf. A non-numeric index ends the
   * walk, which is how the empty-list marker "#~#" yields an empty array: the parent already
   * created the array node, and "~" fails the digit test.
   */
  private static void buildJsonTreeArrayElement(Swagger swagger, ArrayProperty schema, boolean enforceSchema, ArrayNode parent,
                                          String fullKey, String key, Object value) {
    String indexString = StringUtils.substringBefore(key, '#');
    String restOfKey = StringUtils.substringAfter(key, '#');
    // isDigits admits only digit characters, so a signed index such as "-1" is rejected here as
    // well.
    if (!NumberUtils.isDigits(indexString)) {
      logger.debug("Could not append array element to JSON structure, index could not be parsed as a number for key {}", fullKey);
      return;
    }
    int index = Integer.parseInt(indexString);
    Property itemSchema = null;
    if (schema != null) {
      itemSchema = ResolveProperty(swagger, schema.getItems());
    }
    if (restOfKey.startsWith(".")) {

      if (enforceSchema && !nodeCompliesWithSchema("object", itemSchema, swagger, fullKey, key)) {
        return;
      }
      // Missing slots up to the index are filled with fresh empty objects, because sorted keys can
      // deliver a higher index first.
      if (!parent.has(index)) {
        initializeArrayUpToIndex(parent, index, ApiToolkitConstants.MAPPER.createObjectNode());
      } else if (!(parent.get(index) instanceof ObjectNode)) {
        logger.debug("Cannot add node with key {}, node already exists but is not of Object type", fullKey);
        return;
      }

      // The map cases mirror those in buildJsonTreeObjectChild, with the element's item schema
      // playing the part of the map schema.
      if (itemSchema instanceof MapProperty && !(((MapProperty) itemSchema).getAdditionalProperties() instanceof ObjectProperty) &&
              !(((MapProperty) itemSchema).getAdditionalProperties() instanceof ArrayProperty)) {
        // Inner value
        buildJsonTreeObjectLeaf(((MapProperty) itemSchema).getAdditionalProperties(), enforceSchema, (ObjectNode) parent.get(index), fullKey, StringUtils.substringAfter(restOfKey, '.'), value);
      } else if (itemSchema instanceof MapProperty && ((MapProperty) itemSchema).getAdditionalProperties() instanceof ArrayProperty) {
        // Create inner array and call recursive
        Map<String, Property> newSchema = new HashMap<>();
        newSchema.put(StringUtils.substringBefore(StringUtils.substringAfter(restOfKey, '.'), '#'), ((MapProperty) itemSchema).getAdditionalProperties());
        buildJsonTreeObjectChild(swagger, new ObjectProperty(newSchema), enforceSchema, (ObjectNode) parent.get(index), fullKey, StringUtils.substringAfter(restOfKey, '.'), value);
      } else if (itemSchema instanceof MapProperty && ((MapProperty) itemSchema).getAdditionalProperties() instanceof ObjectProperty) {
        // Create inner object and call recursive
        Map<String, Property> newSchema = new HashMap<>();
        newSchema.put(StringUtils.substringBefore(StringUtils.substringAfter(restOfKey, '.'), '.'), ((MapProperty) itemSchema).getAdditionalProperties());
        buildJsonTreeObjectChild(swagger, new ObjectProperty(newSchema), enforceSchema, (ObjectNode) parent.get(index), fullKey, StringUtils.substringAfter(restOfKey, '.'), value);
      } else {
        buildJsonTreeObjectChild(swagger, (ObjectProperty) itemSchema, enforceSchema, (ObjectNode) parent.get(index), fullKey, StringUtils.substringAfter(restOfKey, '.'), value);
      }
    } else if (restOfKey.startsWith("#")) {
      if (enforceSchema && !nodeCompliesWithSchema("array", itemSchema, swagger, fullKey, key)) {
        return;
      }
      if (!parent.has(index)) {
        initializeArrayUpToIndex(parent, index, ApiToolkitConstants.MAPPER.createArrayNode());
      } else if (!(parent.get(index) instanceof ArrayNode)) {
        logger.debug("Cannot add node with key {}, node already exists but is not of Array type", fullKey);
        return;
      }
      buildJsonTreeArrayElement(swagger, (ArrayProperty) itemSchema, enforceSchema, (ArrayNode) parent.get(index), fullKey, StringUtils.substringAfter(restOfKey, '#'), value);
    } else {
      if (value == null) {
        logger.debug("Not adding null leaf value to JSON array at index {}", fullKey);
        return;
      }
      // A leaf element at "#3#" pads the array with nulls up to index 3 before setting it.
      buildJsonTreeArrayLeaf(itemSchema, enforceSchema, parent, fullKey, index, value);
    }
  }
  
  /**
   * Pads the array from its current size through index inclusive, each slot getting a new node of
   * the prototype's kind (array, object or NullNode), so a later set or get at those indexes finds
   * a slot. With size 1 and index 3, slots 1, 2 and 3 are added; when index is already below the
   * size nothing changes. Keys arrive in string order, so "a#10#" is handled before "a#2#", which
   * is what leaves the gaps.
   */
  private static void initializeArrayUpToIndex(ArrayNode node, int index, JsonNode prototypeNode) {
    // Ensure the array is the correct size. 
    // The array node requires that all elements of the array are populated, even if the various
    // index elements are set out of order (e.g. index 4 is not set before index 3).  For this reason we create nulls as place holders 
    // and populate with real values as they are encountered.
    // prototypeNode is useful in the case where we are initializing nodes that have children in arrays (but NOT for leaf values)
    if (prototypeNode instanceof ArrayNode) {
      for (int createIndex = node.size(); createIndex <= index; createIndex++) {
        node.add(ApiToolkitConstants.MAPPER.createArrayNode());
      }
    } else if (prototypeNode instanceof ObjectNode) {
      for (int createIndex = node.size(); createIndex <= index; createIndex++) {
        node.add(ApiToolkitConstants.MAPPER.createObjectNode());
      }
    } else {
      for (int createIndex = node.size(); createIndex <= index; createIndex++) {
        node.add(NullNode.instance);
      }
    }
  }
  
  /**
   * Padding happens only after conversion succeeds, so a leaf that cannot be converted leaves the
   * array size unchanged.
   */
  private static void buildJsonTreeArrayLeaf(Property schema, boolean enforceSchema, ArrayNode parent, String fullKey, int index, Object value) {
    JsonNode valueNode = createValueNode(schema, enforceSchema, fullKey, value);
    if (valueNode != null) {
      initializeArrayUpToIndex(parent, index, NullNode.instance);
      parent.set(index, valueNode);
    }
  }
  
  /**
   * Turns a flat value into a leaf node, or null meaning "skip this leaf". With a schema, the
   * schema type decides the node kind and the value's text is parsed; without one, the Java type
   * of the value decides.
   */
  private static JsonNode createValueNode(Property schema, boolean enforceSchema, String fullKey, Object value) {
    if (value == null) {
      return null;
    }
    if (enforceSchema && (schema == null || schema.getType() == null)) {
      logger.debug("Ignoring leaf value at key {} as it is missing from the schema", fullKey);
      return null;
    }
    if (enforceSchema) {
      // Get from the Property (schema)
      switch (schema.getType()) {
        case "string":
          // Any value is written as its String form, so a Long 7 under a "string" schema becomes
          // "7".
          return new TextNode(String.valueOf(value));
        case "boolean":
          // parseBoolean accepts "true" in any letter case; everything else, including "yes" or
          // "1", becomes false.
          if (Boolean.parseBoolean(value.toString())) {
            return BooleanNode.TRUE;
          } else {
            return BooleanNode.FALSE;
          }
        case NUMBER:
          // Digit-only text becomes a long node and other text is parsed as a double: "42" gives
          // 42, "4.5" gives 4.5, and "-3" has a sign, so it becomes the double -3.0. Text that
          // parses as neither is skipped with an info log.
          try {
            if (!NumberUtils.isDigits(value.toString())) {
              return new DoubleNode(Double.parseDouble(value.toString()));
            } else {
              return new LongNode(Long.valueOf(value.toString()));
            }
          } catch (Exception e) {
            logger.info("Could not add value for key {} because it could not be parsed as a number", fullKey);
            return null;
          }
        case "integer":
          // Non-digit text is parsed as a double and truncated toward zero, so "4.7" gives 4 and
          // "-3.9" gives -3; unparsable text is skipped.
          try {
            if (!NumberUtils.isDigits(value.toString())) {
              Double d = Double.parseDouble(value.toString());
              return new LongNode(d.longValue());
            } else {
              return new LongNode(Long.parseLong(value.toString()));
            }
          }
          catch(Exception e){
            logger.info("Could not add value for key {} because it could not be parsed as an integer or long", fullKey);
            return null;
          }
        default:
          // Types such as "array" or "object" are not leaf types here, so such leaves are skipped.
          logger.debug("Not adding value for key {} because schema specifies unsupported type [{}]", fullKey, schema.getType());

          return null;
      }
    } else {
      // Get from the returned leaf value
      if (value instanceof String) {
        return new TextNode((String) value);
      } else if (value instanceof Boolean) {
        if ((Boolean) value) {
          return BooleanNode.TRUE;
        } else {
          return BooleanNode.FALSE;
        }
      } else if (value instanceof Double) {
        Double d = (Double) value;
        // Whole doubles become longs: 3.0 gives 3 and 3.5 stays 3.5, so a value flattened as 5.0
        // under a "number" schema is written back as 5 when no schema is given.
        if (d % 1.0 == 0.0) {
          return new LongNode(d.longValue());
        } else {
          return new DoubleNode(d);
        }
      } else if (value instanceof Long) {
        return new LongNode((Long) value);
      } else if (value instanceof Integer) {
        return new IntNode((Integer) value);
      } else {
        // Any other value type, such as a JsonNode or a List, is skipped.
        logger.debug("Could not add leaf node at key {} to JSON structure, value is of unsupported type {}", fullKey, value.getClass());
        return null;
      }
    }
  }
  
  /**
   * Builds a JSON pointer to the schema of the first body parameter. Path slashes are escaped as
   * "~1", so "/pets/{id}" with "post" and the body as the second parameter gives
   * "/paths/~1pets~1{id}/post/parameters/1/schema". A referenced schema replaces the whole pointer
   * with its reference minus a leading '#', so "#/definitions/Pet" gives "/definitions/Pet". Any
   * other schema leaves the pointer at the operation itself, and with no body parameter or no
   * schema the result is empty.
   */
  public static Optional<String> GetSchemaPointerForBodyOfRequest(final Operation operationNode, String requestPath,
                                                                  String requestMethod) {
    StringBuilder resultString = new StringBuilder("/paths");
    resultString.append('/').append(org.apache.commons.lang3.StringUtils.replace(requestPath, "/", "~1"));
    resultString.append('/').append(requestMethod);
  
    final String BODY_IN = "body";
    
    Model schema = null;
    int currentIndex = 0;
  
    for (Parameter parm : operationNode.getParameters()) {
      if (!BODY_IN.equals(parm.getIn())) {
        // The index counts each parameter passed over, so it matches the body's position in the
        // operation's parameter list, which is what the pointer addresses.
        currentIndex += 1;
        continue;
      }
      else {
        BodyParameter body = (BodyParameter) parm;
        schema = body.getSchema();
        if ((schema instanceof ModelImpl && "object".equals(((ModelImpl) schema).getType())) || (schema instanceof ArrayModel)) {
          resultString.append("/parameters/").append(currentIndex).append("/schema");
        } else if (schema instanceof RefModel) {
          String ref;
          if (schema.getReference().startsWith("#")) {
            ref = schema.getReference().substring(1);
          } else {
            ref = schema.getReference();
          }
          resultString = new StringBuilder(ref);
        }
        break;
      }
    }
    
    if (null == schema)
      return Optional.empty();
  
    return Optional.of(resultString.toString());
  }
  
  /**
   * Same pointer scheme for the response whose key equals httpCode, so "200" gives
   * ".../get/responses/200/schema". Keys are compared as exact strings, and a code with no
   * response gives empty.
   */
  public static Optional<String> GetSchemaPointerForBodyOfResponse(final Operation operationNode, String requestPath,
                                                                  String requestMethod, String httpCode) {
    StringBuilder resultString = new StringBuilder("/paths");
    resultString.append('/').append(org.apache.commons.lang3.StringUtils.replace(requestPath, "/", "~1"));
    resultString.append('/').append(requestMethod);
    Model schema = null;
    
    for (Map.Entry<String, Response> resp : operationNode.getResponses().entrySet()) {
      if (!httpCode.equals(resp.getKey())) {
        continue;
      }
      schema = resp.getValue().getResponseSchema();
	
      if ((schema instanceof ModelImpl && "object".equals(((ModelImpl) schema).getType())) || 
            (schema instanceof ArrayModel)) {
        resultString.append("/responses/").append(httpCode).append("/schema");
      } else if (schema instanceof RefModel) {
        String ref;
        if (schema.getReference().startsWith("#")) {
          ref = schema.getReference().substring(1);
        } else {
          ref = schema.getReference();
        }
        resultString = new StringBuilder(ref);
      }
      break;
    }
    if (null == schema)
      return Optional.empty();

    return Optional.of(resultString.toString());
  }
  
  /**
   * Finds the first body parameter and returns a schema only when that parameter's schema is a
   * reference: the text after "#/definitions/" names the definition, which is converted to a
   * Property. Inline body schemas and operations without a body give empty.
   */
  public static Optional<Property> GetSchemaForBodyOfRequest(final Swagger swagger, Operation op) {

    BodyParameter bodyParameter = null;

    if (null != op) {
      List<Parameter> parms = op.getParameters();
      for (Parameter p : parms) {
        if (p.getIn().equals("body")) {
          bodyParameter = BodyParameter.class.cast(p);
          break;
        }
      }
      if (null != bodyParameter && null != bodyParameter.getSchema()) {
        String ref = bodyParameter.getSchema().getReference();
        if (null != ref) {
          Model model = swagger.getDefinitions().get(StringUtils.substringAfter(ref, "#/definitions/"));
          return Optional.ofNullable(modelConverter.modelToProperty(model));
        }
        return Optional.empty();
      } else
        return Optional.empty();
    } else
      return Optional.empty();
  }
  
  /**
   * Collects every header parameter in declaration order; an operation with none gives empty
   * rather than an empty list.
   */
  public static Optional<List<HeaderParameter>> GetSchemaForHeadersOfRequest(final Swagger swagger, Operation op) {

    List<HeaderParameter> headerParameters = new ArrayList<>();

    if (null != op) {
      List<Parameter> parms = op.getParameters();
      for (Parameter p : parms) {
        if (p.getIn().equals("header")) {
          headerParameters.add(HeaderParameter.class.cast(p));
        }
      }

      if (headerParameters.isEmpty())
        return Optional.empty();

      return Optional.of(headerParameters);

    } else
      return Optional.empty();
  }
  
  /**
   * Inline response schemas come back as they are; schemas of type "ref" are resolved against the
   * definitions.
   */
  public static Optional<Property> GetSchemaForResponse(final Swagger swagger, Response response) {
    if (response.getSchema() == null)
      return Optional.empty();
    if (!"ref".equalsIgnoreCase(response.getSchema().getType()))
      return Optional.of(response.getSchema());
    return GetSchemaForRef(swagger, response.getSchema());
  }

  /**
   * Resolution needs both type "ref" and a Swagger; otherwise the result is empty, not the
   * property that was passed in.
   */
  public static Optional<Property> GetSchemaForRef(final Swagger swagger, Property property) {
    if (property.getType().equalsIgnoreCase("ref") && swagger != null) {
      RefProperty refProperty = (RefProperty) property;
      String simpleRef = refProperty.getSimpleRef();
      Model mi = swagger.getDefinitions().get(simpleRef);
      return Optional.ofNullable(modelConverter.modelToProperty(mi));
    }
    return Optional.empty();
  }

  /**
   * Returns non-ref properties unchanged and resolves refs by simple name through the definitions.
   * A null property or a null Swagger gives null, which makes the schema checks in the tree
   * builders fail.
   */
  public static Property ResolveProperty(final Swagger swagger, Property property) {
    if (property == null || swagger == null)
      return null;
    if (!property.getType().equals("ref")) {
      return property;
    } else {
      RefProperty refProperty = (RefProperty) property;
      return modelConverter.modelToProperty(swagger.getDefinitions().get(refProperty.getSimpleRef()));
    }
  }
  
  
  /**
   * Walks object schemas recursively, building each key as flattening does (prefix + "." + name),
   * and for each leaf property whose key is still missing puts its default. Nested defaults such
   * as "body.a.b" are added even when the input had no "a" at all, while array properties carry no
   * supported default and add nothing.
   */
  private static void populateDefaultsIntoSortedMap(Swagger swagger, Object schema, String prefix, SortedMap<String, Object> map) {
    if (schema == null) {
      return;
    }
  
    if (schema instanceof RefProperty) {
      Optional<Property> refResolved = GetSchemaForRef(swagger, (RefProperty) schema);
      if (refResolved.isPresent()) {
        populateDefaultsIntoSortedMap(swagger, refResolved.get(), prefix, map);
      }
    } else if (schema instanceof ObjectProperty || schema instanceof ModelImpl) {
      // walk through the properties to see if we have any defaults
      BiConsumer<String, Property> populateProps = (key, property) -> {
        if (prefix.isEmpty()) {
          populateDefaultsIntoSortedMap(swagger, property, key, map);
        } else {
          populateDefaultsIntoSortedMap(swagger, property, prefix + "." + key, map);
        }
      };

      if (schema instanceof ObjectProperty) {
        if (((ObjectProperty) schema).getProperties() != null) {
          ((ObjectProperty) schema).getProperties().forEach(populateProps);
        }
      } else if (schema instanceof ModelImpl) {
        if (((ModelImpl) schema).getProperties() != null) {
          ((ModelImpl) schema).getProperties().forEach(populateProps);
        }
      }
    } else if (schema instanceof Property) {
      if (!map.containsKey(prefix)) {
        Object defaultValue = getSchemaDefaultValue((Property) schema);
        if (defaultValue != null) {
          map.put(prefix, defaultValue);
        }
      }
    }
  }

  /**
   * Int defaults are widened to Long and float defaults to Double, matching the value types
   * flattening stores for "integer" and "number" values; other property kinds give null.
   */
  private static Object getSchemaDefaultValue(Property schema) {
    if (schema instanceof StringProperty && ((StringProperty) schema).getDefault() != null) {
      return ((StringProperty) schema).getDefault();
    } else if (schema instanceof LongProperty && ((LongProperty) schema).getDefault() != null) {
      return ((LongProperty) schema).getDefault();
    } else if (schema instanceof BooleanProperty && ((BooleanProperty) schema).getDefault() != null) {
      return ((BooleanProperty) schema).getDefault();
    } else if (schema instanceof IntegerProperty && ((IntegerProperty) schema).getDefault() != null) {
      return ((IntegerProperty) schema).getDefault().longValue();
    } else if (schema instanceof DoubleProperty && ((DoubleProperty) schema).getDefault() != null) {
      return ((DoubleProperty) schema).getDefault();
    } else if (schema instanceof FloatProperty && ((FloatProperty) schema).getDefault() != null) {
      return ((FloatProperty) schema).getDefault().doubleValue();
    }
    return null;
  }

  private static JsonNode populateDefaultsIntoJsonNode(Swagger swagger, Object schema, JsonNode node) {
    // Walk the Schema structure to generate a default output document
    JsonNode defaults = generateJsonFromDefaults(swagger, schema);
    // A schema with no defaults anywhere leaves the node exactly as built.
    if (defaults == null) {
      return node;
    }
    // Merge the node from submitted values onto the defaults so that submitted values trump defaults
    return mergeDefaultsIntoJson(node, defaults);
  }

  /**
   * Recursive merge in which existing values win. Absent object fields take the default subtree,
   * and where both sides have the field the merge goes one level deeper; for non-object pairs the
   * existing node is kept, and a default leaf is used only when existing is null. Existing
   * {"a":{"x":1}} with defaults {"a":{"x":0,"y":2},"b":true} gives {"a":{"x":1,"y":2},"b":true}.
   */
  private static JsonNode mergeDefaultsIntoJson(JsonNode existing, JsonNode defaults) {
    if (existing instanceof ObjectNode && defaults instanceof ObjectNode) {
      Iterator<String> keyIterator = defaults.fieldNames();
      while (keyIterator.hasNext()) {
        String key = keyIterator.next();
        if (!existing.has(key)) {
          ((ObjectNode)existing).set(key, defaults.get(key));
        } else {
          ((ObjectNode)existing).set(key, mergeDefaultsIntoJson(existing.get(key), defaults.get(key)));
        }
      }
      return existing;
    } else {
      if (existing == null && defaults != null && defaults.isValueNode() && !defaults.isNull()) {
        return defaults;
      }
      return existing;
    }
  }

  /**
   * Builds a document holding only schema defaults, following refs. Objects where no property
   * yields a default give null, so nested object schemas without defaults add nothing to the
   * merge.
   */
  private static JsonNode generateJsonFromDefaults(Swagger swagger, Object schema) {
    if (schema instanceof RefProperty) {
      Optional<Property> refResolved = GetSchemaForRef(swagger, (RefProperty) schema);
      if (refResolved.isPresent()) {
        return generateJsonFromDefaults(swagger, refResolved.get());
      }
    } else if (schema instanceof ObjectProperty || schema instanceof ModelImpl) {
      ObjectNode node = ApiToolkitConstants.MAPPER.createObjectNode();
      BiConsumer<String, Property> populateNode = (key, property) -> {
        JsonNode child = generateJsonFromDefaults(swagger, property);
        if (child != null) {
          node.set(key, child);
        }
      };

      if (schema instanceof ObjectProperty) {
        if (((ObjectProperty) schema).getProperties() != null) {
          ((ObjectProperty) schema).getProperties().forEach(populateNode);
        }
      } else if (schema instanceof ModelImpl) {
        if (((ModelImpl) schema).getProperties() != null) {
          ((ModelImpl) schema).getProperties().forEach(populateNode);
        }
      }
      if (node.size() == 0) {
        // Don't return empty objects
        return null;
      }
      return node;
    } else if (schema instanceof Property) {
      Object defaultValue = getSchemaDefaultValue((Property) schema);
      if (defaultValue == null) {
        return null;
      }
      if (schema instanceof StringProperty) {
        return new TextNode((String) defaultValue);
      } else if (schema instanceof LongProperty) {
        return new LongNode((Long)defaultValue);
      } else if (schema instanceof BooleanProperty) {
        return BooleanNode.valueOf((Boolean) defaultValue);
      } else if (schema instanceof IntegerProperty) {
        // IntegerProperty defaults were already widened to Long by getSchemaDefaultValue, hence
        // the Long cast and LongNode.
        return new LongNode((Long)defaultValue);
      } else if (schema instanceof DoubleProperty) {
        return new DoubleNode((Double)defaultValue);
      } else if (schema instanceof FloatProperty) {
        // Float defaults likewise arrive already widened to Double.
        return new DoubleNode((Double)defaultValue);
      }
    }
    return null;
  }
  
}
