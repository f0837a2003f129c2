package com.norsarel.tx.security.rolemapper.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.jcabi.aspects.Loggable;
import com.norsarel.tx.security.rolemapper.exception.ConfigRetrievalServiceException;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConfigRetrievalService.java
 * <p/>
 * Defines a Service that fetchs the Role Mapping Configuration and converts it into Configuration Pojos.
 */
@Loggable(value = Loggable.TRACE, prepend = true)
public abstract class ConfigRetrievalService {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * This is the implementation of the Urls to retrieve the respective .yaml or .json files.
     * They may be sources from Config Servers, local files etc.
     *
     * @param url of the resource
     * @param namespace of the resource
     *
     * @return A String containing either the String values of the .json or .yaml file.
     */
    public abstract String retrieveConfig(String url, String namespace) throws ConfigRetrievalServiceException;

    /**
     * This is responsible for marshalling the implementing system's Content (Roles or Policies) .yaml or .json into a generic POJO.
     *
     * @param configData to be marshalled
     * @param configClass of the pojo
     * @param <T> the pojo
     *
     * @return the pojo
     *
     * @throws ConfigRetrievalServiceException should anything go wrong
     */
    public <T> T createConfig(String configData, Class<T> configClass) throws ConfigRetrievalServiceException {
        T resourceConfig = null;
        try {
            SimpleModule duplicateDetectModule = new SimpleModule();
            //override default linked hash map with one that logs duplicate keys.
            duplicateDetectModule.addAbstractTypeMapping(Map.class, DuplicateDetectHashMap.class);

            ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
            mapper.registerModule(duplicateDetectModule);

            resourceConfig = mapper.readValue(configData, configClass);

        } catch (Exception e) {
            throw new ConfigRetrievalServiceException("Unable to parse resource definitions of type " + configClass.getName(), e);
        }
        return resourceConfig;
    }

    /**
     * Detects duplicate map entries while parsing: logs an error when a duplicate key is detected
     * and sets the value of that key to null.
     *
     * @param <K>
     * @param <V>
     */
    private static class DuplicateDetectHashMap<K, V> extends HashMap<K, V> {
        private static final long serialVersionUID = -4895754558093113289L;

        @Override
        public V put(K key, V value) {
            if (containsKey(key)&&key!=null) {
                logger.error("Duplicate key {} detected in configuration, will be excluded", key.toString());
                return super.put(key, null);
            }
            return super.put(key, value);
        }
    }
}
