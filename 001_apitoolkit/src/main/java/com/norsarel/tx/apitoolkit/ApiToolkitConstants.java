/*
 * Gathers shared string keys and process-wide singletons: three Jackson mappers, a worker executor
 * and a single-threaded scheduler. Most keys are built by concatenating a few prefixes and
 * suffixes, so "ext.request.headers" comes from FIELD_EXT_REQUEST_PREFIX plus
 * FIELD_EXT_HEADERS_SUFFIX and changes with either part. Everything is static and set up once at
 * class initialization, when the static block reads two environment variables to choose the worker
 * pool's kind and size.
 */
package com.norsarel.tx.apitoolkit;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiToolkitConstants {
    /**
     * Resolves the enclosing class through the lookup, so the logger is named after it; it is
     * declared above the static block because static initializers run in textual order and the
     * block logs through it.
     */
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private ApiToolkitConstants() {
    }

    /**
     * JSON_MAPPER and MAPPER both handle JSON, one with an explicitly supplied factory and one
     * with the default; each instance is shared process-wide, so a configuration change made on
     * one affects every caller holding it.
     */
    public static final ObjectMapper JSON_MAPPER = new ObjectMapper(new JsonFactory());
    public static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Reads and writes YAML through the same tree and data-binding API as the JSON mappers, so
     * readTree on it turns a YAML document into a JsonNode tree.
     */
    public static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory());

    /**
     * Names beginning with "x-" follow the OpenAPI/Swagger specification-extension form, so these
     * keys can sit beside standard fields without clashing.
     */
    public static final String VENDOR_EXT_LIST_NAME = "x-ncr-list-name";
    public static final String VENDOR_EXT_MOCK = "x-ncr-mock";
    public static final String VENDOR_EXT_RESP_BODY_FIELD_PREFIX = "x-ncr-response-body";
    public static final String VENDOR_EXT_RESP_STATUS_CODE_FIELD = "x-ncr-response-status-code";
    public static final String VENDOR_EXT_SEC_APP = "x-ncr-sec-app";
    public static final String VENDOR_EXT_SEC_BEARERFORMAT = "x-ncr-sec-bearerFormat";
    public static final String VENDOR_EXT_SEC_PERMISSION = "x-ncr-sec-permission";
    public static final String VENDOR_EXT_SEC_TOKEN_POLICY = "x-ncr-sec-token-policy";
    public static final String VENDOR_EXT_SEC_SKIP_RBAC = "x-ncr-sec-skip-rbac";
    public static final String VENDOR_EXT_SEC_SCHEME = "x-ncr-sec-scheme";
    public static final String VENDOR_EXT_SEC_TYPE = "x-ncr-sec-type";


    public static final String VENDOR_EXT_PROXY = "x-ncr-proxy";

    public static final String VENDOR_EXT_SOCKET = "x-ncr-socket";

    public static final String VENDOR_EXT_SOCKET_PROXY = "x-ncr-socket-proxy";
    public static final String VENDOR_EXT_SNAPSHOT = "x-ncr-snapshot";
    public static final String VENDOR_WSDL_NS = "toolkit";
    public static final String VENDOR_WSDL_NAME = "name";
    public static final String VENDOR_WSDL_IN = "in";
    public static final String VENDOR_WSDL_TYPE = "type";
    public static final String VENDOR_WSDL_SECURITY = "security";
    /**
     * The leading asterisk is part of the key, as it is in REMOTE_ADDRESS, so lookups must include
     * it.
     */
    public static final String PARAMETER_JMS_CF_CACHE = "*JMSConnectionFactoryCache";
    /**
     * Property key declared with the policy values forward, reissue, reissueWithOverride and none
     * (the last declared a few lines further down).
     */
    public static final String PARAMETER_SECURITY_TOKEN_POLICY = "security.token.policy";
    public static final String SECURITY_TOKEN_HEADER_NAME = "Authorization";
    public static final String SECURITY_TOKEN_POLICY_FORWARD = "forward";
    public static final String SECURITY_TOKEN_POLICY_REISSUE = "reissue";
    public static final String SECURITY_TOKEN_POLICY_REISSUE_OVERRIDE = "reissueWithOverride";

    /**
     * The three reissue keys share the "tx.security.token.reissue." prefix and end in subject,
     * issuer and exp.
     */
    public static final String SECURITY_TOKEN_REISSUE_SUB_FIELD =
            "tx.security.token.reissue.subject";

    public static final String SECURITY_TOKEN_REISSUE_ISS_FIELD =
            "tx.security.token.reissue.issuer";

    public static final String SECURITY_TOKEN_REISSUE_EXP_FIELD = "tx.security.token.reissue.exp";
    public static final String SECURITY_TOKEN_POLICY_NONE = "none";
    public static final String REQUEST_PATH = "requestPath";
    public static final String RESPONSE_CODE = "responseCode";
    public static final String EXECUTION_TIME = "executionTime";
    /**
     * Unqualified SOAP element local names; the SOAP-ENV variants below carry the conventional
     * prefix and join nested elements with a dot, so the header key reads
     * "SOAP-ENV:Envelope.SOAP-ENV:Header".
     */
    public static final String SOAP_BODY = "Body";
    public static final String SOAP_ENVELOPE = "Envelope";
    public static final String SOAP_HEADER = "Header";
    public static final String SOAP_ENV_ENVELOPE_PREFIX = "SOAP-ENV:Envelope";

    public static final String SOAP_ENV_HEADER_PREFIX = "SOAP-ENV:Envelope.SOAP-ENV:Header";

    public static final String SOAP_ENV_BODY_PREFIX = "SOAP-ENV:Envelope.SOAP-ENV:Body";

    public static final String SOAP_NAMESPACE_REF = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String SOAP_NAMESPACE_MAPPING_ELEMENT_WSDLS = "wsdls";
    public static final String SOAP_NAMESPACE_MAPPING_ELEMENT_WSDL_MAPPINGS = "mappings";
    public static final String SOAP_NAMESPACE_MAPPING_ELEMENT_WSDL_NAME = "name";
    /**
     * Each suffix includes its leading dot, so concatenation needs no separator: "ext.callback" +
     * ".body" gives "ext.callback.body".
     */
    public static final String FIELD_EXT_BODY_SUFFIX = ".body";
    public static final String FIELD_EXT_HEADERS_SUFFIX = ".headers";
    public static final String FIELD_EXT_PATHVAR_SUFFIX = ".pathvariable";
    public static final String FIELD_EXT_QUERY_SUFFIX = ".query";
    public static final String FIELD_EXT_CALLBACK_PREFIX = "ext.callback";
    public static final String FIELD_EXT_CALLBACK_BODY_PREFIX = FIELD_EXT_CALLBACK_PREFIX + FIELD_EXT_BODY_SUFFIX;

    public static final String FIELD_EXT_CALLBACK_HEADERS_PREFIX = FIELD_EXT_CALLBACK_PREFIX + FIELD_EXT_HEADERS_SUFFIX;

    public static final String FIELD_EXT_CALLBACK_PATH_PREFIX = FIELD_EXT_CALLBACK_PREFIX + FIELD_EXT_PATHVAR_SUFFIX;

    public static final String FIELD_EXT_CALLBACK_QUERY_PREFIX = FIELD_EXT_CALLBACK_PREFIX + FIELD_EXT_QUERY_SUFFIX;

    public static final String FIELD_EXT_RESPONSE_PREFIX = "ext.response";
    public static final String FIELD_EXT_RESPONSE_BODY_PREFIX = FIELD_EXT_RESPONSE_PREFIX + FIELD_EXT_BODY_SUFFIX;

    /**
     * Despite BODY in the name, the value is "ext.response.soap-headers", a sibling of
     * "ext.response.body" rather than a key under it; the soap-envelope key below is built the
     * same way.
     */
    public static final String FIELD_EXT_RESPONSE_BODY_SOAPHEADERS_PREFIX = FIELD_EXT_RESPONSE_PREFIX + ".soap-headers";

    public static final String FIELD_EXT_RESPONSE_BODY_SOAPENVELOPE_PREFIX = FIELD_EXT_RESPONSE_PREFIX + ".soap-envelope";

    public static final String FIELD_EXT_RESPONSE_STREAM_PREFIX = FIELD_EXT_RESPONSE_PREFIX + ".stream";
    public static final String FIELD_EXT_RESPONSE_HEADERS_PREFIX = FIELD_EXT_RESPONSE_PREFIX + FIELD_EXT_HEADERS_SUFFIX;

    public static final String FIELD_EXT_RESPONSE_STATUS_CODE = FIELD_EXT_RESPONSE_PREFIX + ".status.code";
    public static final String FIELD_EXT_REQUEST_PREFIX = "ext.request";
    public static final String FIELD_EXT_REQUEST_BODY_PREFIX = FIELD_EXT_REQUEST_PREFIX + FIELD_EXT_BODY_SUFFIX;

    public static final String FIELD_EXT_REQUEST_BODY_SOAP_HEADERS_PREFIX = FIELD_EXT_REQUEST_PREFIX + ".soap-headers";

    public static final String FIELD_EXT_REQUEST_BODY_SOAP_ENVELOPE_PREFIX = FIELD_EXT_REQUEST_PREFIX + ".soap-envelope";

    public static final String FIELD_EXT_REQUEST_STREAM_PREFIX = FIELD_EXT_REQUEST_PREFIX + ".stream";
    public static final String FIELD_EXT_REQUEST_SESSION_PREFIX = FIELD_EXT_REQUEST_PREFIX + ".session";
    public static final String FIELD_EXT_REQUEST_HEADERS_PREFIX = FIELD_EXT_REQUEST_PREFIX + FIELD_EXT_HEADERS_SUFFIX;

    public static final String FIELD_EXT_REQUEST_PATH_PREFIX = FIELD_EXT_REQUEST_PREFIX + FIELD_EXT_PATHVAR_SUFFIX;

    public static final String FIELD_EXT_REQUEST_QUERY_PREFIX = FIELD_EXT_REQUEST_PREFIX + FIELD_EXT_QUERY_SUFFIX;

    public static final String FIELD_EXT_REQUEST_SCHEME = FIELD_EXT_REQUEST_PREFIX + ".scheme";
    public static final String FIELD_EXT_REQUEST_HOST = FIELD_EXT_REQUEST_PREFIX + ".host";
    public static final String FIELD_EXT_REQUEST_PORT = FIELD_EXT_REQUEST_PREFIX + ".port";
    public static final String FIELD_EXT_REQUEST_CORRELATIONID = FIELD_EXT_REQUEST_PREFIX + ".correlationId";
    /**
     * Composed from the request headers prefix, giving "ext.request.headers.X-B3-TraceId";
     * X-B3-TraceId and X-B3-SpanId are the B3 propagation header names, and the key is
     * case-sensitive as written.
     */
    public static final String FIELD_EXT_REQUEST_TRACEID = FIELD_EXT_REQUEST_HEADERS_PREFIX + ".X-B3-TraceId";
    public static final String FIELD_EXT_REQUEST_SPANID = FIELD_EXT_REQUEST_HEADERS_PREFIX + ".X-B3-SpanId";
    public static final String FIELD_INT_RESPONSE_PREFIX = "int.response";
    public static final String FIELD_INT_RESPONSE_BODY_PREFIX = FIELD_INT_RESPONSE_PREFIX + FIELD_EXT_BODY_SUFFIX;

    public static final String FIELD_INT_RESPONSE_HEADERS_PREFIX = FIELD_INT_RESPONSE_PREFIX + FIELD_EXT_HEADERS_SUFFIX;

    public static final String FIELD_INT_RESPONSE_SOAP_HEADERS_PREFIX = FIELD_INT_RESPONSE_PREFIX + ".soap-headers";

    public static final String FIELD_INT_RESPONSE_SOAP_ENVELOPE_PREFIX = FIELD_INT_RESPONSE_PREFIX + ".soap-envelope";

    public static final String FIELD_INT_RESPONSE_STATUS_CODE = FIELD_INT_RESPONSE_PREFIX + ".status.code";
    public static final String FIELD_INT_RESPONSE_STATUS_MESSAGE = FIELD_INT_RESPONSE_PREFIX + ".status.message";
    public static final String FIELD_INT_RESPONSE_STATUS_FAILURE = FIELD_INT_RESPONSE_PREFIX + ".status.failure";
    public static final String FIELD_INT_REQUEST_PREFIX = "int.request";
    public static final String FIELD_INT_REQUEST_BODY_PREFIX = FIELD_INT_REQUEST_PREFIX + FIELD_EXT_BODY_SUFFIX;

    public static final String FIELD_INT_REQUEST_HEADERS_PREFIX = FIELD_INT_REQUEST_PREFIX + FIELD_EXT_HEADERS_SUFFIX;

    /**
     * Two spellings exist because map keys compare exactly: "int.request.headers.content-type" and
     * "int.request.headers.Content-Type" are distinct keys.
     */
    public static final String FIELD_INT_REQUEST_CONTENT_TYPE_HEADER_PREFIX = FIELD_INT_REQUEST_HEADERS_PREFIX + ".content-type";

    public static final String FIELD_INT_REQUEST_CONTENT_TYPE_HEADER_PREFIX_C = FIELD_INT_REQUEST_HEADERS_PREFIX + ".Content-Type";

    public static final String FIELD_INT_REQUEST_SOAP_HEADERS_PREFIX = FIELD_INT_REQUEST_PREFIX + ".soap-headers";

    public static final String FIELD_INT_REQUEST_SOAP_ENVELOPE_PREFIX = FIELD_INT_REQUEST_PREFIX + ".soap-envelope";

    public static final String FIELD_INT_REQUEST_QUERY_PREFIX = FIELD_INT_REQUEST_PREFIX + FIELD_EXT_QUERY_SUFFIX;

    public static final String FIELD_INT_REQUEST_PATH_PREFIX = FIELD_INT_REQUEST_PREFIX + FIELD_EXT_PATHVAR_SUFFIX;

    public static final String FIELD_INT_REQUEST_TOPIC_SUBSCRIPTIONS = FIELD_INT_REQUEST_PREFIX + ".topic.subscriptions";
    public static final String FIELD_INT_REQUEST_CORRELATIONID = FIELD_INT_REQUEST_PREFIX + ".correlationId";

    public static final String FIELD_REQUEST_LIST = "request.list";
    public static final String FIELD_REQUEST_CONNECT_LIST = "request.connectList";
    public static final String FIELD_SECURITY_TOKEN_INBOUND = "security.inbound.token";
    public static final String FIELD_SECURITY_TOKEN_OUTBOUND_HEADER_NAME = "security.outbound.token.header.name";
    public static final String FIELD_SECURITY_TOKEN_OUTBOUND_HEADER_PREFIX = "security.outbound.token.header.prefix";

    public static final String NEWLINE = "\n";
    /**
     * Literal words from the Swagger/OpenAPI vocabulary: type names, format names such as int32,
     * uuid and date-time, and parameter locations such as path, query, header, formData and body.
     */
    public static final String SWAGGER_ARRAY = "array";
    public static final String SWAGGER_PATH = "path";
    public static final String SWAGGER_PATHS = "paths";
    public static final String SWAGGER_SCHEMA = "schema";
    public static final String SWAGGER_PARAMETERS = "parameters";
    public static final String SWAGGER_DEFINITIONS = "definitions";
    public static final String SWAGGER_QUERY = "query";
    public static final String SWAGGER_HEADER = "header";
    public static final String SWAGGER_FORM_DATA = "formData";
    public static final String SWAGGER_OBJECT = "object";
    public static final String SWAGGER_REF = "ref";
    public static final String SWAGGER_RESPONSES = "responses";
    public static final String SWAGGER_IN = "in";
    public static final String SWAGGER_INTEGER = "integer";
    public static final String SWAGGER_NUMBER = "number";
    public static final String SWAGGER_BOOLEAN = "boolean";
    public static final String SWAGGER_BYTE = "byte";
    public static final String SWAGGER_BINARY = "binary";
    public static final String SWAGGER_INT32 = "int32";
    public static final String SWAGGER_DOUBLE = "double";
    public static final String SWAGGER_STRING = "string";
    public static final String SWAGGER_PASS = "password";
    public static final String SWAGGER_UUID = "uuid";
    public static final String SWAGGER_FILE = "file";
    public static final String SWAGGER_DATE = "date";
    public static final String SWAGGER_DATETIME = "date-time";
    public static final String SWAGGER_DEFAULT = "default";
    /**
     * Swagger 2 collectionFormat values; the constant names differ from their values, as
     * SWAGGER_TABS is "tsv" and SWAGGER_SPACES is "ssv".
     */
    public static final String SWAGGER_MULTI = "multi";
    public static final String SWAGGER_CSV = "csv";
    public static final String SWAGGER_TABS = "tsv";
    public static final String SWAGGER_PIPES = "pipes";
    public static final String SWAGGER_SPACES = "ssv";
    public static final String SWAGGER_BODY = "body";
    public static final String SWAGGER_BODY_DOT = ".body";
    public static final String ROPEN = "[";
    public static final String RCLOSE = "]";
    public static final String RSEP = "#";
    public static final String AT = "@";
    public static final String NS = AT + "xmlns";
    public static final String RBASE = RSEP + "0" + RSEP;
    public static final String DOT = ".";
    /**
     * Colon plus space, the YAML mapping separator, unlike SC, which is the bare colon.
     */
    public static final String YML_SEP = ": ";

    public static final String SC = ":";
    /**
     * YAML list-item fragments ending in "set."; CONDSET is indented six spaces against REQSET's
     * four, placing its items one nesting level deeper when written into the same document.
     */
    public static final String REQSET = "    - set.";
    public static final String CONDSET = "      - set.";
    public static final String EQUOTE = "\"";
    public static final String DEFAULT_PATH = "/";

    public static final String REMOTE_ADDRESS = "*RemoteAddress";
    /**
     * JSON-reference prefixes into an OpenAPI 3 components section; appending a name completes a
     * reference, e.g. COMP_SCHEMAS + "Order" is "#/components/schemas/Order".
     */
    public static final String COMP_PARAMS = "#/components/parameters/";
    public static final String COMP_SCHEMAS = "#/components/schemas/";
    public static final String COMP_HEADERS = "#/components/headers/";
    public static final String COMP_BODIES = "#/components/requestBodies/";
    public static final String COMP_RESPONSES = "#/components/responses/";
    /**
     * Non-final because the static block below chooses its value; it holds null only until that
     * block has run.
     */
    public static ExecutorService WORKER_THREAD;
    /**
     * Runs scheduled tasks one at a time on one thread, so a long task delays every later one; the
     * thread is non-daemon, keeping the JVM alive until the executor is shut down.
     */
    public static final ScheduledExecutorService SCHEDULE_THREAD = Executors.newSingleThreadScheduledExecutor();

    static {
        // Fallback size when WORKER_THREAD_COUNT is unset, blank or unparsable.
        int workerThreadCount = 10;

        String workerThreadCountStr = System.getenv("WORKER_THREAD_COUNT");
        String workerThreadPoolStyle = System.getenv("WORKER_THREAD_POOL_STYLE");

        // The style comparison ignores case, so "STEALER" also picks the work-stealing pool, whose
        // parallelism defaults to the available processor count; in that branch
        // WORKER_THREAD_COUNT is never read.
        if (!StringUtils.isBlank(workerThreadPoolStyle) && "stealer".equalsIgnoreCase(workerThreadPoolStyle)) {
            logger.info("Initializing the WORKER_THREAD_POOL WorkStealingPool ");
            WORKER_THREAD = Executors.newWorkStealingPool();
        } else {
            if (!StringUtils.isBlank(workerThreadCountStr)) {
                try {
                    // Integer.parseInt does not trim, so " 8" fails here and the pool keeps 10
                    // threads, while "8" gives 8.
                    workerThreadCount = Integer.parseInt(workerThreadCountStr);
                } catch (NumberFormatException e) {
                    // The exception is logged and swallowed, leaving workerThreadCount at its
                    // default.
                    logger.error("WORKER_THREAD_COUNT env variable is not parsable Integer value", e);
                }
            }
            logger.info("Initializing the WORKER_THREAD Pool with [{}] threads", workerThreadCount);
            // A count of zero or below parses but is rejected by newFixedThreadPool with
            // IllegalArgumentException, aborting this class's initialization; a positive count
            // creates that many non-daemon threads and queues excess tasks without bound.
            WORKER_THREAD = Executors.newFixedThreadPool(workerThreadCount);
        }
    }
}
