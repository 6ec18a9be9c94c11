/*
 * Describes a class by name, modifiers, superclass and interfaces, each given as names, Class
 * objects or both. samePackage compares package prefixes taken from the qualified names.
 */
package com.obnefen.p4;

public class ClassInfo {

	private final String name;
	private final int modifiers;
	private final Class[] interfaces;
	private final String[] interfaceNames;
	private Class clazz;
	private final Class superClass;
	private final String superClassName;

	
	public ClassInfo(String name, int modifiers, String superclassname,
			Class superclass, String[] interfaceNames, Class[] interfaces) 
	{
		this.name       = name;
		this.modifiers  = modifiers;
		superClassName  = superclassname;
		superClass      = superclass;
		this.interfaceNames = interfaceNames;
		this.interfaces = interfaces;
	}

	public String[] getInterfaceNames() {
		return interfaceNames;
	}

	public Class[] getInterfaces() {
			return interfaces;
	}

	public int getModifiers() {
		return modifiers;
	}

	public String getName() {
		return name;
	}

	public Class getSuperClass() {
		return superClass;
	}
	
	public String getSuperClassName() {
		// A null name falls back to the Class object's name, and null comes back only when both
		// are null.
		if (superClassName == null && superClass != null) {
			return superClass.getName();
		}
		return superClassName;
	}

	/**
	 * Compares the text before the last dot: "a.b.C" and "a.b.D" both give "a.b" and match; an
	 * unqualified name gives "".
	 */
	public boolean samePackage(String classname) {
		return packageName( getName() ).equals( packageName(classname));
 	}

	private String packageName(String classname) {
		int pos = classname.lastIndexOf('.');
		if (pos == -1) {
			return "";
		}
		return classname.substring(0, pos);
	}
	
}
