/*
 * Binds one filter element of the configuration: XMLParser sets name, enable and filters from the
 * element's attributes through these setters.
 */
package com.torrinex.rtp.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息头过滤器配置: the names of the filters of one flow, in the order they run.
 */
public class FilterInfo {

	private String name;

	private boolean enable;

	/**
	 * Starts empty, and stays so when the filters attribute is absent or blank; a value "a,b c"
	 * becomes [a, b, c].
	 */
	private List<String> filters = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public List<String> getFilters() {
		return filters;
	}

	public void setFilters(List<String> filters) {
		this.filters = filters;
	}

	@Override
	public String toString() {
		return "FilterInfo [name=" + name + ", enable=" + enable + ", filters=" + filters + "]";
	}
}
