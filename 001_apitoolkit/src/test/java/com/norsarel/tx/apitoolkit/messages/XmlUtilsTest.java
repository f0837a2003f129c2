/*
 * Tests XmlUtils, which reads XML into a sorted map and writes it back. read parses a string with
 * XmlToSortedMap under a prefix, starting below the given dotted envelope path. Parse and write
 * messages go into the errors list of the test instance. SOAP and PLAIN are the fixed documents
 * checked in both directions.
 */
package com.norsarel.tx.apitoolkit.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class XmlUtilsTest {
    private static final String SOAP = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<SOAP-ENV:Header><h:Auth xmlns:h=\"urn:h\">tok</h:Auth></SOAP-ENV:Header>"
            + "<SOAP-ENV:Body><m:GetPrice xmlns:m=\"urn:prices\" id=\"7\"><m:Item>Apple</m:Item><m:Item>Pear</m:Item></m:GetPrice>"
            + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    private static final String PLAIN = "<order id=\"1\"><line>a</line><line>b</line><note>n</note></order>";

    private final List<String> errors = new ArrayList<>();

    private SortedMap<String, Object> read(String prefix, String envelope, String xml, Map<String, String> namespaces) {
        SortedMap<String, Object> map = new TreeMap<>();
        XmlUtils.XmlToSortedMap(prefix, envelope, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), map, errors, namespaces);
        return map;
    }

    @Test
    void readsTheBodyOfASoapEnvelope() {
        // Only what lies under the Body is kept. Attributes become @ keys, including the namespace
        // declaration, and the two Item elements are numbered #0# and #1#.
        assertEquals("{body.m:GetPrice#0#.m:Item=Apple, body.m:GetPrice#1#.m:Item=Pear, body.m:GetPrice.@id=7, "
                + "body.m:GetPrice.@xmlns:m=urn:prices}", read("body", "SOAP-ENV:Envelope.SOAP-ENV:Body", SOAP, null).toString());
        // A namespaces map from URI to prefix renames the prefix m to p, both in element names and
        // in the declaration.
        assertEquals("{body.p:GetPrice#0#.p:Item=Apple, body.p:GetPrice#1#.p:Item=Pear, body.p:GetPrice.@id=7, "
                + "body.p:GetPrice.@xmlns:p=urn:prices}",
                read("body", "SOAP-ENV:Envelope.SOAP-ENV:Body", SOAP, Map.of("urn:prices", "p")).toString());
        // The map key is the envelope namespace without its trailing slash, and the result ends in
        // a colon. With a null map the prefix comes from the document itself, here env, even
        // though another namespace is declared first.
        assertEquals("soap:", XmlUtils.resolveNamespacePrefix(Map.of("http://schemas.xmlsoap.org/soap/envelope", "soap"), SOAP));
        assertEquals("env:", XmlUtils.resolveNamespacePrefix(null,
                "<env:Envelope xmlns:m=\"urn:prices\" xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"/>"));
        assertEquals(List.of(), errors);
    }

    @Test
    void reportsMalformedXml() {
        // An end tag that does not match its start tag leaves at least one message in errors.
        read("x", "", "<a><b></a>", null);

        assertFalse(errors.isEmpty());
    }

    @Test
    void writesASoapEnvelopeWithHeaderAndBody() {
        SortedMap<String, Object> map = new TreeMap<>();
        map.put("hdr.h:Auth", "tok");
        map.put("hdr.h:Auth.@xmlns:h", "urn:h");
        map.put("body.m:GetPrice.@xmlns:m", "urn:prices");
        map.put("body.m:GetPrice.m:Item#0#", "Apple");
        map.put("body.m:GetPrice.m:Item#1#", "Pear");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Keys under hdr go into the Header and keys under body go into the Body of an envelope
        // written with the SOAP-ENV prefix.
        XmlUtils.SortedMapToXml("http://schemas.xmlsoap.org/soap/envelope/", "hdr", "body", map, out, errors);

        // The expected text is SOAP without the id attribute, which the map never held.
        assertEquals(SOAP.replace(" id=\"7\"", ""), out.toString(StandardCharsets.UTF_8));
        assertEquals(List.of(), errors);
    }

    @Test
    void writesBackAPlainDocumentAsItWasRead() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlUtils.SortedMapToXml("doc", read("doc", "", PLAIN, null), out, errors);

        assertEquals(PLAIN, out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void parsesToADomAndPrintsItBack() {
        SortedMap<String, Object> map = new TreeMap<>();
        XmlUtils.XmlToDOM("dom", PLAIN, map, errors, null);

        String printed = XmlUtils.DOMToXMLString((Document) map.get("dom"), errors, false);
        // The printed form may hold whitespace between tags, so it is stripped before comparing.
        assertEquals(PLAIN, printed.replaceAll(">\\s+<", "><").trim());
        assertEquals(List.of(), errors);
    }
}
