/*
 * Flattens Java object graphs into string-keyed maps and queries or rewrites sorted maps that hold
 * such keys. Nested fields and map keys are joined with '.', and each collection or array element
 * becomes the array separator, its index and the separator again, so a key looks like
 * "order.items#0#.name". Lookups by prefix rely on SortedMap.subMap ranges that start at a prefix
 * and end just above it, so every matching key is read in order without a full scan. The
 * flattening walks fields by reflection and tracks the objects on the current path to stop at
 * cycles, and generateFormData turns one prefixed branch into application/x-www-form-urlencoded
 * text.
 */
package com.norsarel.tx.apitoolkit.utils.map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.norsarel.tx.apitoolkit.ThinContext;
import com.norsarel.tx.apitoolkit.messages.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import com.norsarel.tx.apitoolkit.messages.ModelConstants;

@Component
public class MapUtils {
  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  /**
   * Group 1 captures the leading segment of a child key, up to the first '.' or array separator:
   * "address.city" gives "address", "tags#0#" gives "tags".
   */
  private static Pattern ObjectChildPropertyNamePattern;
  static {
    ObjectChildPropertyNamePattern = Pattern.compile("^([^" + ModelConstants.ARRAY_SEPARATOR + "\\.]*)(\\.|"
        + ModelConstants.ARRAY_SEPARATOR + ")?");

  }

  private static final String ENCODING = "UTF-8";

  /**
   * Defaults are overlaid by fields, so when a key is in both maps the value from fields wins.
   */
  public static <T> SortedMap<String, T> getPrefixedEntriesOrDefaults(String prefix,
      SortedMap<String, T> fields, SortedMap<String, T> defaults) {
    return getPrefixedEntriesOrDefaults(prefix, fields, defaults, false);
  }

  public static <T> SortedMap<String, T> getPrefixedEntriesOrDefaults(String prefix,
      SortedMap<String, T> fields, SortedMap<String, T> defaults, boolean stripPrefix) {
    // Defaults go in first; the putAll that follows overwrites them with the field entries.
    SortedMap<String, T> outputMap = getPrefixedEntries(prefix, defaults, stripPrefix);
    outputMap.putAll(getPrefixedEntries(prefix, fields, stripPrefix));
    return outputMap;
  }

  // return a sortedmap of all entries
  // from a sortedmap that are prefixed by
  // ( and including ) prefix
  public static <T> SortedMap<String, T> getPrefixedEntries(String prefix, SortedMap<String, T> map) {
    return getPrefixedEntries(prefix, map, false);
  }

  /**
   * The half-open range [prefix, prefix + Character.MAX_VALUE) covers the keys that start with
   * prefix. With stripPrefix, prefix "a." turns "a.b" into "b", and the exact key "a." (empty
   * remainder) and null values are dropped. Without it, every matching entry is copied as is,
   * nulls included.
   */
  public static <T> SortedMap<String, T> getPrefixedEntries(String prefix, SortedMap<String, T> map,
      boolean stripPrefix) {
    SortedMap<String, T> subMap = map.subMap(prefix, prefix + Character.MAX_VALUE);
    SortedMap<String, T> outputMap = new ThinContext<>();
    if (stripPrefix) {
      for (Map.Entry<String, T> e : subMap.entrySet()) {
        String valueName = e.getKey().substring(prefix.length());
        if (valueName == null || valueName.isEmpty() || e.getValue() == null)
          continue;
        outputMap.put(valueName, e.getValue());
      }
    } else {
      outputMap.putAll(subMap);
    }
    return outputMap;
  }

  /**
   * Same selection as getPrefixedEntries, but the result is a plain TreeMap with natural String
   * ordering.
   */
  public static <T> SortedMap<String, T> getPrefixedEntriesSerial(String prefix, SortedMap<String, T> map,
      boolean stripPrefix) {
    SortedMap<String, T> subMap = map.subMap(prefix, prefix + Character.MAX_VALUE);
    SortedMap<String, T> outputMap = new TreeMap<>();
    if (stripPrefix) {
      for (Map.Entry<String, T> e : subMap.entrySet()) {
        String valueName = e.getKey().substring(prefix.length());
        if (valueName == null || valueName.isEmpty() || e.getValue() == null)
          continue;
        outputMap.put(valueName, e.getValue());
      }
    } else {
      outputMap.putAll(subMap);
    }
    return outputMap;
  }

