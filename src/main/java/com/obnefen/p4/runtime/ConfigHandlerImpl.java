package com.obnefen.p4.runtime;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.obnefen.p4.ClassInfo;
import com.obnefen.p4.ConfigClass;
import com.obnefen.p4.ConfigHandler;

/**
 * The rules of p4.xml, read with SAX: a &lt;p4&gt; element holding one &lt;class&gt; element per
 * rule, in the order they are tried.
 */
public class ConfigHandlerImpl extends DefaultHandler implements ConfigHandler {

	private final List rules = new ArrayList();

	/**
	 * Adds a rule for each &lt;class&gt; element, with the defaults for missing attributes.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (qName.equals("class")) {
			String methods = attributes.getValue("methods");
			String min = attributes.getValue("mincodelength");
			String category = attributes.getValue("category");
			rules.add(new ConfigClassImpl(attributes.getValue("name"), methods == null ? "*" : methods,
					min == null ? 0 : Integer.parseInt(min), category == null ? "method" : category,
					attributes.getValue("handler")));
		}
	}

	/**
	 * Returns the first rule that names the class, or null. A name ending in '*' names every class
	 * of its package.
	 */
	public ConfigClass matchesClass(ClassInfo classinfo) {
		for (int i = 0; i < rules.size(); i++) {
			ConfigClassImpl rule = (ConfigClassImpl) rules.get(i);
			if (rule.name.endsWith("*") ? classinfo.samePackage(rule.name) : rule.name.equals(classinfo.getName())) {
				return rule;
			}
		}
		return null;
	}
}
