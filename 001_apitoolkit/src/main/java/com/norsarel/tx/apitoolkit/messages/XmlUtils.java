/*
 * Flattens XML, usually a SOAP message, into a sorted map whose keys are dot-joined element paths,
 * and rebuilds XML from such maps. In the keys, ".@name" segments hold attributes and namespace
 * declarations, and "#n#" markers give an element's child position. Parsing streams through a StAX
 * reader, tracking the open-element path on a stack and per-path child counts; generateKey and
 * resolveExistingKeys turn these into keys, renaming earlier keys once an element gains a second
 * child. Writing pulls the namespace entries out, orders the rest with the shared comparator so
 * child positions come before depth, and lets writeXmlElements open and close tags by diffing
 * consecutive keys. All StAX work shares one static input factory and one output factory, with DTD
 * and external entity support switched off. A separate path parses text into a DOM Document,
 * optionally after rewriting prefixes through a namespace mapping, and serializes a Document back
 * to text.
 */
package com.norsarel.tx.apitoolkit.messages;

import com.norsarel.tx.apitoolkit.utils.map.MapUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLOutputFactory2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import reactor.core.publisher.Mono;

public class XmlUtils {
    /**
     * Matched with endsWith against a full key such as "Body.@xmlns", so it marks a default
     * namespace declaration but not a prefixed one like "Body.@xmlns:p".
     */
    public static final String XMLNS = "@xmlns";
    /**
     * Marks a prefixed namespace declaration key; the text after it is the prefix, so
     * "Envelope.@xmlns:soap" yields "soap".
     */
    public static final String XMLNSC = "@xmlns:";
    /**
     * Exclusive upper bound for subMap ranges: since 't' follows 's', every key starting with a
     * tier prefix plus ".@xmlns" sorts between that prefix plus DXMLNS and that prefix plus this
     * value, so one subMap call collects all of that tier's namespace declarations.
     */
    public static final String XMLNT = ".@xmlnt";
    public static final String FORMAT = " ={}: {}";
    public static final String DXMLNS = ".@xmlns";

    /**
     * Map key under which XmlToDOM stores true when the parsed text starts with an XML
     * declaration; DOMToXMLString writes a declaration only when its Boolean argument is true, so
     * passing this entry's value keeps it.
     */
    public static final String XML_COMMENT_PRESENT = "*XmlCommentPresent";
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Also reused for writer close failures in both SortedMapToXml overloads.
     */
    public static final String COULD_NOT_CLOSE_XMLSTREAM_READER = "Could not close XMLStreamReader, ";

    /**
     * Shared by every parse in this class; ensureSecurity re-checks its settings before each
     * reader is created because the factory is mutable static state.
     */
    private static XMLInputFactory xmlInputFactory = XMLInputFactory2.newFactory();
    private static XMLOutputFactory xmlOutputFactory = XMLOutputFactory2.newFactory();

    /**
     * Group 1 captures the alias, possibly empty, and group 2 the namespace URI still wrapped in
     * double quotes, which normalizeNs strips before lookup.
     */
    private static final Pattern SoapNamespacePattern = Pattern.compile("xmlns:([^\\s=]*)=(\"http://schemas\\.xmlsoap\\.org/soap/envelope/\")");
    public static final String SOAP_NAMESPACE_DEFAULT = "SOAP-ENV";

    /**
     * Orders map entries for writing: sequence markers decide first, depth second.
     * Collections.sort is stable, so entries this comparator ties keep the TreeMap's lexicographic
     * order, which places an element's own entry before its ".@" attribute entries.
     */
    private static Comparator<Map.Entry<String, Object>> xmlComparator;

    static {
        // Same settings that ensureSecurity restores before each parse.
        xmlInputFactory.setProperty("javax.xml.stream.supportDTD", false);
        xmlInputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);