  /**
   * Copies the branch under prefix into updateMap with prefix replaced by newPrefix; source keys
   * are not removed. With prefix "a" and newPrefix "x", "a.b" becomes "x.b" and "a" becomes "x".
   */
  @SuppressWarnings("unchecked")
  public static void getPrefixedUpdateExisting(String prefix, SortedMap<String, Object> map,
      SortedMap<String, Object> updateMap, String newPrefix, boolean changeObjPrefix) {
    // copy the matching entries into a new HashMap so the result
    // is detached from the source map
    Map<String, Object> subMap = new HashMap<>();
    // With changeObjPrefix, any key that starts with prefix matches, so "ab" matches "a".
    // Otherwise only the exact key, its '.' children and its array elements are taken.
    if (changeObjPrefix) {
      subMap.putAll(map.subMap(prefix, prefix + Character.MAX_VALUE));
    } else {
      // The upper bound '.' + 1 is '/', so this range holds exactly the keys whose next character
      // after prefix is '.'.
      subMap.putAll(map.subMap(prefix + '.', prefix + (char) ('.' + 1)));
      subMap.putAll(map.subMap(prefix + ModelConstants.ARRAY_SEPARATOR,
          prefix + (char) (ModelConstants.ARRAY_SEPARATOR.charAt(0) + 1)));

      if (map.containsKey(prefix))
        subMap.put(prefix, map.get(prefix));

    }

    StringBuilder sb = new StringBuilder(newPrefix);
    for (Map.Entry<String, Object> e : subMap.entrySet()) {
      // The builder is reused: it is cut back to newPrefix before each suffix is appended, so
      // suffixes never pile up.
      sb.setLength(newPrefix.length());
      updateMap.put(sb.append(e.getKey().substring(prefix.length())).toString(), e.getValue());
    }
  }

  /**
   * Renames within one map: each key from the iterator is stored again under newPrefix plus the
   * text after prefix, and the old key stays. Each key must start with prefix because the
   * substring is not checked. The iterator should not be a live view of this map, because put()
   * during iteration over a TreeMap view fails with ConcurrentModificationException.
   */
  public static void getPrefixedUpdateExisting(String prefix, SortedMap<String, Object> map,
      Iterator<String> iterator, String newPrefix) {
    StringBuilder sb = new StringBuilder(newPrefix);
    while (iterator.hasNext()) {
      String next = iterator.next();
      sb.setLength(newPrefix.length());
      map.put(sb.append(next.substring(prefix.length())).toString(), map.get(next));
    }
  }

  /**
   * Same copy as the changeObjPrefix branch above, but writes the subMap view straight into
   * updateMap and keeps only keys that really start with prefix.
   */
  public static void getPrefixedUpdateExistingArray(String prefix, SortedMap<String, Object> map,
      SortedMap<String, Object> updateMap, String newPrefix) {
    SortedMap<String, Object> subMap = map.subMap(prefix, prefix + Character.MAX_VALUE);
    StringBuilder sb = new StringBuilder(newPrefix);
    for (Map.Entry<String, Object> e : subMap.entrySet()) {
      if (e.getKey().startsWith(prefix)) {
        sb.setLength(newPrefix.length());
        updateMap.put(sb.append(e.getKey().substring(prefix.length())).toString(), e.getValue());
      }
    }
  }

  /**
   * Unlike the other iterator overload, keys that do not start with prefix are skipped instead of
   * being cut at the prefix length.
   */
  public static void getPrefixedUpdateExistingArray(String prefix, SortedMap<String, Object> map,
      Iterator<String> iterator, String newPrefix) {
    StringBuilder sb = new StringBuilder(newPrefix);
    while (iterator.hasNext()) {
      String next = iterator.next();
      if (next.startsWith(prefix)) {
        sb.setLength(newPrefix.length());
        map.put(sb.append(next.substring(prefix.length())).toString(), map.get(next));
      }
    }
  }

  public static <T> void removePrefixedMapEntries(String prefix, SortedMap<String, T> map) {
    // An empty prefix would match every key, so it removes nothing instead of clearing the map.
    if (prefix.isEmpty())
      return;
    // The keys are copied into a HashSet first, so removing them does not change the subMap view
    // while it is being iterated.
    Iterator<String> removeKeys = new HashSet<>(map.subMap(prefix, prefix + Character.MAX_VALUE).keySet()).iterator();
    while (removeKeys.hasNext()) {
      String next = removeKeys.next();
      map.remove(next);
    }
  }

