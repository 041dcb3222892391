/*
 * Test bodies that run on the workbench's UI thread inside the Eclipse runtime, each making fresh
 * workspace projects named after itself and driving the plug-in's commands, actions, wizards,
 * editors and dialogs. Helpers build an Android project the way the Android tools would: a
 * project.properties target, a manifest and the Android framework container. select puts a project
 * into a test view so command handlers and the project-state source see it, and execute runs a
 * command by id. Dialogs are answered by whenShell, which polls with display timers for a shell of
 * a given title; it must be armed before the call that opens the dialog, because that call does
 * not return until the dialog closes.
 */
package com.esri.arcgis.android.core;

import static org.junit.Assert.*;

import com.esri.arcgis.android.core.actions.AddLocaleAction;
import com.esri.arcgis.android.core.actions.ConvertToArcGISAction;
import com.esri.arcgis.android.core.actions.FixProjectAction;
import com.esri.arcgis.android.core.commands.Messages;
import com.esri.arcgis.android.core.commands.ServiceChooser;
import com.esri.arcgis.android.core.commands.URLInputField;
import com.esri.arcgis.android.core.expressions.ProjectStateSourceProvider;
import com.esri.stubs.rest.RestServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPage;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.services.ISourceProviderService;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * The plug-in's jobs, run on the workbench's UI thread the way the host runs them: commands through
 * the handler service with the project selected in a view, actions and wizards from their
 * registrations, dialogs answered by the test once they open.
 */
public class JobsInEclipse {
	/**
	 * Id of the classpath container that must resolve to the four jars in JARS.
	 */
	static final String LIBRARIES = "com.esri.arcgis.android.LIBRARIES";
	static final String AF = "com.esri.arcgis.android.APPLICATION_FRAMEWORK";
	/**
	 * Where converting, fixing or creating a project must leave the native library.
	 */
	static final String SO = "libs/armeabi-v7a/libruntimecore_java.so";
	/**
	 * The order that assertLibraries expects from the container; the container page shows only the
	 * first three.
	 */
	static final String[] JARS = { "arcgis-android-api.jar", "jackson-core-lgpl-1.9.5.jar",
			"jackson-mapper-lgpl-1.9.5.jar", "jcifs-1.3.17.jar" };

	public static void convert() throws Exception {
		// The same conversion is done once through the command and once through the action, on two
		// projects named after each way.
		for (String how : new String[] { "command", "action" }) {
			IJavaProject jp = android(how, 17);
			IProject p = jp.getProject();
			select(p);
			if (how.equals("command")) {
				execute("convert");
				// Only the command path checks the state source, which must then report the
				// project as an ArcGIS one.
				assertEquals(ProjectStateSourceProvider.ARCGIS_PROJECT, state());
			} else {
				// the host hands the action each selection, which gives it the API level
				IAction action = new Action() {
				};
				ConvertToArcGISAction delegate = new ConvertToArcGISAction();
				delegate.selectionChanged(action, new StructuredSelection(p));
				delegate.run(action);
			}
			assertTrue(p.getFile(SO).exists());
			String manifest = read(p, "AndroidManifest.xml");
			for (String s : new String[] { "android.permission.INTERNET", "android.permission.ACCESS_FINE_LOCATION",
					"android.permission.WRITE_EXTERNAL_STORAGE", "android:glEsVersion=\"0x00020000\"", "minSdkVersion=\"17\"" })
				assertTrue(s, manifest.indexOf(s) > 0 && manifest.indexOf(s) < manifest.indexOf("<application"));
			// The package attribute and its closing bracket must survive the manifest rewrite
			// unchanged.
			assertTrue(manifest, manifest.contains("package=\"test." + how + "\">"));
			assertLibraries(jp);
		}
	}

