/*
 * Loads java.util.Properties from a file path, a File, a URL, or a Spring resource pattern,
 * logging I/O failures and returning whatever was read instead of throwing.
 */
package com.torrinex.rtp.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class PropertyUtils {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(PropertyUtils.class);

    private static PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();

    public static Properties getPathMatchingProperties(String locationPattern) {
        Properties props = new Properties();
        try {
            Resource[] resources = resolver.getResources(locationPattern);
            // Resources are merged in the order the resolver returns them, so a key in a later
            // file overwrites the same key from an earlier one; unreadable resources are skipped.
            for (Resource resource : resources) {
                if (resource.isReadable()) {
                    props.putAll(getProperties(resource.getURL()));
                }
            }
        } catch (IOException e) {
            // A failure part way through still returns the properties gathered before it.
            LOGGER.error("collect property files from location pattern [{}] fail.", locationPattern, e);
        }
        return props;
    }

    public static Properties getProperties(String file) {
        return getProperties(new File(file));
    }

    public static Properties getProperties(File file) {
        Properties props = new Properties();
        InputStream is = null;
        try {
            is = FileUtils.openInputStream(file);
            if (is != null) {
                props.load(is);
            }
        } catch (IOException e) {
            LOGGER.warn("unable to load properties from " + file);
        } finally {
            // closeQuietly accepts the null left when opening failed.
            IOUtils.closeQuietly(is);
        }
        return props;
    }

    public static Properties getProperties(URL url) {
        Properties props = new Properties();
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(IOUtils.toByteArray(url));
            if (is != null) {
                props.load(is);
            }
        } catch (IOException e) {
            LOGGER.warn("unable to load properties from " + url);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return props;
    }

}
