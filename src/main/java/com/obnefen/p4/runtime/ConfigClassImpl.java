package com.obnefen.p4.runtime;

import com.obnefen.p4.ConfigClass;

/**
 * One &lt;class&gt; rule of p4.xml. Module is the package name, unit the class name without its
 * package, and a method is presented by its name.
 */
public class ConfigClassImpl implements ConfigClass {

	final String name;
	private final String methods;
	private final int minCodeLength;
	private final String category;
	private final String handler;

	public ConfigClassImpl(String name, String methods, int minCodeLength, String category, String handler) {
		this.name = name;
		this.methods = methods;
		this.minCodeLength = minCodeLength;
		this.category = category;
		this.handler = handler;
	}

	public String getModuleName(String classname) {
		int p = classname.lastIndexOf('.');
		return p == -1 ? "" : classname.substring(0, p);
	}

	public String getUnitName(String classname) {
		return classname.substring(classname.lastIndexOf('.') + 1);
	}

	public String getMethodPresentation(String methodname) {
		return methodname;
	}

	/**
	 * The methods pattern is a method name, or a prefix ending in '*'.
	 */
	public boolean matchesMethod(String methodname) {
		if (methods.endsWith("*")) {
			return methodname.startsWith(methods.substring(0, methods.length() - 1));
		}
		return methods.equals(methodname);
	}

	public int minCodeLength() {
		return minCodeLength;
	}

	public String getCallHandlerFactoryName() {
		return handler;
	}

	public String getCategoryName() {
		return category;
	}
}
