package java.lang;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

/**
 * Lives in java.lang so it can call the protected ClassLoader lookup methods.
 */
public class ObnefenP4 {

	public static Enumeration findResources(ClassLoader cl, String name) throws IOException {
		// A null loader falls back to the system loader. Otherwise only that loader's own lookup
		// runs, without parent delegation.
		if (cl == null) {
			return ClassLoader.getSystemResources(name);
		} else {
			return cl.findResources(name);
		}
	}
	
	public static URL findResource(ClassLoader cl, String name) {
		if (cl == null) {
			return ClassLoader.getSystemResource(name);
		} else {
			return cl.findResource(name);
		}
	}
	
	

}