	public static void fix() throws Exception {
		IJavaProject jp = android("fix", 17);
		IProject p = jp.getProject();
		// An out-of-date native library, empty string files for three locales and a classpath
		// variable entry set up what the fix command must repair.
		write(p, "libs/armeabi-v7a/libruntimecore.so", "old");
		for (String folder : new String[] { "values", "values-fr", "values-iw" })
			write(p, "res/" + folder + "/arcgis_ui_strings.xml", "<resources/>");
		jp.setRawClasspath(add(jp.getRawClasspath(),
				JavaCore.newVariableEntry(new Path("ARCGIS_FOR_ANDROID/arcgis-android-api.jar"), null, null)), null);
		select(p);
		execute("fix");
		assertTrue(p.getFile(SO).exists());
		assertFalse(p.getFile("libs/armeabi-v7a/libruntimecore.so").exists());
		// The French and default files are rewritten with their translated strings; the Hebrew
		// file only has to contain the key.
		assertTrue(read(p, "res/values-fr/arcgis_ui_strings.xml").contains("<string name=\"ags_yes\">Oui</string>"));
		assertTrue(read(p, "res/values/arcgis_ui_strings.xml").contains("<string name=\"ags_yes\">Yes</string>"));
		assertTrue(read(p, "res/values-iw/arcgis_ui_strings.xml").contains("ags_yes"));
		// Fix only refreshes locales the project already has, so German, absent before, stays
		// absent.
		assertFalse(p.getFolder("res/values-de").exists());
		for (IClasspathEntry entry : jp.getRawClasspath())
			assertNotEquals(IClasspathEntry.CPE_VARIABLE, entry.getEntryKind());
		assertLibraries(jp);
	}

	public static void addAF() throws Exception {
		IJavaProject jp = android("af", 17);
		select(jp.getProject());
		execute("addAF");
		// The application framework entry must be on the raw classpath and exported.
		assertTrue(Arrays.stream(jp.getRawClasspath()).anyMatch(e -> AF.equals(e.getPath().toString()) && e.isExported()));
		assertTrue(ProjectUtils.isAFProject(jp));
		assertEquals(ProjectStateSourceProvider.AF_PROJECT, state());
	}

	public static void locale() throws Exception {
		IJavaProject jp = android("locale", 17);
		IProject p = jp.getProject();
		// An existing German strings file must lock German in the wizard and stay untouched.
		write(p, "res/values-de/arcgis_ui_strings.xml", "<resources/>");
		select(p);
		List<String> locked = new ArrayList<String>();
		// Armed before the action runs, since the wizard opens inside that call; check boxes that
		// are already disabled are recorded as locked, then French and Hebrew are ticked.
		whenShell(Messages.AddLocaleWizard_label_0, shell -> {
			for (Button b : widgets(shell, Button.class)) {
				if (!b.isEnabled() && (b.getStyle() & SWT.CHECK) != 0)
					locked.add(b.getText());
				if (b.getText().equals("French") || b.getText().equals("Hebrew"))
					b.setSelection(true);
			}
			press(shell, "Finish");
		});
		new AddLocaleAction().run(new Action() {
		});
		// English and German are locked because the project already has values and values-de.
		assertEquals(Arrays.asList("English", "German"), locked);
		assertTrue(read(p, "res/values/arcgis_ui_strings.xml").contains("<string name=\"ags_yes\">Yes</string>"));
		assertTrue(read(p, "res/values-fr/arcgis_ui_strings.xml").contains("Oui"));
		// Hebrew is written to both its folders with identical content.
		assertTrue(read(p, "res/values-iw/arcgis_ui_strings.xml").equals(read(p, "res/values-he/arcgis_ui_strings.xml")));
		assertEquals("<resources/>", read(p, "res/values-de/arcgis_ui_strings.xml"));
		assertFalse(p.getFolder("res/values-it").exists());
	}