  // merge map into map with prefix
  // Thus, mergeMapIntoMapWithPrefix(foo,bar,"foo.bar.baz.") copies
  // foo.a into bar.foo.bar.baz.a
  public static <T> SortedMap<String, T> mergeMapIntoMapWithPrefix(SortedMap<String, T> srcMap,
      SortedMap<String, T> dstMap, final String prefix) {
    // A null prefix is treated as "", which copies the source keys unchanged.
    String newPrefix = prefix;
    if (newPrefix == null) {
      newPrefix = "";
    }
    StringBuilder sb = new StringBuilder(newPrefix);
    for (Map.Entry<String, T> e : srcMap.entrySet()) {
      sb.setLength((newPrefix.length()));
      dstMap.put(sb.append(e.getKey()).toString(), e.getValue());
    }
    return dstMap;
  }

  /**
   * Returns the entries of one flattened array, keys starting with arrayKey plus the separator. A
   * null map gives null and a null key gives an empty map.
   */
  public static <T> SortedMap<String, T> getFieldsOfFlattenedArrayInMap(final SortedMap<String, T> srcMap,
      final String arrayKey) {
    SortedMap<String, T> filteredMap;

    if (srcMap == null)
      return null;
    if (arrayKey == null)
      return Collections.emptySortedMap();

    // any key in the range arr#~ .. arr#\uffff yields an empty result
    if (!srcMap
        .subMap(arrayKey + '#' + '~',
            arrayKey + ModelConstants.ARRAY_SEPARATOR + Character.MAX_VALUE)
        .isEmpty())
      return Collections.emptySortedMap();
    // The upper bound is the separator's next character, so only keys whose next character is the
    // separator fall in range.
    filteredMap = srcMap.subMap(arrayKey + ModelConstants.ARRAY_SEPARATOR,
        arrayKey + (char) (ModelConstants.ARRAY_SEPARATOR.charAt(0) + 1));

    // The result is a read-only view backed by srcMap, so later changes to srcMap show through it.
    return Collections.unmodifiableSortedMap(filteredMap);
  }

  /**
   * Gives the highest element index plus one, or 0 when none can be read. Null indexes leave gaps,
   * so this is not always the number of elements present.
   */
  public static <T> int getFlattenedArrayLength(final SortedMap<String, T> map, final String arrayKey) {
    SortedMap<String, T> arrayMap = getFieldsOfFlattenedArrayInMap(map, arrayKey);
    int length = 0;
    // With the array-aware comparator the last key is taken to hold the highest index:
    // "items#2#.name" yields "2", so the length is 3.
    if (map != null && map.comparator() == ThinContext.ArrayAwareComparator) {
      try {
        length = Integer
            .parseInt(StringUtils.substringBefore(
                StringUtils.substringAfter(arrayMap.lastKey(), arrayKey + ModelConstants.ARRAY_SEPARATOR),
                ModelConstants.ARRAY_SEPARATOR)) + 1;
      } catch (Exception e) {
        // An empty or null array map, or text that is not a number, lands here and gives 0.
        length = 0;
      }
    } else if (arrayMap != null) {
      // Under natural String order "items#10#" sorts before "items#9#", so the last key cannot be
      // trusted and every key is scanned for the maximum index.
      for (String key : arrayMap.keySet()) {
        String withoutPrefix = StringUtils.substringAfter(key, arrayKey);
        if (withoutPrefix.startsWith(ModelConstants.ARRAY_SEPARATOR)) {
          String indexString = withoutPrefix.substring(1);
          indexString = StringUtils.substringBefore(indexString, ModelConstants.ARRAY_SEPARATOR);
          try {
            int index = Integer.parseInt(indexString);
            if (index + 1 > length) {
              length = index + 1;
            }
          } catch (NumberFormatException ignore) {
          }
        }
      }
    }
    return length;
  }

  /**
   * Lists the distinct first-level property names under objectKey, sorted: keys
   * "user.address.city" and "user.tags#0#" give {"address", "tags"}.
   */
  public static <T> SortedSet<String> getFlattenedObjectDirectChildProperties(SortedMap<String, T> map,
      String objectKey) {
    SortedSet<String> propertyNames = new TreeSet<>();
    SortedMap<String, T> objectFields = getPrefixedEntries(objectKey, map);
    for (String key : objectFields.keySet()) {
      String childKey = StringUtils.substringAfter(key, objectKey + '.');
      // Keys with nothing after objectKey plus '.' name no child and are skipped.
      if (childKey.isEmpty())
        continue;
      Matcher propertyMatcher = ObjectChildPropertyNamePattern.matcher(childKey);
      if (propertyMatcher.find())
        propertyNames.add(propertyMatcher.group(1));
    }
    return propertyNames;
  }