        xmlComparator = (entry1, entry2) ->
        {
            // Split entity key on '.' elements into separate arrays could contain sequence number
            // as "#n#"
            String key1 = entry1.getKey();
            String key2 = entry2.getKey();
            // Attribute and namespace suffixes are cut off so "a.b.@id" compares as the element
            // path "a.b".
            String[] key1Parts = key1.contains(".@")
                    ? org.apache.commons.lang3.StringUtils.substringBefore(key1, ".@").split("\\.")
                    : key1.split("\\.");
            String[] key2Parts = key2.contains(".@")
                    ? org.apache.commons.lang3.StringUtils.substringBefore(key2, ".@").split("\\.")
                    : key2.split("\\.");

            // iterate over each key parts looking for differences in the sequence number so we can sort
            // by sequence then by depth
            for (int i = 0; i < key1Parts.length && i < key2Parts.length; i++) {
                // Only a segment ending in "#digits#" carries a position: "item#3#" yields "3" by
                // cutting the trailing '#' and then taking what follows the remaining last '#'.
                // Unmarked segments count as position 0.
                String k1 = key1Parts[i].matches(".*#[0-9]+#$")
                        ? org.apache.commons.lang3.StringUtils.substringAfterLast(org.apache.commons.lang3.StringUtils.substringBeforeLast(key1Parts[i], "#"), "#")
                        : "0";
                String k2 = key2Parts[i].matches(".*#[0-9]+#$")
                        ? org.apache.commons.lang3.StringUtils.substringAfterLast(org.apache.commons.lang3.StringUtils.substringBeforeLast(key2Parts[i], "#"), "#")
                        : "0";
                int val1 = Integer.parseInt(k1);
                int val2 = Integer.parseInt(k2);
                // The first segment whose positions differ decides. For example "a#1#.b" against
                // "a.c.d" gives 1 - 0, so the longer key "a.c.d" sorts first because it belongs to
                // the earlier child.
                if (val1 != val2) {
                    return val1 - val2;
                }
            }
            // Equal positions along the shared segments put the shallower path first, so a
            // parent's entry precedes its children's.
            return key1Parts.length - key2Parts.length;
        };
    }

    /**
     * Builds a reusable parser for a body string: the body is parsed once per prefix/envelope
     * pair, each into a fresh temp map that is then merged into the result, with later pairs
     * overwriting equal keys.
     */
    public static Function<String, Mono<SortedMap<String, Object>>> XmlToSortedMapF(Map<String, String> prefixEnvelopePairs) {
        return (String body) -> {
            SortedMap<String, Object> tempResult = new TreeMap<>();
            SortedMap<String, Object> result = new TreeMap<>();
            List<String> errors = new LinkedList<>();

            for (Map.Entry<String, String> entry : prefixEnvelopePairs.entrySet()) {
                // body.getBytes() uses the platform default charset; a new stream is made per pair
                // since each parse consumes its input.
                XmlToSortedMap(entry.getKey(), entry.getValue(), new ByteArrayInputStream(body.getBytes()), tempResult, errors);
                result.putAll(tempResult);
                tempResult.clear();
            }

            // errors is shared by all pairs, so a single failing parse turns the whole result into
            // an error even though the other pairs' keys were collected.
            if (errors.isEmpty()) {
                return Mono.just(result);
            } else {
                return Mono.error(new Exception("xml invalid"));
            }
        };
    }

    /**
     * Without a namespace mapping, resolveNamespacePrefix keeps each element's own document
     * prefix.
     */
    public static void XmlToSortedMap(String prefixParm, String envelopeParm, InputStream xmlInput, SortedMap<String, Object> destinationMap, List<String> errors) {
        XmlToSortedMap(prefixParm, envelopeParm, xmlInput, destinationMap, errors, null);
    }

    public static String normalizeNs(String fullNs) {
        fullNs = fullNs.replaceAll("\"", "");
        return org.apache.commons.lang3.StringUtils.stripEnd(fullNs, "/");
    }

    /**
     * Returns the prefix, with trailing colon, for the body's SOAP envelope namespace. When no
     * xmlns declaration binds that namespace the result is "SOAP-ENV:", and only the first match
     * in the text is used.
     */
    public static String resolveNamespacePrefix(Map<String, String> namespaceMapping, String body) {
        Matcher soapns = SoapNamespacePattern.matcher(body);
        String namespace = "SOAP-ENV:";
        if (soapns.find()) {
            // we always assume 'SOAP-ENV' when missing the alias on xmlns:##  = "soap body reference"
            String alias = soapns.group(1);
            String fullNs = soapns.group(2);
            namespace = resolveNamespacePrefix(namespaceMapping, fullNs, alias);
        }
        return namespace;
    }

    public static String resolveNamespacePrefix(Map<String, String> namespaceMapping, String namespace, String defaultAlias) {
        // A blank alias means the default namespace, so no colon is added.
        if (org.apache.commons.lang3.StringUtils.isBlank(defaultAlias)) {
            defaultAlias = "";
        } else {
            defaultAlias += ":";
        }

        if (namespaceMapping == null) {
            return defaultAlias;
        }

        // The URI is normalized first, so mapping keys must be stored without quotes or trailing
        // slashes.
        String mappedAlias = namespaceMapping.get(normalizeNs(namespace));

        if (null == mappedAlias) {
            return defaultAlias;
        }

        // A mapped value that is present but blank removes the prefix rather than falling back to
        // the alias.
        if (org.apache.commons.lang3.StringUtils.isBlank(mappedAlias)) {
            return "";
        }

        return mappedAlias + ":";
    }

    /**
     * Streams the document once, keeping the open element names on a stack. Each start element
     * gets a key that generateKey builds from the stack and the per-path child counts in arrays,
     * and resolveExistingKeys adjusts earlier keys. Text and attributes are stored under that key,
     * and whatever was collected reaches destinationMap even when parsing fails partway.
     */
    public static void XmlToSortedMap(String prefixParm, String envelopeParm, InputStream xmlInput, SortedMap<String, Object> destinationMap, List<String> errors, Map<String, String> namespaceMapping) {
        // Maps each open element's unnumbered path to how many child elements have started inside
        // it; generateKey turns a count n above 1 into the marker "#(n-1)#" on that segment.
        SortedMap<String, Integer> arrays = new TreeMap<>();
        SortedMap<String, Object> output = new TreeMap<>();

        // Clean up the prefix
        String prefix = "";
        // "req. " becomes "req", so keys are joined with a single dot.
        if (null != prefixParm && prefixParm.length() > 0) {
            prefix = org.apache.commons.lang3.StringUtils.trim(prefixParm);
            prefix = org.apache.commons.lang3.StringUtils.removeEnd(prefix, ".");
        }

        // Clean up the envelope field
        String envelope = "";
        // May name a nested path such as "Envelope.Body". Only elements below that path are
        // emitted, and in their keys that path is replaced by the prefix.
        if (envelopeParm != null && !envelopeParm.isEmpty()) {
            // please notice that envelopeParm is the entire envelope ns as in ns:Envelope
            envelope = org.apache.commons.lang3.StringUtils.trim(envelopeParm);
            envelope = org.apache.commons.lang3.StringUtils.removeEnd(envelope, ".");
        }

        XMLStreamReader reader = null;
        boolean emit = false;
        // Do we need special handling because this is a real soap envelope?
        boolean isSoapEnvelope = envelopeParm != null && envelopeParm.endsWith(":Envelope");
        try {
            // Use a stack to manage current key
            Stack<String> stack = new Stack<>();

            // always initializing this string because the elements that it refers to
            // aren't guaranteed to be present.  It serves as the key for this set of
            // name/value
            String currentKey = "";

            ensureSecurity(xmlInputFactory);
            reader = xmlInputFactory.createXMLStreamReader(xmlInput);
            while (reader.hasNext()) {
                if (reader.isStartElement()) {
                    // Dots in names are turned into underscores next, since a dot is the key
                    // separator.
                    String namePrefix = resolveNamespacePrefix(namespaceMapping, reader.getNamespaceURI(), reader.getPrefix());
                    String name = namePrefix.isEmpty() ?
                                  reader.getName().getLocalPart() :
                                  org.apache.commons.lang3.StringUtils.join(new String[] {namePrefix, reader.getName().getLocalPart()});

                    name = org.apache.commons.lang3.StringUtils.replace(name, ".", "_");
                    String parentKey = org.apache.commons.lang3.StringUtils.join(stack, ".");
                    // Leading and trailing dots are trimmed so an empty prefix or an empty stack
                    // does not leave a stray separator.
                    parentKey = org.apache.commons.lang3.StringUtils.removeEnd(org.apache.commons.lang3.StringUtils.removeStart(org.apache.commons.lang3.StringUtils.join(new String[] {prefix, ".", parentKey}), "."), ".");
                    String candidate = org.apache.commons.lang3.StringUtils.removeStart(org.apache.commons.lang3.StringUtils.join(new String[] {parentKey, ".", name}), ".");
                    stack.push(name);
                    // Starts the child count for this element at 0. A later sibling with the same
                    // path starts from 0 again because the end element removed the earlier entry.
                    arrays.put(candidate, 0);
                    // Emitting happens only when the parent path starts with prefix.envelope; the
                    // envelope element itself and everything above it only feed the stack.
                    emit = org.apache.commons.lang3.StringUtils.startsWith(parentKey, org.apache.commons.lang3.StringUtils.removeEnd(org.apache.commons.lang3.StringUtils.removeStart(org.apache.commons.lang3.StringUtils.join(new String[] {prefix, ".", envelope}), "."), ".")) && !isSoapEnvelope;

                    if (!emit) {
                        // check if we have a namespace defined for the envelope element
                        if (candidate.equals(org.apache.commons.lang3.StringUtils.removeStart(org.apache.commons.lang3.StringUtils.join(new String[] {prefix, ".", envelope}), "."))) {
                            if (reader.getNamespaceCount() > 0) {
                                for (int i = 0; i < reader.getNamespaceCount(); i++) {
                                    String nsPrefix = resolveNamespacePrefix(namespaceMapping, reader.getNamespaceURI(i), reader.getNamespacePrefix(i));
                                    nsPrefix = org.apache.commons.lang3.StringUtils.removeEnd(nsPrefix, ":");
                                    String nsValue = reader.getNamespaceURI(i);
                                    String mapKey = nsPrefix.isEmpty() ?
                                                    org.apache.commons.lang3.StringUtils.join(new String[] {prefix, ".@xmlns"}) :
                                                    org.apache.commons.lang3.StringUtils.join(new String[] {prefix, ".@xmlns:", nsPrefix});
                                    logger.debug(FORMAT, mapKey, nsValue);
                                    output.put(mapKey, nsValue);
                                }
                            }
                        }
                    } else {
                        // Counts this element as another child of its parent; when the parent
                        // reaches 2, resolveExistingKeys below renames the first child's keys with
                        // "#0#".
                        if (arrays.containsKey(parentKey)) {
                            int value = arrays.get(parentKey);
                            arrays.put(parentKey, value + 1);
                        }

                        // Example with no prefix or envelope: in
                        // <r><i><x>1</x></i><i><x>2</x></i></r> the second <i> raises r's count to
                        // 2, so its key is "r#1#.i", and the earlier "r.i.x" is renamed to
                        // "r#0#.i.x".
                        currentKey = generateKey(prefix, envelope, stack, arrays);
                        resolveExistingKeys(prefix, envelope, stack, arrays, output);
                        // Placeholder so an empty element still appears. It is replaced by text,
                        // or removed once attributes, namespaces or children give the element
                        // other keys.
                        output.put(currentKey, null);

                        if (reader.getAttributeCount() > 0) {
                            for (int i = 0; i < reader.getAttributeCount(); i++) {
                                String attrPrefix = resolveNamespacePrefix(namespaceMapping, reader.getAttributeNamespace(i), reader.getAttributePrefix(i));

                                String attrName = attrPrefix.isEmpty() ?
                                                  reader.getAttributeName(i).getLocalPart() :
                                                  org.apache.commons.lang3.StringUtils.join(new String[] {attrPrefix, reader.getAttributeName(i).getLocalPart()});

                                String attrType = reader.getAttributeType(i);
                                String attrValue = reader.getAttributeValue(i);
                                // Attribute keys hang off the element key with ".@", as in
                                // "r.i.@id", or "r.i.@p:id" for a prefixed attribute.
                                String mapKey = org.apache.commons.lang3.StringUtils.join(new String[] {currentKey, ".@", attrName});
                                logger.debug(" ={}: {}, {}", mapKey, attrType, attrValue);
                                output.put(mapKey, attrValue);

                                logger.debug(FORMAT, currentKey, null);
                                // The null placeholder is dropped as soon as the element has an
                                // attribute, so the element is then represented by its attribute
                                // keys.
                                output.remove(currentKey);
                            }
                        }

                        // Declarations on emitted elements become pseudo-attributes "key.@xmlns"
                        // or "key.@xmlns:p", which writeXmlElements turns back into namespace
                        // declarations.
                        if (reader.getNamespaceCount() > 0) {
                            for (int i = 0; i < reader.getNamespaceCount(); i++) {
                                String nsPrefix = resolveNamespacePrefix(namespaceMapping, reader.getNamespaceURI(i), reader.getNamespacePrefix(i));
                                nsPrefix = org.apache.commons.lang3.StringUtils.removeEnd(nsPrefix, ":");
                                String nsValue = reader.getNamespaceURI(i);
                                String mapKey = nsPrefix.isEmpty() ?
                                                org.apache.commons.lang3.StringUtils.join(new String[] {currentKey, ".@xmlns"}) :
                                                org.apache.commons.lang3.StringUtils.join(new String[] {currentKey, ".@xmlns:", nsPrefix});
                                logger.debug(FORMAT, mapKey, nsValue);
                                output.put(mapKey, nsValue);

                                logger.debug(FORMAT, currentKey, null);
                                output.remove(currentKey);
                            }
                        }
                    }
                }
                // Start of an end element
                else if (reader.isEndElement()) {
                    // Built without sequence markers, matching the keys of arrays. Count entries
                    // for this element and its descendants are dropped, so a following sibling
                    // starts fresh.
                    String candidate = org.apache.commons.lang3.StringUtils.removeStart(org.apache.commons.lang3.StringUtils.join(new String[] {prefix, ".", org.apache.commons.lang3.StringUtils.join(stack, ".")}), ".");
                    Iterator<String> it = arrays.keySet().iterator();
                    while (it.hasNext()) {
                        if (it.next().startsWith(candidate)) {
                            it.remove();
                        }
                    }
                    stack.pop();
                    currentKey = generateKey(prefix, envelope, stack, arrays);
                }
                // Start of a value
                else if (reader.hasText() && !reader.isWhiteSpace() && emit) {
                    // A key ending in '#' means the current element already has two or more
                    // children, so text between those children is not stored.
                    if (currentKey.charAt(currentKey.length() - 1) != '#') {
                        logger.debug(FORMAT, currentKey, reader.getText());
                        output.put(currentKey, reader.getText());
                    }
                }
                reader.next();
            }
        } catch (XMLStreamException e) {
            String message = "Could not decode xml message, " + e.getMessage();
            logger.error("{}", message);
            errors.add(message);
            logger.error("", e);
        } finally {
            // Runs on failure too, so callers get the keys parsed before the error along with the
            // error message.
            destinationMap.putAll(output);

            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (XMLStreamException e) {
                String message = COULD_NOT_CLOSE_XMLSTREAM_READER + e.getMessage();
                logger.error("{}", message);
                errors.add(message);
                logger.error("", e);
            }
        }
    }

    /**
     * Resets DTD and external entity support to false on the shared factory if either reads
     * "true", so each reader is created with both off.
     */
    private static void ensureSecurity(XMLInputFactory xmlInputFactory) {
        if (xmlInputFactory.getProperty("javax.xml.stream.supportDTD").toString().equalsIgnoreCase("true")) {
            xmlInputFactory.setProperty("javax.xml.stream.supportDTD", false);
        }

        if (xmlInputFactory.getProperty("javax.xml.stream.isSupportingExternalEntities").toString().equalsIgnoreCase("true")) {
            xmlInputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
        }
    }

    /**
     * Joins the stack segments under the prefix, replaces the prefix.envelope part with the
     * prefix, and gives each segment whose child count n exceeds 1 the marker "#(n-1)#". With
     * prefix "req", envelope "Envelope.Body", stack Envelope, Body, Foo and a count of 2 on Body,
     * the key goes "req.Envelope", then "req.Envelope.Body" becomes "req", then "req#1#", then
     * "req#1#.Foo".
     */
    private static String generateKey(String prefix, String envelope, Stack<String> stack, SortedMap<String, Integer> arrays) {
        String currentKey = prefix;
        // Tracks the unnumbered path used to look up arrays, kept in step with the numbered key.
        String arraysKey = prefix;
        for (String node : stack) {
            arraysKey = org.apache.commons.lang3.StringUtils.removeStart(org.apache.commons.lang3.StringUtils.joinWith(".", arraysKey, node), ".");
            currentKey = org.apache.commons.lang3.StringUtils.removeStart(org.apache.commons.lang3.StringUtils.joinWith(".", currentKey, node), ".");

            // Drop the envelope segment from the key
            currentKey = org.apache.commons.lang3.StringUtils.replace(currentKey,
                                                                     org.apache.commons.lang3.StringUtils.removeEnd(
                                                                             org.apache.commons.lang3.StringUtils.removeStart(
                                                                                     org.apache.commons.lang3.StringUtils.join(new String[] {prefix, ".", envelope}), "."), "."), prefix);

            // Each prefix of the stack path has an entry here, because each start element adds its
            // own path and end elements remove only paths at or below themselves.
            int index = arrays.get(arraysKey);
            if (index > 1) {
                currentKey = org.apache.commons.lang3.StringUtils.join(new Serializable[] {currentKey, "#", index - 1, "#"});
            }
        }
        return currentKey;
    }

    /**
     * Walks the stack path as generateKey does and keeps earlier keys in line with it. When a
     * segment's count is exactly 2, its second child has just started, so keys written for the
     * first child without a marker are renamed with "#0#". It also removes null placeholders of
     * ancestors, which now have children.
     */
    private static void resolveExistingKeys(String prefix, String envelope, Stack<String> stack, SortedMap<String, Integer> arrays, SortedMap<String, Object> output) {
        String arraysKey = prefix;
        String tempKey = prefix;
        for (String node : stack) {
            arraysKey = org.apache.commons.lang3.StringUtils.removeStart(org.apache.commons.lang3.StringUtils.joinWith(".", arraysKey, node), ".");
            tempKey = org.apache.commons.lang3.StringUtils.removeStart(org.apache.commons.lang3.StringUtils.joinWith(".", tempKey, node), ".");

            // Drop the envelope segment from the key
            tempKey = org.apache.commons.lang3.StringUtils.replace(tempKey,
                                                                   org.apache.commons.lang3.StringUtils.removeEnd(
                                                                           org.apache.commons.lang3.StringUtils.removeStart(
                                                                                   org.apache.commons.lang3.StringUtils.join(new String[] {prefix, ".", envelope}), "."), "."), prefix);

            int index = arrays.get(arraysKey);
            // Renaming is needed only at the step from one child to two; from the third child on,
            // earlier children already carry markers.
            if (index == 2) {
                Map<String, Object> tempMap = new HashMap<>();
                Set<String> keysToRemove = new HashSet<>();
                for (String key : output.subMap(tempKey, tempKey + '\uFFFF').keySet()) {
                    if (key.startsWith(tempKey)) {
                        // Keys with a marker directly after this segment belong to numbered
                        // children and stay as they are; ".@" keys are this element's own
                        // attributes and namespaces, not a child's.
                        if (!org.apache.commons.lang3.StringUtils.substringAfter(key, tempKey).startsWith("#")) {
                            if (!org.apache.commons.lang3.StringUtils.substringAfter(key, tempKey).startsWith(".@")) {
                                // Example: tempKey "r" and key "r.i.x" give "r#0#.i.x".
                                String newKey = org.apache.commons.lang3.StringUtils.join(new String[] {tempKey, "#0#", org.apache.commons.lang3.StringUtils.substringAfter(key, tempKey)});
                                // The key equal to tempKey itself would become "r#0#", which ends
                                // in '#', so the element's own placeholder is not renamed.
                                if (newKey.charAt(newKey.length() - 1) != '#') {
                                    Object value = output.get(key);
                                    tempMap.put(newKey, value);
                                    logger.debug(FORMAT, key, value);
                                    logger.debug(FORMAT, newKey, value);
                                    keysToRemove.add(key);
                                }
                            }
                        }
                    }
                }
                // Removal and insertion happen after the loop because the subMap is a live view of
                // output and cannot be changed while it is being iterated.
                keysToRemove.forEach(output::remove);
                output.putAll(tempMap);
            }
            // Moves tempKey to the numbered form, so deeper segments and the placeholder check
            // below use the same key generateKey produced.
            if (index > 1) {
                tempKey = org.apache.commons.lang3.StringUtils.join(new Serializable[] {tempKey, "#", index - 1, "#"});
            }
            // An ancestor still holding a null placeholder now has a child below it, so the
            // placeholder is removed; keys that hold a value are kept.
            if (output.containsKey(tempKey) && output.get(tempKey) == null) {
                logger.debug(" -{}:", tempKey);
                output.remove(tempKey);
            }
        }
    }

    /**
     * Convenience form without an envelope tier prefix.
     */
    public static void SortedMapToXml(String soapNamespace, String headerPrefix, String bodyPrefix, SortedMap<String, Object> input, OutputStream output, List<String> errors) {
        SortedMapToXml(soapNamespace, null, headerPrefix, bodyPrefix, input, output, errors);
    }

    // the envelopePrefix is not intended to be the envelope ns:element but instead just the ns: part
    public static void SortedMapToXml(String soapNamespace, String envelopePrefix, String headerPrefix, String bodyPrefix, SortedMap<String, Object> input, OutputStream output, List<String> errors) {
        XMLStreamWriter writer = null;

        try {
            writer = xmlOutputFactory.createXMLStreamWriter(output);
            // On this early return the writer exists but nothing has been written; the finally
            // block still closes it.
            if (soapNamespace == null || soapNamespace.isEmpty()) {
                errors.add("Soap namespace cannot be null or empty");
                return;
            }
            // Null tier prefixes become empty, and writeXmlElements writes nothing for an empty
            // prefix.
            headerPrefix = headerPrefix == null ? "" : headerPrefix;
            bodyPrefix = bodyPrefix == null ? "" : bodyPrefix;

            Map<String, Object> envelopeNs = new TreeMap<>();
            Map<String, Object> headerNs = new TreeMap<>();
            Map<String, Object> bodyNs = new TreeMap<>();

            // Collect the namespace declarations of the envelope, header and body
            envelopeNs.putAll(input.subMap(envelopePrefix + DXMLNS, envelopePrefix + XMLNT));
            headerNs.putAll(input.subMap(headerPrefix + DXMLNS, headerPrefix + XMLNT));
            bodyNs.putAll(input.subMap(bodyPrefix + DXMLNS, bodyPrefix + XMLNT));

            // Removing them keeps the declarations from being written again as ordinary attributes
            // by writeXmlElements.
            envelopeNs.forEach((s, o) -> input.remove(s));
            headerNs.forEach((s, o) -> input.remove(s));
            bodyNs.forEach((s, o) -> input.remove(s));

            // Copied into a list because writing follows the comparator's order, not the map's.
            ArrayList<Map.Entry<String, Object>> entries = new ArrayList<>(input.entrySet());

            Collections.sort(entries, xmlComparator);

            // check for SOAP alias
            String soapPrefix = SOAP_NAMESPACE_DEFAULT;
            // A prefixed envelope declaration whose value equals soapNamespace supplies the SOAP
            // prefix, so "env.@xmlns:soap" bound to that namespace makes the tags "soap:Envelope".
            for (Map.Entry<String, Object> e : envelopeNs.entrySet()) {
                if (soapNamespace.equals(e.getValue()) && e.getKey().contains(XMLNSC)) {
                    soapPrefix = e.getKey().substring(e.getKey().indexOf(XMLNSC) + XMLNSC.length());
                    break;
                }
            }

            logger.debug(" *start: {}:{}", soapPrefix, "Envelope");
            writer.writeStartElement(soapPrefix, "Envelope", soapNamespace);

            logger.debug(" *namespace: {}={}", soapPrefix, soapNamespace);
            // writeStartElement with a URI does not declare it unless namespace repairing is on,
            // which this factory is never asked to enable, so the declaration is written
            // explicitly.
            writer.writeNamespace(soapPrefix, soapNamespace);

            for (Map.Entry<String, Object> e : envelopeNs.entrySet()) {
                // The SOAP namespace itself is skipped here since it was declared just above.
                if (e.getKey().contains(XMLNSC) && !e.getValue().equals(soapNamespace)) {
                    String key = e.getKey().substring(e.getKey().indexOf(XMLNSC) + XMLNSC.length());
                    writer.writeNamespace(key, e.getValue().toString());
                }

                // if we have a default namespace for this tier on the entire input map then notice it
                if (e.getKey().endsWith(XMLNS) && !e.getValue().equals(soapNamespace)) {
                    writer.writeDefaultNamespace(e.getValue().toString());
                }
            }

            logger.debug(" *start: {}:{}", soapPrefix, "Header");
            writer.writeStartElement(soapPrefix, "Header", soapNamespace);
            for (Map.Entry<String, Object> e : headerNs.entrySet()) {
                if (e.getKey().contains(XMLNSC)) {
                    String key = e.getKey().substring(e.getKey().indexOf(XMLNSC) + XMLNSC.length());
                    writer.writeNamespace(key, e.getValue().toString());
                }

                // if we have a default namespace for this tier on the entire input map then notice it
                if (e.getKey().endsWith(XMLNS)) {
                    writer.writeDefaultNamespace(e.getValue().toString());
                }
            }
            // Each call scans the full sorted list and writes only the entries matching its tier
            // prefix.
            writeXmlElements(entries, headerPrefix, writer);
            logger.debug(" *end");

            // Closes Header before Body is opened.
            writer.writeEndElement();
            logger.debug(" *start: {}:{}", soapPrefix, "Body");
            writer.writeStartElement(soapPrefix, "Body", soapNamespace);
            for (Map.Entry<String, Object> e : bodyNs.entrySet()) {
                if (e.getKey().contains(XMLNSC)) {
                    String key = e.getKey().substring(e.getKey().indexOf(XMLNSC) + XMLNSC.length());
                    writer.writeNamespace(key, e.getValue().toString());
                }

                // if we have a default namespace for this tier on the entire input map then notice it
                if (e.getKey().endsWith(XMLNS)) {
                    writer.writeDefaultNamespace(e.getValue().toString());
                }
            }
            writeXmlElements(entries, bodyPrefix, writer);
            logger.debug(" *end");
            writer.writeEndElement();
        } catch (XMLStreamException e) {
            String message = "Error writing XML, " + e.getMessage();
            logger.error("{}", message);
            errors.add(message);
            logger.error("", e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                String message = COULD_NOT_CLOSE_XMLSTREAM_READER + e.getMessage();
                logger.error("{}", message);
                errors.add(message);
                logger.error("", e);
            }
        }
    }

    /**
     * Writes the entries under xmlPrefix as a bare fragment, with no SOAP wrapper and no separate
     * namespace extraction; xmlns entries become declarations inside writeXmlElements.
     */
    public static void SortedMapToXml(String xmlPrefix, SortedMap<String, Object> input, OutputStream output, List<String> errors) {
        XMLStreamWriter writer = null;

        try {
            writer = xmlOutputFactory.createXMLStreamWriter(output);
            ArrayList<Map.Entry<String, Object>> entries = new ArrayList<>(MapUtils.getPrefixedEntries(xmlPrefix, input).entrySet());

            Collections.sort(entries, xmlComparator);
            writeXmlElements(entries, xmlPrefix, writer);
        } catch (XMLStreamException e) {
            String message = "Error writing XML, " + e.getMessage();
            logger.error("{}", message);
            errors.add(message);
            logger.error("", e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                String message = COULD_NOT_CLOSE_XMLSTREAM_READER + e.getMessage();
                logger.error("{}", message);
                errors.add(message);
                logger.error("", e);
            }
        }
    }

    /**
     * Turns sorted flat entries back into nested tags by comparing each key with the previous one.
     * The part where the previous key differs says how many elements to close, and the part where
     * the current key differs says which to open. Element text is buffered so it follows all of
     * the element's attributes, and nesting counts open tags so any left open are closed at the
     * end.
     */
    private static void writeXmlElements(ArrayList<Map.Entry<String, Object>> entries, String prefix, XMLStreamWriter writer) throws XMLStreamException {
        String previousKey = "";
        String elementValue = "";
        int nesting = 0;
        // Accepts "prefix." or "prefix#n#." at the start, quoting the prefix so characters such as
        // '.' match literally.
        String regex = org.apache.commons.lang3.StringUtils.join(new String[] {"^\\Q", prefix, "\\E(#[0-9]+#)?\\."});
        Pattern pattern = Pattern.compile(regex);

        for (Map.Entry<String, Object> entry : entries) {
            String currentKey = entry.getKey();
            Matcher matcher = pattern.matcher(currentKey);
            // An empty prefix skips every entry, and entries outside the prefix are ignored.
            if (!prefix.isEmpty() && matcher.find()) {
                // A marker after the prefix stays in the relative key, so "req#1#.Foo" becomes
                // "#1#.Foo"; the marker checks below step past it.
                currentKey = org.apache.commons.lang3.StringUtils.removeStart(org.apache.commons.lang3.StringUtils.substringAfter(currentKey, prefix), ".");
            } else {
                continue;
            }

            // Remove attribute definition from keys
            String previousElement = previousKey.contains(".@")
                                     ? org.apache.commons.lang3.StringUtils.substringBefore(previousKey, ".@")
                                     : previousKey;
            String currentElement = currentKey.contains(".@")
                                    ? org.apache.commons.lang3.StringUtils.substringBefore(currentKey, ".@")
                                    : currentKey;

            // Normalize nesting elements
            String toEnd = "";
            String toStart = "";
            String match = "";
            // difference returns the tail of currentElement from the first differing character,
            // which can start in the middle of a segment or inside a marker.
            toStart = org.apache.commons.lang3.StringUtils.removeStart(org.apache.commons.lang3.StringUtils.difference(previousElement, currentElement), ".");
            // A tail that starts in a marker means a new child of the same parent: from "a#0#.b"
            // to "a#1#.c" the tail "1#.c" leaves only "c" to open.
            if (toStart.matches("^#?[0-9]+#\\..*")) {
                toStart = org.apache.commons.lang3.StringUtils.substringAfter(toStart, ".");
            } else if (!toStart.isEmpty()) {
                // Otherwise the tail is extended back to the start of its segment: from "a.bc" to
                // "a.bd.e" the tail "d.e" becomes "bd.e".
                match = org.apache.commons.lang3.StringUtils.substringBefore(currentElement, toStart);
                toStart = org.apache.commons.lang3.StringUtils.substring(currentElement, org.apache.commons.lang3.StringUtils.lastIndexOf(match, ".") + 1);
            }
            // Same logic in reverse; in the example above, the tail "c" of "a.bc" becomes "bc",
            // the element to close.
            toEnd = org.apache.commons.lang3.StringUtils.removeStart(org.apache.commons.lang3.StringUtils.difference(currentElement, previousElement), ".");
            if (toEnd.matches("^#?[0-9]+#\\..*")) {
                toEnd = org.apache.commons.lang3.StringUtils.substringAfter(toEnd, ".");
            } else if (!toEnd.isEmpty()) {
                match = org.apache.commons.lang3.StringUtils.substringBefore(previousElement, toEnd);
                toEnd = org.apache.commons.lang3.StringUtils.substring(previousElement, org.apache.commons.lang3.StringUtils.lastIndexOf(match, ".") + 1);
            }
            // Pending text must be written before the structure changes so it lands inside its own
            // element.
            if (((!toEnd.isEmpty()) || (!toStart.isEmpty())) && !elementValue.isEmpty()) {
                logger.debug(" *value: {}", elementValue);
                writer.writeCharacters(elementValue);
                elementValue = "";
            }

            // Close previous sibling tags
            if (!toEnd.isEmpty()) {
                // One end tag per segment of toEnd: "bc" closes one element, "x.y" closes two.
                for (int j = 0; j < org.apache.commons.lang3.StringUtils.countMatches(toEnd, ".") + 1; j++) {
                    nesting--;
                    logger.debug(" *end");
                    writer.writeEndElement();
                }
            }
            if (!toStart.isEmpty()) {
                for (String element : toStart.split("\\.")) {
                    nesting++;
                    // The marker only orders entries; the tag name is the part before it.
                    if (element.contains("#")) {
                        element = org.apache.commons.lang3.StringUtils.substringBefore(element, "#");
                    }
                    if (element.contains(":")) {
                        String elementPrefix = org.apache.commons.lang3.StringUtils.substringBefore(element, ":");
                        String elementName = org.apache.commons.lang3.StringUtils.substringAfter(element, ":");
                        logger.debug(" *start: {}:{}", elementPrefix, elementName);
                        // An empty namespace URI is passed, so the prefix must be declared by an
                        // xmlns entry, either in this fragment or on an enclosing Envelope, Header
                        // or Body.
                        writer.writeStartElement(elementPrefix, elementName, "");
                    } else {
                        logger.debug(" *start: {}", element);
                        writer.writeStartElement(element);
                    }
                }
            }
            // Null values, such as empty-element placeholders, become empty text and so write no
            // characters.
            String value = entry.getValue() != null ? entry.getValue().toString() : "";

            if (currentKey.contains(".@")) {
                String attribute = org.apache.commons.lang3.StringUtils.substringAfter(currentKey, ".@");
                // In case where attribute starts with xmlns, it's actually namespace
                if (org.apache.commons.lang3.StringUtils.startsWith(attribute, "xmlns")) {
                    String nsPrefix = org.apache.commons.lang3.StringUtils.substringAfter(attribute, "xmlns:");
                    logger.debug(" *namespace: {}={}", nsPrefix, value);
                    writer.writeNamespace(nsPrefix, value);
                } else if (attribute.contains(":")) {
                    String attrPrefix = org.apache.commons.lang3.StringUtils.substringBefore(attribute, ":");
                    String attrName = org.apache.commons.lang3.StringUtils.substringAfter(attribute, ":");
                    logger.debug(" *attribute: {}:{}={}", attrPrefix, attrName, value);
                    writer.writeAttribute(attrPrefix, "", attrName, value);
                } else {
                    logger.debug(" *attribute: {}={}", attribute, value);
                    writer.writeAttribute(attribute, value);
                }
            } else {
                // Deferred rather than written now, because the element's attribute entries sort
                // after its own entry and attributes must be written before any content.
                elementValue = value;
            }

            previousKey = currentKey;
        }

        // Flush the element value
        if (!elementValue.isEmpty()) {
            logger.debug(" *value: {}", elementValue);
            writer.writeCharacters(elementValue);
        }

        // Close remaining tags
        for (int i = 0; i < nesting; i++) {
            writer.writeEndElement();
        }
    }

    /**
     * Copies the document event by event through a fresh writer, replacing each element, attribute
     * and namespace-declaration prefix with the one resolveNamespacePrefix gives while keeping the
     * original URIs. On a stream error the error is recorded and the text written so far is
     * returned.
     */
    private static String normalizeAllNs(String xmlInput, List<String> errors, Map<String, String> namespaceMapping) {
        InputStream xmlInputStream = new ByteArrayInputStream(xmlInput.getBytes());
        final ByteArrayOutputStream outputBody = new ByteArrayOutputStream();
        XMLStreamWriter writer = null;
        XMLStreamReader reader = null;
        try {
            writer = xmlOutputFactory.createXMLStreamWriter(outputBody);
            ensureSecurity(xmlInputFactory);
            reader = xmlInputFactory.createXMLStreamReader(xmlInputStream);

            while (reader.hasNext()) {
                if (reader.isStartElement()) {
                    String namePrefix = resolveNamespacePrefix(namespaceMapping, reader.getNamespaceURI(), reader.getPrefix());
                    // resolveNamespacePrefix returns "p:" or "", so the trailing colon is cut to
                    // get the bare prefix.
                    String resolvedPrefix = namePrefix.contains(":") ?
                                            namePrefix.substring(0, namePrefix.length() - 1) :
                                            namePrefix;

                    writer.writeStartElement(resolvedPrefix, reader.getName().getLocalPart(), reader.getNamespaceURI());
                    for (int i = 0; i < reader.getAttributeCount(); i++) {
                        namePrefix = resolveNamespacePrefix(namespaceMapping, reader.getAttributeNamespace(i), reader.getAttributePrefix(i));
                        resolvedPrefix = namePrefix.contains(":") ?
                                         namePrefix.substring(0, namePrefix.length() - 1) :
                                         namePrefix;
                        writer.writeAttribute(resolvedPrefix, reader.getAttributeNamespace(i), reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                    }
                    // Declarations are re-emitted under their mapped prefixes so the renamed
                    // prefixes on the element and attributes stay bound.
                    for (int i = 0; i < reader.getNamespaceCount(); i++) {
                        // A blank resolved prefix is written as the default namespace
                        namePrefix = resolveNamespacePrefix(namespaceMapping, reader.getNamespaceURI(i), reader.getNamespacePrefix(i));
                        resolvedPrefix = namePrefix.contains(":") ?
                                         namePrefix.substring(0, namePrefix.length() - 1) :
                                         namePrefix;
                        if (org.apache.commons.lang3.StringUtils.isBlank(resolvedPrefix)) {
                            writer.writeDefaultNamespace(reader.getNamespaceURI(i));
                        } else {
                            writer.writeNamespace(resolvedPrefix, reader.getNamespaceURI(i));
                        }
                    }
                } else if (reader.isEndElement()) {
                    writer.writeEndElement();
                } else if (reader.hasText()) {
                    writer.writeCharacters(reader.getText());
                } else if (reader.isWhiteSpace()) {
                    writer.writeCharacters(reader.getText());
                }
                reader.next();
            }
        } catch (XMLStreamException e) {
            String message = "Error processing XML during namespace normalization, " + e.getMessage();
            logger.error("{}", message);
            errors.add(message);
            logger.error("", e);
        } finally {
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                String message = "Could not process XMLStream during namespace normalization, " + e.getMessage();
                logger.error("{}", message);
                errors.add(message);
                logger.error("", e);
            }
        }
        return outputBody.toString();
    }

    /**
     * Parses the text into a DOM Document stored under prefixParm, first renaming prefixes when a
     * non-empty mapping is given. On failure nothing is stored, and a message containing the full
     * input is added to errors.
     */
    public static void XmlToDOM(String prefixParm, String xmlInput, SortedMap<String, Object> destinationMap, List<String> errors, Map<String, String> namespaceMapping) {
        if (null != namespaceMapping && namespaceMapping.size() > 0) {
            xmlInput = normalizeAllNs(xmlInput, errors, namespaceMapping);
        }

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // These settings turn off DOCTYPE declarations, external entities, external DTD
            // loading, entity expansion and XInclude for this parse.
            dbf.setExpandEntityReferences(false);
            dbf.setXIncludeAware(false);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            final DocumentBuilder docBuilder = dbf.newDocumentBuilder();
            Document fullDoc = docBuilder.parse(new ByteArrayInputStream(xmlInput.getBytes()));
            destinationMap.put(prefixParm, fullDoc);

            // Only input that begins with the declaration, with nothing before it, sets the flag.
            if (xmlInput.startsWith("<?xml")) {
                destinationMap.put(XmlUtils.XML_COMMENT_PRESENT, true);
            }
        } catch (Exception e) {
            String message = "Unable to parse string as XML: " + xmlInput;
            logger.error("{}", message);
            errors.add(message);
            logger.error("Stack trace: ", e);
        }
    }

    /**
     * Serializes through an identity transform with indentation. The XML declaration is left out
     * unless xmlCommentPresent is true, so null counts as false.
     */
    public static String DOMToXMLString(Document doc, List<String> errors, Boolean xmlCommentPresent) {
        try {
            DOMSource domSource = new DOMSource(doc);
            final StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

            if (xmlCommentPresent == null || !xmlCommentPresent) {
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }

            transformer.transform(domSource, result);

            return writer.toString();
        } catch (TransformerException e) {
            String message = "Unable to transform Dom to XML String";
            logger.error("{}", message);
            errors.add(message);
            logger.error("Stack trace: ", e);
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Shared compiled pattern; group 1 is the alias and group 2 the quoted SOAP envelope URI.
     */
    public static Pattern getSoapNamespacePattern() {
        return SoapNamespacePattern;
    }

}
