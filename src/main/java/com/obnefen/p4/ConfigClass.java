/*
 * Per-class settings: module, unit and method naming, which methods match, minimum code length,
 * handler factory class name and category.
 */
package com.obnefen.p4;

public interface ConfigClass {
	public String getModuleName(String classname);
	public String getUnitName(String classname);
	public String getMethodPresentation(String methodname);
	public boolean matchesMethod(String methodname);
	public int minCodeLength();
	public String getCallHandlerFactoryName();
	public String getCategoryName();
}