  public static void flattenJavaObjectIntoMap(String prefix, Object obj, Map<String, Object> map) {
    String newPrefix = prefix;
    if (newPrefix == null) {
      newPrefix = "";
    }
    // A new identity map per call means no cycle tracking is shared between separate flattening
    // runs.
    IdentityHashMap<Object, Object> identMap = new IdentityHashMap<>();
    flattenJavaObjectDispatch(newPrefix, obj, map, identMap);
  }

  /**
   * Writes every entry under prefix + '.' as key=value pairs joined by '&', with each key and
   * value URL-encoded. Elements of one array are written in one go: keys "p.tags#0#"="a" and
   * "p.tags#1#"="b" give "tags=a&tags=b", or "tags=a%2Cb" when commaSeparateArrays is set, because
   * URLEncoder also encodes the comma.
   */
  public static void generateFormData(String prefix, StringBuilder result, SortedMap<String, Object> pushBackMap,
      boolean commaSeparateArrays) throws UnsupportedEncodingException {
    // This method handles application/x-www-form-urlencoded MIME type.
    // This form type can have key value pairs separated by the '&' character.
    // Array values are represented as repetitive keys with each key having
    // one element of the array.
    // With commaSeparateArrays the values are separated by comma
    // and the key appears only once.
    boolean first = true;
    SortedMap<String, Object> prefixedMap = pushBackMap.subMap(prefix + '.', prefix + (char) ('.' + 1));
    // Holds the element keys already written as part of an array, so later turns of the loop skip
    // them instead of writing them twice.
    List<String> processedArrKeys= new ArrayList<>();
    for (Map.Entry<String, Object> entry : prefixedMap.entrySet()) {
    	// This check comes before the '&' is added, so a skipped element leaves no stray
    	// separator.
    	if(processedArrKeys.contains(entry.getKey())){
    		continue;
    	}
      if (first)
        first = false;
      else
        result.append("&");

      String key = StringUtils.substringAfter(entry.getKey(), prefix + '.');

//Key Processing
      if (key.endsWith(ModelConstants.ARRAY_SEPARATOR)
          && key.substring(0, key.length() - 1).contains(ModelConstants.ARRAY_SEPARATOR)) {
        // arrHopefully.arr2.arrKey#1#
        String arrayPrefix = prefix + '.'
            + StringUtils.substringBefore(key, ModelConstants.ARRAY_SEPARATOR);
        // The array name is the key text before the first separator, so a nested "a.tags#0#" is
        // written under the name "a.tags".
        String arrKey = StringUtils.substringBefore(key, ModelConstants.ARRAY_SEPARATOR);
        Set<Map.Entry<String, Object>> values = prefixedMap
            .subMap(arrayPrefix + ModelConstants.ARRAY_SEPARATOR,
                arrayPrefix + (char) (ModelConstants.ARRAY_SEPARATOR.charAt(0) + 1))
            .entrySet();
        // number of values still to be written
        int x = values.size();
        if (commaSeparateArrays) {
          // If required to generate CSV, do so here.
          StringBuilder csvSep = new StringBuilder();
          for (Map.Entry<String, Object> val : values) {
            csvSep.append(val.getValue().toString());
            x--;
            //Add values to the list and do not process again
            processedArrKeys.add(val.getKey());
            // x counts the values still to write, so no separator follows the last one.
            if (x != 0)
              csvSep.append(',');
          }
          result.append(URLEncoder.encode(arrKey, ENCODING));
          result.append("=");
          result.append(URLEncoder.encode(csvSep.toString(), ENCODING));
        } else {
          for (Map.Entry<String, Object> val : values) {
            result.append(URLEncoder.encode(arrKey, ENCODING));
            result.append("=");
            result.append(URLEncoder.encode(val.getValue().toString(), ENCODING));
            x--;
            //Add values to the list and do not process again
            processedArrKeys.add(val.getKey());
            if (x != 0) {
              result.append("&");
            }
          }
        }
      } else {
        result.append(URLEncoder.encode(key, ENCODING));
        result.append("=");
        //Value Processing
        result.append(URLEncoder.encode(entry.getValue().toString(), ENCODING));
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static void flattenJavaObjectDispatch(String prefix, Object obj, Map<String, Object> map,
      Map<Object, Object> identMap) {
    // Objects are keyed by identity, and an object already on the current path is skipped, which
    // stops cycles.
    if (obj == null)
      return;
    if (identMap.containsKey(obj))
      return;
    identMap.put(obj, null);
    // Collections are tested before arrays and maps, and anything else is treated as a plain
    // object.
    if (obj instanceof Collection<?>) {
      flattenJavaProcessCollection(prefix, obj, map, identMap);
    } else if (obj.getClass().isArray()) {
      flattenJavaProcessArray(prefix, obj, map, identMap);
    } else if (obj instanceof Map<?, ?>) {
      flattenJavaProcessMap(prefix, obj, map, identMap);
    } else {
      flattenJavaProcessObject(prefix, obj, map, identMap);
    }
    // Removal after the visit limits the check to the current path, so an object reached by two
    // separate routes is flattened under both keys.
    identMap.remove(obj);
  }

  private static void flattenJavaProcessCollection(String prefix, Object obj, Map<String, Object> map,
      Map<Object, Object> identMap) {
    // Indexes follow the collection's iteration order.
    int index = 0;
    for (Object element : ((Collection<?>) obj)) {
      flattenJavaProcessElement(prefix, index, element, map, identMap);
      index++;
    }
  }

  private static void flattenJavaProcessArray(String prefix, Object obj, Map<String, Object> map,
      Map<Object, Object> identMap) {
    for (int index = 0; index < Array.getLength(obj); index++) {
      flattenJavaProcessElement(prefix, index, Array.get(obj, index), map, identMap);
    }
  }

  private static void flattenJavaProcessElement(String prefix, int index, Object element, Map<String, Object> map,
      Map<Object, Object> identMap) {
    // A null element is skipped but still uses its index, so [a, null, b] gives keys with indexes
    // 0 and 2.
    if (element == null)
      return;
    StringBuilder arrayPrefix = new StringBuilder(prefix).append(ModelConstants.ARRAY_SEPARATOR).append(index)
        .append(ModelConstants.ARRAY_SEPARATOR);
    flattenJavaObjectDispatch(arrayPrefix.toString(), element, map, identMap);
  }

  private static void flattenJavaProcessMap(String prefix, Object obj, Map<String, Object> dstMap,
      Map<Object, Object> identMap) {
    // Each map key's toString() becomes a '.'-joined segment, and null values are dropped by the
    // dispatcher.
    for (Object key : ((Map<?, ?>) obj).keySet()) {
      StringBuilder objectPrefix = new StringBuilder(prefix).append('.')
          .append(key.toString());
      flattenJavaObjectDispatch(objectPrefix.toString(), ((Map<?, ?>) obj).get(key), dstMap, identMap);
    }
  }

  private static void flattenJavaProcessObject(String prefix, Object obj, Map<String, Object> map,
      Map<Object, Object> identMap) {

    // Strings and boxed primitives are leaves stored under prefix; any other type, such as
    // BigDecimal, is taken apart field by field.
    if (obj instanceof String || obj instanceof Byte || obj instanceof Short || obj instanceof Integer
        || obj instanceof Long || obj instanceof Float || obj instanceof Double || obj instanceof Character
        || obj instanceof Boolean) {
      map.put(prefix, obj);
      return;
    }
    if (obj == null)
      return;

    // Fields declared in superclasses are included as well.
    Field[] fields = FieldUtils.getAllFields(obj.getClass());
    for (Field field : fields) {
      // skip transient and static fields
      if ((field.getModifiers() & (Modifier.TRANSIENT | Modifier.STATIC)) != 0)
        continue;
      JsonProperty fieldNameAnnotation = field.getAnnotation(JsonProperty.class);
      JsonPropertyDescription overrideAnnotation = field.getAnnotation(JsonPropertyDescription.class);
      String fieldName;
      // The name comes from JsonPropertyDescription's value first, then a non-empty JsonProperty
      // value, then the Java field name.
      if (overrideAnnotation != null) {
        fieldName = overrideAnnotation.value();
      } else if (fieldNameAnnotation != null && !fieldNameAnnotation.value().isEmpty()) {
        fieldName = fieldNameAnnotation.value();
      } else {
        fieldName = field.getName();
      }
      try {
        // readField with forceAccess true reads private fields too. A field that still cannot be
        // read is skipped without an error.
        Object fieldVal = FieldUtils.readField(field, obj, true);
        StringBuilder objectPrefix = new StringBuilder(prefix).append('.')
            .append(fieldName);
        flattenJavaObjectDispatch(objectPrefix.toString(), fieldVal, map, identMap);
      } catch (IllegalAccessException ignore) {
      }
    }
  }
}
