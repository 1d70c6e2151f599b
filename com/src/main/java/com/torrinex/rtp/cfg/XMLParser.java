package com.torrinex.rtp.cfg;

import com.torrinex.rtp.beans.ConfigInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 配置文件解析. Each child element of the root is one bean of ConfigInfo: its name is the
 * ConfigInfo property without "List" (server, center, registry, ..., clientRetry, localInfo) and
 * its attributes are the bean's properties, set through the bean's setters. Absent attributes keep
 * the bean's defaults; absent lists are set empty; the root attribute centerEnable sets
 * ConfigInfo.centerEnable.
 */
public final class XMLParser {

	private static final Logger LOGGER = LoggerFactory.getLogger(XMLParser.class);

	private static final String CLASSPATH_PREFIX = "classpath:";

	private static final String CENTER_ENABLE = "centerEnable";

	private XMLParser() {
	}

	/**
	 * Reads the configuration from a file path or a "classpath:" resource. Returns null when the
	 * file is missing or can't be parsed.
	 */
	public static ConfigInfo getConfigInfosFromXMLFile(String path) {
		try (InputStream in = open(path)) {
			if (in == null) {
				LOGGER.error("configuration file {} not found.", path);
				return null;
			}
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			return parse(root);
		} catch (Exception e) {
			LOGGER.error("parse configuration file {} fail.", path, e);
			return null;
		}
	}

	private static InputStream open(String path) throws IOException {
		if (path.startsWith(CLASSPATH_PREFIX)) {
			String name = StringUtils.removeStart(path.substring(CLASSPATH_PREFIX.length()).trim(), "/");
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) {
				loader = XMLParser.class.getClassLoader();
			}
			return loader.getResourceAsStream(name);
		}
		File file = new File(path);
		return file.isFile() ? new FileInputStream(file) : null;
	}

	private static ConfigInfo parse(Element root) throws Exception {
		ConfigInfo configInfo = new ConfigInfo();
		if (StringUtils.isNotEmpty(root.getAttribute(CENTER_ENABLE))) {
			configInfo.setCenterEnable(Boolean.parseBoolean(root.getAttribute(CENTER_ENABLE).trim()));
		}
		for (Method setter : ConfigInfo.class.getMethods()) {
			if (!setter.getName().startsWith("set") || setter.getParameterTypes().length != 1) {
				continue;
			}
			Class<?> type = setter.getParameterTypes()[0];
			String name = StringUtils.uncapitalize(setter.getName().substring(3));
			if (type == List.class) {
				// e.g. setServerList(List<ServerInfo>) takes every <server> element
				Class<?> beanType = (Class<?>) ((ParameterizedType) setter.getGenericParameterTypes()[0])
						.getActualTypeArguments()[0];
				List<Object> beans = new ArrayList<Object>();
				for (Element element : children(root, StringUtils.removeEnd(name, "List"))) {
					beans.add(newBean(beanType, element));
				}
				setter.invoke(configInfo, beans);
			} else if (!type.isPrimitive() && type != String.class) {
				// single bean (clientRetry, localInfo): the first element, null when absent
				List<Element> elements = children(root, name);
				if (!elements.isEmpty()) {
					setter.invoke(configInfo, newBean(type, elements.get(0)));
				}
			}
		}
		return configInfo;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> elements = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equalsIgnoreCase(node.getNodeName())) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	private static Object newBean(Class<?> type, Element element) throws Exception {
		Object bean = type.newInstance();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			Method setter = findSetter(type, attribute.getNodeName());
			if (setter == null) {
				LOGGER.warn("unknown attribute {} of element {}, ignored.", attribute.getNodeName(), element.getNodeName());
				continue;
			}
			Class<?> paramType = setter.getParameterTypes()[0];
			String value = attribute.getNodeValue();
			// an empty number or flag keeps the bean's default
			if (paramType != String.class && StringUtils.isBlank(value)) {
				continue;
			}
			setter.invoke(bean, convert(value, paramType));
		}
		return bean;
	}

	private static Method findSetter(Class<?> type, String property) {
		for (Method method : type.getMethods()) {
			if (method.getParameterTypes().length == 1 && method.getName().equalsIgnoreCase("set" + property)) {
				return method;
			}
		}
		return null;
	}

	private static Object convert(String value, Class<?> type) {
		if (type == String.class) {
			return value;
		} else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value.trim());
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(value.trim());
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(value.trim());
		} else if (type == List.class) {
			// a list of names: "a,b c" gives [a, b, c]
			return new ArrayList<String>(Arrays.asList(StringUtils.split(value, ", ")));
		}
		throw new IllegalArgumentException("unsupported property type " + type.getName());
	}
}