	public static void addMapView() throws Exception {
		IJavaProject jp = android("mapview", 17);
		IProject p = jp.getProject();
		String layout = "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\">\n</LinearLayout>\n";
		write(p, "res/layout/main.xml", layout);
		try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
			String url = server.getUrl() + "/arcgis/rest/services";
			// The default server preference is pointed at the stub server, which the chooser opens
			// by default.
			Activator.getDefault().getPreferenceStore().setValue("defaultserver", url);
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			FormEditor editor = (FormEditor) page.openEditor(new FileEditorInput(p.getFile("res/layout/main.xml")),
					"tests.layoutEditor");
			ITextEditor text = (ITextEditor) editor.getActiveEditor();
			// The caret is put just before the closing tag, where the map view must be inserted.
			text.selectAndReveal(layout.indexOf("</LinearLayout>"), 0);
			List<String> labels = new ArrayList<String>();
			// The chooser loads the default server, expands the first catalog with an Expand event
			// so its children are filled, records their labels, opens the first child with a
			// DefaultSelection event and records the first item of the second tree before pressing
			// OK.
			whenShell(Messages.ServiceChooser_6, shell -> {
				press(shell, Messages.URLInputField_4);
				Tree catalogs = widgets(shell, Tree.class).get(0);
				Event expand = new Event();
				expand.item = catalogs.getItem(0);
				catalogs.notifyListeners(SWT.Expand, expand);
				for (TreeItem item : catalogs.getItem(0).getItems())
					labels.add(item.getText());
				Event open = new Event();
				open.item = catalogs.getItem(0).getItem(0);
				catalogs.notifyListeners(SWT.DefaultSelection, open);
				labels.add(widgets(shell, Tree.class).get(1).getItem(0).getText());
				press(shell, "OK");
			});
			// A second dialog, which follows the chooser, is confirmed with OK.
			whenShell(Messages.AddMapView_22, shell -> press(shell, "OK"));
			execute("addMapView");
			// the catalog lists map services, then folders; the chosen one is read as tiled
			assertEquals(Arrays.asList("SampleWorld (MapServer)", "Secure", "SampleWorld (MapServer/Tiled/102100)"), labels);
			String doc = text.getDocumentProvider().getDocument(text.getEditorInput()).get();
			// The document must be unchanged up to the caret, with the map view element inserted
			// right there.
			assertTrue(doc, doc.startsWith(layout.substring(0, layout.indexOf("</LinearLayout>")) + "<com.esri.android.map.MapView"));
			assertTrue(doc, doc.contains("<com.esri.android.map.ags.ArcGISTiledMapServiceLayer url=\"" + url + "/SampleWorld/MapServer\"/>"));
			String manifest = read(p, "AndroidManifest.xml");
			assertTrue(manifest.contains("uses-permission android:name=\"android.permission.WRITE_EXTERNAL_STORAGE\""));
			assertTrue(onRawClasspath(jp, LIBRARIES));
			// The chosen server is stored back as the default.
			assertEquals(url, Activator.getDefault().getPreferenceStore().getString("defaultserver"));
			// Closes editors without saving, leaving the workspace file as it was written.
			page.closeAllEditors(false);
		}
	}

	public static void newProject() throws Exception {
		INewWizard wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry()
				.findWizard("com.esri.arcgis.android.core.project.NewProjectWizard").createWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		// Slot 0 records whether the wizard could finish after the first page only, slot 1 after
		// all fields are filled.
		boolean[] canFinish = new boolean[2];
		whenShell("New ArcGIS for Android Project", shell -> {
			List<Text> texts = widgets(shell, Text.class);
			texts.get(0).setText("created");
			press(shell, "Next >");
			canFinish[0] = wizard.canFinish();
			// The ampersand checks that the app name is escaped as &amp; in strings.xml.
			texts.get(1).setText("Trails & Maps");
			texts.get(2).setText("test.created");
			texts.get(3).setText("MainActivity");
			canFinish[1] = wizard.canFinish();
			press(shell, "Finish");
		});
		// open blocks until the armed answer presses Finish.
		new WizardDialog(Display.getCurrent().getActiveShell(), wizard).open();
		assertFalse(canFinish[0]);
		assertTrue(canFinish[1]);
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("created");
		IJavaProject jp = JavaCore.create(p);
		assertTrue(read(p, "AndroidManifest.xml").contains("package=\"test.created\""));
		// A new project gets minimum SDK 10, which getAndroidVersion must read back.
		assertTrue(read(p, "AndroidManifest.xml").contains("minSdkVersion=\"10\""));
		assertTrue(read(p, "res/values/strings.xml").contains(">Trails &amp; Maps</string>"));
		assertTrue(p.getFile("src/test/created/MainActivity.java").exists());
		assertTrue(p.getFile(SO).exists());
		assertLibraries(jp);
		assertEquals(10, ProjectUtils.getAndroidVersion(jp));
	}

	public static void containers() throws Exception {
		// The plug-in bundle's lib folder is resolved to a file on disk; the ARCGIS_FOR_ANDROID
		// variable must point to it, trailing separator aside.
		File lib = new File(FileLocator.toFileURL(FileLocator.find(Activator.getDefault().getBundle(), new Path("lib"), null)).getFile());
		assertEquals(new Path(lib.getPath()), JavaCore.getClasspathVariable("ARCGIS_FOR_ANDROID").removeTrailingSeparator());
		// The container page is found among the registered classpath container pages by the
		// LIBRARIES id and instantiated from its class attribute.
		IClasspathContainerPage page = (IClasspathContainerPage) Arrays
				.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.jdt.ui.classpathContainerPage"))
				.filter(e -> LIBRARIES.equals(e.getAttribute("id"))).findFirst().get().createExecutableExtension("class");
		// A bare wizard hosts the page so its finish can be driven as the JDT dialog would.
		Wizard wizard = new Wizard() {
			public boolean performFinish() {
				return page.finish();
			}
		};
		wizard.addPage(page);
		WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), wizard);
		// create builds the dialog's controls without opening it, so the labels can be read
		// without a blocking open.
		dialog.create();
		List<String> shown = new ArrayList<String>();
		for (Label label : widgets(dialog.getShell(), Label.class))
			if (label.getText().endsWith(".jar"))
				shown.add(label.getText());
		// The page lists only the first three jars of JARS by label.
		assertEquals(Arrays.asList(JARS).subList(0, 3), shown);
		assertTrue(page.finish());
		dialog.close();
		IJavaProject jp = android("containers", 17);
		// The entry the page produces is appended to a fresh project's classpath and must resolve
		// like the others.
		jp.setRawClasspath(add(jp.getRawClasspath(), page.getSelection()), null);
		assertLibraries(jp);
		assertEquals("ArcGIS for Android 10.2.0", JavaCore.getClasspathContainer(new Path(LIBRARIES), jp).getDescription());
	}

	public static void projectState() throws Exception {
		IJavaProject plain = JavaCore.create(project("plain"));
		// A project targeting API level 8 counts as non-Android, as the assertions below require.
		IJavaProject old = android("old", 8), jp = android("state", 17);
		// the window manager's activation, which Xvfb lacks: the plug-in then hooks its listener
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().notifyListeners(SWT.Activate, new Event());
		select(plain.getProject());
		assertEquals(ProjectStateSourceProvider.NON_ANDROID_PROJECT, state());
		select(old.getProject());
		assertEquals(ProjectStateSourceProvider.NON_ANDROID_PROJECT, state());
		select(jp.getProject());
		assertEquals(ProjectStateSourceProvider.ANDROID_PROJECT, state());
		IAction convert = new Action() {
		}, fix = new Action() {
		};
		new ConvertToArcGISAction().selectionChanged(convert, new StructuredSelection(jp.getProject()));
		new FixProjectAction().selectionChanged(fix, new StructuredSelection(jp.getProject()));
		// A plain Android project can be converted but not fixed; once the native library is
		// copied, the reverse holds.
		assertTrue(convert.isEnabled() && !fix.isEnabled());
		ProjectUtils.copyNativeLibrary(jp);
		// Selecting another project and then this one again makes the state source re-read the
		// changed project.
		select(plain.getProject());
		select(jp.getProject());
		assertEquals(ProjectStateSourceProvider.ARCGIS_PROJECT, state());
		new ConvertToArcGISAction().selectionChanged(convert, new StructuredSelection(jp.getProject()));
		new FixProjectAction().selectionChanged(fix, new StructuredSelection(jp.getProject()));
		assertTrue(!convert.isEnabled() && fix.isEnabled());
		ProjectUtils.addAFLibrary(jp);
		select(plain.getProject());
		select(jp.getProject());
		assertEquals(ProjectStateSourceProvider.AF_PROJECT, state());
	}

	public static void manifestTarget() throws Exception {
		IJavaProject jp = android("target", 17);
		// Writes the target SDK version into the manifest, which must then contain it.
		ManifestFileUtils.modifyManifestFile(jp, "17");
		assertTrue(read(jp.getProject(), "AndroidManifest.xml").contains("android:targetSdkVersion=\"17\""));
	}

	public static void actionRechecksVersion() throws Exception {
		// an add-on target (no "android-" in its platform path) of API level 8
		IJavaProject jp = android("recheck", 17), addOn = android("addon", "Google Inc.:Google APIs:8");
		IAction action = new Action() {
		};
		// The same delegate gets both selections, so it must recheck the version on each change
		// instead of keeping the first result.
		ConvertToArcGISAction delegate = new ConvertToArcGISAction();
		select(jp.getProject());
		delegate.selectionChanged(action, new StructuredSelection(jp.getProject()));
		assertTrue(action.isEnabled());
		select(addOn.getProject());
		delegate.selectionChanged(action, new StructuredSelection(addOn.getProject()));
		assertFalse(action.isEnabled());
	}

	public static void chooserReadsServiceWithSpace() throws Exception {
		// The stub server is rooted in a temporary folder whose one service folder name holds a
		// space.
		var data = Files.createTempDirectory("rest");
		var dir = Files.createDirectories(data.resolve("arcgis/rest/services/Sample World"));
		Files.copy(Paths.get("stubs/data/arcgis/rest/services/SampleWorld/MapServer.json"), dir.resolve("MapServer.json"));
		Shell shell = new Shell(Display.getCurrent());
		try (RestServer server = RestServer.start(0, data)) {
			Activator.getDefault().getPreferenceStore().setValue("defaultserver", server.getUrl() + "/arcgis/rest/services");
			// The chooser is a listener of the URL field, so pressing the field's button makes it
			// load the default server.
			new URLInputField(shell, SWT.NONE).addURLChangeListener(new ServiceChooser(shell, SWT.NONE));
			shell.open();
			press(shell, Messages.URLInputField_4);
			Tree catalogs = widgets(shell, Tree.class).get(0);
			Event expand = new Event();
			expand.item = catalogs.getItem(0);
			catalogs.notifyListeners(SWT.Expand, expand);
			Event open = new Event();
			open.item = catalogs.getItem(0).getItem(0);
			catalogs.notifyListeners(SWT.DefaultSelection, open);
			// The service label keeps the space of its folder name.
			assertEquals("Sample World (MapServer/Tiled/102100)", widgets(shell, Tree.class).get(1).getItem(0).getText());
		} finally {
			// The shell is disposed even when an assertion fails, so it does not stay open in the
			// shared workbench.
			shell.dispose();
		}
	}

	// helpers

	private static IProject project(String name) throws Exception {
		// Creates and opens a project with the Java nature only; creating fails if a project of
		// that name already exists, so each test uses its own names.
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		IProjectDescription description = p.getWorkspace().newProjectDescription(name);
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		p.create(description, null);
		p.open(null);
		return p;
	}

	/** An Android project as the Android tools make it: manifest, target, framework container. */
	private static IJavaProject android(String name, int api) throws Exception {
		// An int API level becomes the target "android-" plus the level, so 17 gives android-17.
		return android(name, "android-" + api);
	}

	private static IJavaProject android(String name, String target) throws Exception {
		IProject p = project(name);
		write(p, "project.properties", "target=" + target + "\n");
		write(p, "AndroidManifest.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"test." + name + "\">"
				+ "<application android:label=\"Test\">\n\t</application>\n</manifest>\n");
		IJavaProject jp = JavaCore.create(p);
		jp.setRawClasspath(new IClasspathEntry[] {
				JavaCore.newContainerEntry(new Path("com.android.ide.eclipse.adt.ANDROID_FRAMEWORK")) },
				p.getFullPath().append("bin"), null);
		return jp;
	}

	private static void write(IProject p, String path, String text) throws Exception {
		// Missing parent folders are created from the top down, so res/values-fr/x.xml creates
		// res, then res/values-fr; creating the file fails if it already exists.
		String[] segments = path.split("/");
		for (int i = 1; i < segments.length; i++) {
			IFolder folder = p.getFolder(String.join("/", Arrays.copyOf(segments, i)));
			if (!folder.exists())
				folder.create(true, true, null);
		}
		p.getFile(path).create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
	}

	private static String read(IProject p, String path) throws Exception {
		return FileUtils.readTextFile(p.getFile(path).getContents());
	}

	private static IClasspathEntry[] add(IClasspathEntry[] entries, IClasspathEntry entry) {
		// A copy one entry longer, with the new entry last.
		IClasspathEntry[] result = Arrays.copyOf(entries, entries.length + 1);
		result[entries.length] = entry;
		return result;
	}

	private static boolean onRawClasspath(IJavaProject jp, String container) throws Exception {
		return Arrays.stream(jp.getRawClasspath()).anyMatch(e -> container.equals(e.getPath().toString()));
	}

	/** The LIBRARIES container is on the raw classpath and resolves to the four jars of lib/. */
	private static void assertLibraries(IJavaProject jp) throws Exception {
		// The container must be on the raw classpath and exported.
		assertTrue(Arrays.stream(jp.getRawClasspath()).anyMatch(e -> LIBRARIES.equals(e.getPath().toString()) && e.isExported()));
		IClasspathContainer container = JavaCore.getClasspathContainer(new Path(LIBRARIES), jp);
		List<String> names = new ArrayList<String>();
		for (IClasspathEntry entry : container.getClasspathEntries()) {
			// Each resolved entry must be an existing file and exported, and the names must match
			// JARS in order.
			assertTrue(entry.getPath().toFile().isFile() && entry.isExported());
			names.add(entry.getPath().lastSegment());
		}
		assertEquals(Arrays.asList(JARS), names);
	}

	private static void select(IProject p) throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// The test view is shown and activated so that its selection is the active part's
		// selection seen by handlers and the state source.
		WorkbenchInEclipse.SelectionView view = (WorkbenchInEclipse.SelectionView) page.showView("tests.selection");
		page.activate(view);
		view.setSelection(new StructuredSelection(p));
	}

	private static void execute(String command) throws Exception {
		// Commands are named by their short id under the plug-in's commands prefix and run with no
		// triggering event.
		PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.esri.arcgis.android.core.commands." + command, null);
	}

	private static String state() {
		ISourceProviderService service = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getService(ISourceProviderService.class);
		// Reads the state source's variable, which holds one of the project state constants.
		return (String) service.getSourceProvider(ProjectStateSourceProvider.PROJECT_STATE).getCurrentState()
				.get(ProjectStateSourceProvider.PROJECT_STATE);
	}

	/** What failed in a dialog's answer; the dialog is closed then. */
	static Throwable failure;

	/** Runs action on the shell titled title once it is open. */
	private static void whenShell(String title, Consumer<Shell> action) {
		// Polls every 50 ms from the display's timer, which also fires inside a modal dialog's
		// event loop; it re-arms until a visible shell has exactly this title, runs the action
		// once and stops, and keeps polling if no such shell ever opens.
		Display display = Display.getCurrent();
		display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells())
					if (shell.isVisible() && title.equals(shell.getText())) {
						try {
							action.accept(shell);
						} catch (Throwable e) {
							failure = e;
							e.printStackTrace();
							shell.dispose();
						}
						return;
					}
				display.timerExec(50, this);
			}
		});
	}

	private static void press(Shell shell, String label) {
		for (Button button : widgets(shell, Button.class))
			if (button.getText().replace("&", "").equals(label) && button.isVisible()) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		// A label with no visible button fails the test.
		fail("no button " + label);
	}

	private static <T> List<T> widgets(Composite root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth-first, and children of a matching composite are searched too, so nested matches
		// are also returned.
		for (Control child : root.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				found.addAll(widgets((Composite) child, type));
		}
		return found;
	}
}
