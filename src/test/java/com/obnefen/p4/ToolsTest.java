/*
 * Tests the install and version tools and the resource lookup of ObnefenP4. setUp points
 * sun.boot.class.path at three small jars in a temporary folder, which InstallTool reads to build
 * its boot jar. The ObnefenP4 test runs main of this class in a child JVM that has that class
 * patched into java.base, and checks the single line it prints.
 */
package com.obnefen.p4;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static File jar(File file, String entry, byte[] data) throws Exception {
		ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(file));
		zo.putNextEntry(new ZipEntry(entry));
		zo.write(data);
		zo.close();
		return file;
	}

	/** The boot class path that InstallTool reads: the JDK's ClassLoader, a p4boot.jar and an instrument.jar. */
	@Before
	public void setUp() throws Exception {
		// The JDK's own ClassLoader class file is read from the jrt file system, so the fake
		// rt.jar holds a real class that the install step can change. The other two jars carry
		// only one-byte marker entries.
		byte[] bytes = Files.readAllBytes(Paths.get(URI.create("jrt:/java.base/java/lang/ClassLoader.class")));
		System.setProperty("sun.boot.class.path", jar(tmp.newFile("rt.jar"), "java/lang/ClassLoader.class", bytes)
				+ File.pathSeparator + jar(tmp.newFile("p4boot.jar"), "p4/boot.txt", new byte[1])
				+ File.pathSeparator + jar(tmp.newFile("instrument.jar"), "p4/instrument.txt", new byte[1]));
	}

	@Test
	public void installToolBuildsTheBootJar() throws Exception {
		File out = tmp.newFolder("out");
		InstallTool.main(new String[] { out.getPath() });
		JarFile jar = new JarFile(new File(out, "p4boot-" + System.getProperty("java.version") + ".jar"));
		byte[] cl = new byte[(int) jar.getEntry("java/lang/ClassLoader.class").getSize()];
		new java.io.DataInputStream(jar.getInputStream(jar.getEntry("java/lang/ClassLoader.class"))).readFully(cl);
		// ISO-8859-1 maps each byte to one char, so a class name in the constant pool shows up as
		// plain text.
		assertTrue(new String(cl, "ISO-8859-1").contains("com/obnefen/p4/Profiler"));
		assertNotNull(jar.getEntry("p4/boot.txt"));
		assertNotNull(jar.getEntry("p4/instrument.txt"));
		assertEquals(System.getProperty("java.version"), new BufferedReader(new InputStreamReader(
				jar.getInputStream(jar.getEntry("META-INF/com.obnefen.instrument.java.version")))).readLine());
		File notADirectory = tmp.newFile("file");
		InstallTool.main(new String[] { notADirectory.getPath() });
		// A file given in place of a folder must produce nothing. The root still holds exactly
		// rt.jar, p4boot.jar, instrument.jar, out and file, which makes five entries.
		assertEquals(5, tmp.getRoot().list().length);
	}

	@Test
	public void versionToolWritesTheCommandLine() throws Exception {
		File home = tmp.newFolder("home"), lib = new File(home, "lib"), out = new File(home, "cmd.txt");
		lib.mkdir();
		// The arguments are the output file, the home folder and then the command. The expected
		// line puts the boot jar option after the first word and quotes the argument that contains
		// a space.
		VersionTool.main(new String[] { out.getPath(), home.getPath(), "java", "-cp", "a b", "Main" });
		File boot = new File(lib, "p4boot-" + System.getProperty("java.version") + ".jar");
		assertTrue(boot.isFile());
		assertEquals("java -Xbootclasspath/p:" + boot.getPath() + " -cp \"a b\" Main",
				new BufferedReader(new FileReader(out)).readLine());
		Process p = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				VersionTool.class.getName(), new File(home, "missing/cmd.txt").getPath(), home.getPath(), "java" }).start();
		// An output path under a missing folder must end the tool with exit status 1.
		assertEquals(1, p.waitFor());
	}

	/**
	 * Looks up resources with ObnefenP4, in a JVM with it patched into java.base: args are a parent's
	 * and a child's folder.
	 */
	public static void main(String[] args) throws Exception {
		// The parent loader has no parent of its own, so only its folder and the bootstrap loader
		// can supply parent.txt.
		ClassLoader parent = new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, null);
		ClassLoader child = new URLClassLoader(new URL[] { new File(args[1]).toURI().toURL() }, parent);
		// Prints true only if four things hold. findResource and findResources must see the
		// child's own folder but not the parent's. getResource, which delegates to the parent,
		// must still find parent.txt. A null loader must still find this class.
		System.out.println(ObnefenP4.findResource(child, "child.txt") != null
				&& ObnefenP4.findResource(child, "parent.txt") == null
				&& !ObnefenP4.findResources(child, "parent.txt").hasMoreElements()
				&& child.getResource("parent.txt") != null
				&& ObnefenP4.findResource(null, "com/obnefen/p4/ToolsTest.class") != null);
	}

	@Test
	public void obnefenP4LooksInOneLoaderOnly() throws Exception {
		File patch = tmp.newFolder("patch", "java", "lang");
		Files.copy(new File("target/classes/java/lang/ObnefenP4.class").toPath(), new File(patch, "ObnefenP4.class").toPath());
		File parent = tmp.newFolder("parent"), child = tmp.newFolder("child");
		new File(parent, "parent.txt").createNewFile();
		new File(child, "child.txt").createNewFile();
		Process p = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java",
				"--patch-module", "java.base=" + new File(tmp.getRoot(), "patch"), "-cp", "target/test-classes",
				ToolsTest.class.getName(), parent.getPath(), child.getPath() }).redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		assertEquals(0, p.waitFor());
		assertEquals("true", line);
	}
}
