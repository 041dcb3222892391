/*
 * Starts one Equinox framework on first use and keeps it in a static field for all later runs,
 * until stop shuts it down. start installs, by reference, lenient copies of the Eclipse and OSGi
 * jars found on the class path, the Android tools folder, the built plug-in folder and a jar built
 * from this package's test classes, then starts every non-fragment bundle and launches the
 * workbench. run and stop reach the test bundle's WorkbenchInEclipse class by reflection through
 * that bundle's class loader, so the code runs against the framework's copies of the Eclipse
 * classes. start and stop are synchronized on the class, so the framework is started at most once
 * at a time.
 */
package com.esri.arcgis.android.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Starts one Eclipse (Equinox) runtime for the plug-in's tests: the Eclipse bundles of the test
 * class path, the plug-in folder that the build lays in target/plugin, the Android tools stand-in
 * (target/adt), and a bundle of this folder's *InEclipse classes, which start the workbench and run
 * the jobs inside the runtime. The class path holds only the bundles that the jobs load, so each
 * bundle is installed with its requirements made optional.
 */
final class EclipseRuntime {
	/**
	 * Null until start has finished and again after stop, which lets a later start build a new
	 * runtime.
	 */
	private static Bundle tests;

	/** Runs the static method of a class of the test bundle on the workbench's UI thread. */
	static void run(String className, String method) throws Throwable {
		try {
			start().loadClass(EclipseRuntime.class.getPackage().getName() + ".WorkbenchInEclipse")
					.getMethod("call", String.class, String.class).invoke(null, className, method);
		} catch (InvocationTargetException e) {
			// The reflective call wraps whatever the job threw; unwrapping it lets an assertion
			// error reach the caller as itself.
			throw e.getCause();
		}
	}

	/** Closes the workbench and stops the runtime, so that no thread of it outlives the tests. */
	static synchronized void stop() throws Exception {
		// Stopping before any start, or twice, does nothing.
		if (tests == null)
			return;
		// The workbench is closed before the framework shuts down, while its bundles are still
		// running.
		tests.loadClass(EclipseRuntime.class.getPackage().getName() + ".WorkbenchInEclipse").getMethod("close").invoke(null);
		EclipseStarter.shutdown();
		tests = null;
	}

	private static synchronized Bundle start() throws Exception {
		if (tests != null)
			return tests;
		// The test classes folder comes from this class's code source; its parent is the build's
		// target folder, so target/test-classes gives target.
		File testClasses = new File(EclipseRuntime.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File target = testClasses.getParentFile(), bundles = new File(target, "osgi");
		// The configuration and workspace areas live in a fresh temporary folder; deleteOnExit
		// removes it only if it is empty by then.
		File area = Files.createTempDirectory("eclipse").toFile();
		area.deleteOnExit();
		Map<String, String> props = new HashMap<String, String>();
		props.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
		props.put("osgi.instance.area", new File(area, "workspace").toURI().toString());
		props.put("osgi.install.area", bundles.toURI().toString());
		// With the app class loader as parent, the packages named in the boot delegation list are
		// loaded from the outer class path, so the tests inside the framework share the JUnit,
		// Hamcrest and stub server classes of the outer run.
		props.put("osgi.parentClassloader", "app");
		props.put("osgi.compatibility.bootdelegation", "false");
		props.put("org.osgi.framework.bootdelegation", "org.junit,org.junit.*,junit.*,org.hamcrest,org.hamcrest.*,com.esri.stubs.rest");
		// No Eclipse application is started; the workbench is launched by
		// WorkbenchInEclipse.launch once the bundles are started.
		props.put("eclipse.ignoreApp", "true");
		props.put("eclipse.application.registerDescriptors", "true");
		// Keeps the framework running after startup returns, until stop shuts it down.
		props.put("osgi.noShutdown", "true");
		props.put("osgi.compatibility.errorOnFailedStart", "false");
		// The framework reads its settings only from these properties, not from the JVM's system
		// properties.
		props.put("osgi.framework.useSystemProperties", "false");
		EclipseStarter.setInitialProperties(props);
		BundleContext context = EclipseStarter.startup(new String[0], null);

		List<Bundle> installed = new ArrayList<Bundle>();
		bundles.mkdirs();
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File jar = new File(path);
			// The framework's own jar is skipped because it is already running; any other jar
			// whose name does not match the Eclipse, OSGi and related names is not a bundle to
			// install.
			if (jar.getName().startsWith("org.eclipse.osgi-") || !jar.getName().matches("(org\\.eclipse|org\\.osgi|org\\.apache\\.felix|ecj|icu4j|jakarta\\.(inject|annotation)).*\\.jar"))
				continue;
			// A reference: location makes the framework use the lenient copy where it lies instead
			// of copying it into the configuration area.
			installed.add(context.installBundle("reference:" + lenient(jar, new File(bundles, jar.getName())).toURI()));
		}
		installed.add(context.installBundle("reference:" + new File(target, "adt").toURI()));
		installed.add(context.installBundle("reference:" + new File(target, "plugin").toURI()));
		Bundle tests = context.installBundle("reference:" + testBundle(testClasses, new File(bundles, "tests.jar")).toURI());
		installed.add(tests);
		// Fragments cannot be started; START_ACTIVATION_POLICY lets bundles with a lazy activation
		// policy wait until their classes are first loaded.
		for (Bundle bundle : installed)
			if (bundle.getHeaders().get("Fragment-Host") == null)
				bundle.start(Bundle.START_ACTIVATION_POLICY);
		// The workbench is launched only after all bundles are started, so the plug-in's
		// contributions are in place.
		tests.loadClass(EclipseRuntime.class.getPackage().getName() + ".WorkbenchInEclipse").getMethod("launch")
				.invoke(null);
		// The local variable shadows the field, so the field is named through the class.
		return EclipseRuntime.tests = tests;
	}

