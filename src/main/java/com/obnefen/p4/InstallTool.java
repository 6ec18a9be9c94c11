/*
 * Builds a boot jar in which each class on the JVM boot class path is passed through a
 * transformer, and each class it changes is written to p4boot-<name>.jar in the given directory.
 * main checks the environment and the argument, opens the shared zip stream zo, then walks
 * sun.boot.class.path in order. The tool's own jars are copied entry by entry; other jars and
 * directories are scanned for .class files that processClass transforms. changedClasses must exist
 * before the walk, and zo is closed only after the version entry is added last.
 */
package com.obnefen.p4;

import com.obnefen.a.a;
import com.obnefen.a.b;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class InstallTool {
	
	/**
	 * Opened in main, written by copyToOutput and processClass, and closed at the end of main, so
	 * it stays open across all entries.
	 */
	static ZipOutputStream zo;
	/**
	 * Entry names already written from transformer output; a class in several boot path entries is
	 * written once, from its first occurrence, which also keeps ZipOutputStream from throwing on a
	 * duplicate entry name.
	 */
	static Set changedClasses;
	
	public static void main(String[] args) throws IOException {

		// refuse to run if a p4boot jar is already on the boot class path
		{
			InputStream r = ClassLoader
					.getSystemResourceAsStream("META-INF/com.obnefen.instrument.java.version");
			if (r != null) {
				// Its first line is the value that main writes at the end of a generated jar,
				// printed so the user sees which one is present.
				String v = new BufferedReader(new InputStreamReader(r, "UTF-8"))
						.readLine().trim();
				System.err
						.println("InstallTool: Appears to run with -Xbootclasspath:p4boot-"
								+ v + ".jar");
				usage();
				return;
			}
		}

		if (args.length != 1) {
			usage();
			return;
		}
		
		File outdir = new File(args[0]);
		if (!outdir.isDirectory()) {
			System.err.println("Argument " + args[0] + " is not a directory.");
			usage();
			return;
		}
		
		
		// The name part comes from the p4boot.name system property, else a.l(); for example
		// -Dp4boot.name=x gives p4boot-x.jar.
		File outputfile = new File(outdir, "p4boot-" + System.getProperty("p4boot.name", a.l()) + ".jar" );
		
		
		if (!outdir.canWrite()) {
			System.err.println("Argument " + args[0] + " is not writable.");
			usage();
			return;
		}
		try {
			zo = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputfile)));
		} catch (IOException e) {
			System.err.println("Unable to write file " + args[0]);
			e.printStackTrace(System.err);
			return;
		}
		System.out.println("Writing " + outputfile);
		final b t = new b();
		
		// Must be set before the walk, since processClass reads and adds to it.
		changedClasses = new HashSet();
		
		final String bcp = System.getProperty("sun.boot.class.path");
		
		StringTokenizer strtok = new StringTokenizer(bcp, File.pathSeparator);
		while ( strtok.hasMoreElements() ) {
			final String token = strtok.nextToken();
			// The two tool jars are copied unchanged, while every other entry has its classes
			// transformed.
			if ( token.endsWith("p4boot.jar") || token.endsWith("instrument.jar") ) {
				copyToOutput(new File(token));
				continue;
			}
			processBootClassPath(token, t);
		}
		
		// Written last, as the value followed by a newline, which is the form the readLine check
		// at the start of main reads back.
		zo.putNextEntry(new ZipEntry("META-INF/com.obnefen.instrument.java.version"));
		zo.write(a.l().getBytes("UTF-8"));
		zo.write('\n');
		zo.close();
	}
	
	private static void copyToOutput(File file) throws IOException {
		final JarFile input = new JarFile(file);
		Enumeration ens = input.entries();
		while (ens.hasMoreElements()) {
			JarEntry e = (JarEntry) ens.nextElement();
			// Drops the manifest, the map file and directory entries; everything else, including
			// the agent marker entry, is copied.
			if (!e.getName().equals("META-INF/com.obnefen.instrument.agent")
					&& ((e.getName().equals("META-INF/MANIFEST.MF"))
					|| (e.getName().equals("META-INF/OBFUSCATE.MAP"))
					|| (e.getName().endsWith("/"))) ) {
				continue;
			}
			// The copy is compressed anew, so the original compressed size no longer holds.
			e.setCompressedSize(-1);
			zo.putNextEntry(e);
			copystream(input.getInputStream(e), zo);
		}
		input.close();
	}


	/**
	 * Copies in 1024-byte chunks until read returns -1, and closes neither stream, so zo stays
	 * open for further entries.
	 */
	private static void copystream(InputStream is, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		while ( (len = is.read(buffer)) != -1 ) {
			out.write(buffer, 0, len);
		}
		
	}

	private static void usage() {
		System.err.println("Usage: java -Xbootclasspath/p:P4HOME/p4boot.jar:P4HOME/instrument.jar " 
				+ InstallTool.class.getName() + " <output_dir>");
	}

	/**
	 * A path that does not exist is skipped; a file is opened as a zip or jar, and a directory is
	 * walked from an empty prefix.
	 */
	private static void processBootClassPath(String bcp, ClassFileTransformer t ) throws IOException {
		final File f = new File(bcp);
		if (!f.exists()) {
			return;
		}
		if (f.isFile()) {
			// try jar-file open 
			processBootClassPathJar(f, t);
			return;
		} else if (f.isDirectory()) {
			processBootClassPathDir("", f, t);
			return;
		}
		
		
	}

	/**
	 * The prefix builds the path relative to the root with '/', so root/java/lang/String.class
	 * gives "java/lang/String.class", the same form as a zip entry name.
	 */
	private static void processBootClassPathDir(final String prefix, File f, ClassFileTransformer t) throws IOException {
		
		final File[] listFiles = f.listFiles();
		for (int i = 0; i < listFiles.length; i++) {
			if (listFiles[i].isDirectory()) {
				processBootClassPathDir( prefix + listFiles[i].getName() + "/" , listFiles[i], t );
				continue;
			}
			if (listFiles[i].isFile()) {
				final String name = listFiles[i].getName();
				if (name.endsWith(".class")) {
					processClass( prefix + name, new BufferedInputStream( new FileInputStream(listFiles[i])), t);
				}
			}
		}
		
	}

	/**
	 * Reads the stream into a buffer sized by available(), looping until that many bytes are in;
	 * the class name still carries its ".class" suffix.
	 */
	private static void processClass(final String classname, InputStream  s, ClassFileTransformer t) throws IOException {
		
		final int available = s.available();
		int read = 0;
		int offset = 0;
		byte[] buffer = new byte[available];
		while (read < available ) {
			int l = s.read(buffer, offset, available-read);
			read += l;
			offset += l;
		}
		
		byte[] newbuffer;
		
		try {
			// Only the name and bytes are given; loader, class and protection domain are null. A
			// null result means unchanged, and such classes stay out of the output.
			newbuffer = t.transform(null, classname, null, null, buffer);
		} catch (IllegalClassFormatException e1) {
			// Wrapped so the failure leaves through the IOException the callers already declare.
			IOException e2 = new IOException("unable to transform " + classname);
			a.a(e2, e1);
			throw e2;
		}
		
		if ( newbuffer != null && ! changedClasses.contains(classname)) {
			changedClasses.add(classname);
			zo.putNextEntry(new ZipEntry(classname));
			zo.write(newbuffer);
		}
		// Streams arrive freshly opened from both callers, so they are closed here.
		s.close();
	}

	private static void processBootClassPathJar(File f, ClassFileTransformer t) throws IOException {
		
		final ZipFile zipFile = new ZipFile( f );
		final Enumeration e = zipFile.entries();
		while (e.hasMoreElements()) {
			final ZipEntry entry = (ZipEntry) e.nextElement();

			final String name = entry.getName();
			// Non-class entries are ignored, and the entry name is used as it stands as the class
			// name.
			if ( name.endsWith(".class") ) {
				processClass( entry.getName(), zipFile.getInputStream(entry), t );
			}
			
		}
		zipFile.close();
	}
}
