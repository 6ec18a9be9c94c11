/*
 * Installs a profiling agent as a class file transformer and gives static access to it. premain
 * builds the implementation through a separate URLClassLoader over jars beside the p4boot jar, and
 * falls back to the no-op NOProfiler on failure. The static methods instrument, getOperation and
 * setInfo forward to the current instance held in profiler. getOperation turns a reflective Method
 * into package, class, name and descriptor-style signature.
 */
package com.obnefen.p4;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public abstract class Profiler implements ClassFileTransformer
{

	private static final String PROFILER_IMPL_CLASS = "com.obnefen.p4.runtime.ProfilerImpl";

	/**
	 * Current instance; set by every subclass constructor and again by premain.
	 */
	private static Profiler profiler;
	
	protected static Profiler get() {
		return profiler;
	}
	
	/**
	 * The assignment runs inside the call, so profiler is set before the transformer is
	 * registered.
	 */
	public static void premain(String agentArgs, Instrumentation instr) {
		// allocate the new hidden classloader
		// create the Profiler class.
		instr.addTransformer( profiler = allocateProfiler() );
	}
	
	protected Profiler() {
		// Constructing any subclass, including a NOProfiler fallback, makes it the current
		// profiler.
		profiler = this;
	}
	

	/**
	 * Runs the lookup under doPrivileged and never returns null, because each failure path yields
	 * a NOProfiler.
	 */
	private static Profiler allocateProfiler() {

		class ProfilerLoaderAction implements PrivilegedAction {

			public Object run() {

				ClassLoader cl = getProfilerLoader();
				if (cl == null) {
					// we have a problem
					return new NOProfiler();
				}
				try {
					// Initializes the class and needs a public no-argument constructor; any
					// failure is printed and replaced by the no-op profiler.
					return (Profiler) Class.forName( PROFILER_IMPL_CLASS, true, cl).newInstance();
				} catch (Exception e) {
					System.out.println("P4: Unable to launch profiling agent.");
					e.printStackTrace();
					return new NOProfiler();
				}
			}
			
		}

		return (Profiler) AccessController.doPrivileged( new ProfilerLoaderAction() );
	}

	private static ClassLoader getProfilerLoader() {
		try {

			final String bootClassPath = System.getProperty("sun.boot.class.path");
			StringTokenizer strtok = new StringTokenizer(bootClassPath, File.pathSeparator);

			File userJar = null;
			while (strtok.hasMoreTokens()) {
				String jar = strtok.nextToken();
				// The first entry containing "p4boot" picks the directory: /opt/p4/p4boot-x.jar
				// gives /opt/p4.
				if (jar.indexOf("p4boot") != -1) {
					userJar = new File(jar).getParentFile();
					break;
				} 
			}

			// here we must supply a listing of the jars/classes we need.		
			List urls = new ArrayList();
			// If no entry matched, userJar is null, this call throws, and the catch returns null,
			// which makes the caller use NOProfiler.
			urls.add(userJar.toURL());
			urls.add(new File(userJar, "p4agent.jar").toURL());
			urls.add(new File(userJar, "javassist-3.0.jar").toURL());
			// xerces.jar is added only when the bootstrap loader cannot provide SAX.
			if ( !hasSAX()) {
				urls.add(new File(userJar, "xerces.jar").toURL());
			}
			
			
			// Profiler's own loader is the parent, so shared types such as Profiler resolve to the
			// same Class in both.
			return new URLClassLoader( (URL[]) urls.toArray(new URL[urls.size()]), 
					Profiler.class.getClassLoader() );

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static boolean hasSAX() {
		try {
			// A null loader asks the bootstrap loader alone.
			Class.forName("org.xml.sax.EntityResolver", true, null);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Static hook; null means leave the class unchanged, which is also the answer while no
	 * profiler is set.
	 */
	public static byte[] instrument(ClassLoader loader, String classname, byte[] classbuffer, int offset, int length, ProtectionDomain pd) {
		
		final Profiler profiler = get();
		if (profiler == null) {
			return null;
		}
		return profiler.doInstrument(loader, classname, classbuffer, offset, length, pd);
		
	}

	protected abstract byte[] doInstrument(ClassLoader loader,
			String classname, byte[] classbuffer, int offset, int length,
			ProtectionDomain pd);
	


	/**
	 * Splits the declaring class name at the last dot: "java.util.List" gives package "java.util"
	 * and class "List", and a name without a dot gives package "".
	 */
	public static Operation getOperation(Method m, String category) {
		
		final String typeName = m.getDeclaringClass().getName();
		final int p = typeName.lastIndexOf('.');
		
		final String className = typeName.substring(p+1); 
		final String packageName = typeName.substring( 0, p == -1 ? 0 : p); 

		final String signature = makeSignature(m);
		return getOperation(packageName, className, m.getName(), signature, category, null);
	}
	

	/**
	 * Parameter descriptors, then ')', then the return descriptor, with no leading '(': int
	 * f(String[], long) gives "[Ljava/lang/String;J)I".
	 */
	private static String makeSignature(Method m) {
		StringBuffer sb = new StringBuffer(40);
		Class[] ps = m.getParameterTypes();
		for (int i = 0; i < ps.length; i++) {
			makeSignature(sb, ps[i]);
		}
		sb.append(')');
		makeSignature( sb, m.getReturnType() );
		return sb.toString();
	}

	private static void makeSignature(StringBuffer sb, Class c) {
		if (c.isArray()) {
			sb.append('[');
			makeSignature(sb, c.getComponentType());
		} else if (c.isPrimitive()) {
			if (c == void.class) {
				sb.append('V');
			} else if (c == byte.class) {
				sb.append('B');
			} else if (c == short.class) {
				sb.append('S');
			} else if (c == boolean.class) {
				sb.append('Z');
			} else if (c == char.class) {
				sb.append('C');
			} else if (c == int.class) {
				sb.append('I');
			} else if (c == long.class) {
				sb.append('J');
			} else if (c == float.class) {
				sb.append('F');
			} else if (c == double.class) {
				sb.append('D');
			}
		} else {
			// getName keeps '$' for nested classes, so Map.Entry becomes "Ljava/util/Map$Entry;".
			sb.append('L').append( c.getName().replace('.', '/')).append(';');
		}
	}


	public static Operation getOperation(String packageName, 
			String className, 
			String methodName, 
			String signature, 
			String category, 
			String resource)
	{
		// Requires a profiler to be set, since get() is used without a check.
		return get().doGetOperation( packageName, className, methodName, signature, category, resource );
	}
	
	protected abstract Operation doGetOperation(String pn, String cn, String mn, String signature, String category, String resource);

	protected abstract void doSetInfo(String channel, String info);
	
	public static void setInfo(String channel, String info) {
		get().doSetInfo( channel, info );
	}
	
	public static class NOOperation extends Operation {
		public CallState enter() {
			return NOCallState.INSTANCE;
		}
		public CallState handleEnter(Object obj, Object[] params) {
			return NOCallState.INSTANCE;
		}
	}

	public static class NOCallState extends CallState {
		/**
		 * One shared instance serves every no-op call.
		 */
		public static CallState INSTANCE = new NOCallState();
		public void exit() {
		}
		public void handleExit(Object obj) {
		}
		public void handleExceptionExit(Throwable throwable) {
		}
	}
	
	static class NOProfiler extends Profiler {
		
		protected byte[] doInstrument(ClassLoader loader, String classname, byte[] classbuffer, int offset, int length, ProtectionDomain pd) {
			return null;
		}

		protected Operation doGetOperation(String pn, String cn, String mn,	String signature, String category, String resource) {
			return new Profiler.NOOperation();
		}

		protected void doSetInfo(String channel, String info) {
			
		}

		/**
		 * Returning null leaves every class as loaded.
		 */
		public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer)
				throws IllegalClassFormatException
		{
			return null;
		}
	}
	
}