	/** A copy of the bundle jar whose Require-Bundle and Import-Package clauses are optional. */
	private static File lenient(File jar, File copy) throws Exception {
		// A copy newer than its jar is reused, so later runs skip the rewriting.
		if (copy.lastModified() > jar.lastModified())
			return copy;
		try (JarFile in = new JarFile(jar); JarOutputStream out = new JarOutputStream(new FileOutputStream(copy),
				optional(in.getManifest()))) {
			for (JarEntry entry : java.util.Collections.list(in.entries())) {
				String name = entry.getName();
				// The manifest is skipped because the output stream already wrote the rewritten
				// one, and signature files are dropped because the changed manifest no longer
				// matches them.
				if (name.equals(JarFile.MANIFEST_NAME) || name.matches("META-INF/[^/]*\\.(SF|RSA|DSA|EC)"))
					continue;
				out.putNextEntry(new JarEntry(name));
				try (InputStream data = in.getInputStream(entry)) {
					data.transferTo(out);
				}
			}
		}
		return copy;
	}

	private static Manifest optional(Manifest manifest) {
		// All main attributes are copied first; only the three requirement headers are rewritten.
		Manifest result = new Manifest();
		result.getMainAttributes().putAll(manifest.getMainAttributes());
		for (String header : new String[] { "Require-Bundle", "Import-Package", "Require-Capability" }) {
			String value = manifest.getMainAttributes().getValue(header);
			if (value == null)
				continue;
			StringBuilder sb = new StringBuilder();
			// Splits on commas outside quotes: the lookahead requires an even number of quotes
			// after the comma, so a;version="[1,2)",b gives a;version="[1,2)" and b.
			for (String clause : value.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
				// Clauses with their own resolution directive, and osgi.ee clauses, are kept as
				// they are; others gain one, so org.eclipse.swt becomes
				// org.eclipse.swt;resolution:=optional.
				if (!clause.contains("resolution:=") && !clause.startsWith("osgi.ee"))
					clause += ";resolution:=optional";
				sb.append(sb.length() == 0 ? "" : ",").append(clause);
			}
			result.getMainAttributes().put(new Attributes.Name(header), sb.toString());
		}
		return result;
	}

	/** A bundle of the test classes and plugin.xml of this package's folder. */
	private static File testBundle(File testClasses, File jar) throws Exception {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		// singleton:=true is needed because the bundle's plugin.xml contributes extensions to the
		// registry.
		main.putValue("Bundle-SymbolicName", "com.esri.arcgis.android.core.tests;singleton:=true");
		main.putValue("Bundle-Version", "1.0.0");
		main.putValue("Require-Bundle", "com.esri.arcgis.android.core,org.eclipse.core.runtime,org.eclipse.core.resources,"
				+ "org.eclipse.jdt.core,org.eclipse.jdt.ui,org.eclipse.swt,org.eclipse.jface,org.eclipse.jface.text,org.eclipse.text,"
				+ "org.eclipse.ui.workbench,org.eclipse.ui.workbench.texteditor,org.eclipse.ui.ide,org.eclipse.ui.forms,"
				+ "org.eclipse.core.commands,org.eclipse.equinox.app");
		String folder = EclipseRuntime.class.getPackage().getName().replace('.', '/');
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			// Only the folder's direct files are written; plugin.xml goes to the jar's root, where
			// the registry reads it, and the classes keep their package path.
			for (File file : new File(testClasses, folder).listFiles()) {
				out.putNextEntry(new JarEntry(file.getName().equals("plugin.xml") ? "plugin.xml" : folder + "/" + file.getName()));
				Files.copy(file.toPath(), out);
			}
		}
		return jar;
	}
}
