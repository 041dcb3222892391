/*
 * Builds a Java-nature project from the wizard state and writes a minimal Android layout:
 * manifest, project.properties, a strings file, a layout file and, if asked, an activity class. It
 * then sets the raw classpath to the source folders and the Android container, and finishes with
 * the SDK steps: copying the native library, editing the manifest for the minimum SDK and adding
 * the SDK classpath container. createAndroidProjects runs all of this as one workspace operation
 * inside the wizard container. Any failure is logged and shown in a dialog.
 */
package com.esri.arcgis.android.core.project;

import com.esri.arcgis.android.core.LogUtils;
import com.esri.arcgis.android.core.ManifestFileUtils;
import com.esri.arcgis.android.core.ProjectUtils;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.widgets.Shell;

/**
 * Creates the Android project that the new project wizard describes, the way the Android tools
 * lay one out, then sets it up for the SDK as the convert command does.
 */
public class NewProjectCreator {
	/** The Android tools' own container of the target platform's android.jar. */
	public static final String ANDROID_CONTAINER = "com.android.ide.eclipse.adt.ANDROID_FRAMEWORK"; //$NON-NLS-1$

	/**
	 * Read only when create runs, so it reflects the pages' final values.
	 */
	private final NewProjectWizardState mValues;
	private final IWizardContainer mContainer;
	private final Shell mShell;

	public NewProjectCreator(NewProjectWizardState values, IWizardContainer container, Shell shell) {
		mValues = values;
		mContainer = container;
		mShell = shell;
	}

	/** Returns false, after an error dialog, when the project could not be created. */
	public boolean createAndroidProjects() {
		try {
			// With fork and cancelable both false, the runnable runs in the calling UI thread and
			// cannot be cancelled. The CoreException is wrapped because the runnable may throw
			// only InvocationTargetException or InterruptedException.
			mContainer.run(false, false, monitor -> {
				try {
					// Running inside a workspace operation groups every resource change made by
					// create into one batch.
					ResourcesPlugin.getWorkspace().run(m -> create(), null);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				}
			});
			return true;
		} catch (Exception e) {
			LogUtils.logERROR(e);
			// The dialog shows the exception's cause, which for the wrapped case is the
			// CoreException raised in create.
			MessageDialog.openError(mShell, "New ArcGIS for Android Project", String.valueOf(e.getCause()));
			return false;
		}
	}

	private void create() throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(mValues.projectName);
		IProjectDescription description = workspace.newProjectDescription(project.getName());
		// When the default location is used, no location is set and the project goes under the
		// workspace root.
		if (!mValues.useDefaultLocation)
			description.setLocation(new Path(mValues.projectLocation.getAbsolutePath()));
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		// The project must be open before any folder or file can be created in it.
		project.create(description, null);
		project.open(null);

		String pkg = mValues.packageName;
		String app = mValues.applicationName == null ? project.getName() : mValues.applicationName;
		String activity = "";
		if (mValues.createActivity) {
			// The leading dot makes the activity name relative to the manifest package; for
			// example, package com.example and activity Main give com.example.Main.
			activity = "\t\t<activity android:name=\"." + mValues.activityName + "\" android:label=\"@string/app_name\">\n"
					+ "\t\t\t<intent-filter>\n\t\t\t\t<action android:name=\"android.intent.action.MAIN\" />\n"
					+ "\t\t\t\t<category android:name=\"android.intent.category.LAUNCHER\" />\n"
					+ "\t\t\t</intent-filter>\n\t\t</activity>\n";
		}
		// The folders are created before the files, because creating a file fails when its parent
		// folder is missing.
		ProjectUtils.addDefaultDirectories(project, "", new String[] { "res", "res/values", "res/layout", "src", //$NON-NLS-1$
				"gen", "bin" }); //$NON-NLS-1$ //$NON-NLS-2$
		write(project, ManifestFileUtils.FN_ANDROID_MANIFEST_XML, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n\tpackage=\"" + pkg
				+ "\" android:versionCode=\"1\" android:versionName=\"1.0\">\n"
				+ "\t<application android:label=\"@string/app_name\">\n" + activity + "\t</application>\n</manifest>\n");
		// The minimum SDK value is also used as the build target; for example, 15 gives
		// target=android-15.
		write(project, "project.properties", "target=android-" + mValues.minSdk + "\n"); //$NON-NLS-1$
		write(project, "res/values/strings.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" //$NON-NLS-1$
				+ "\t<string name=\"app_name\">" + app.replace("&", "&amp;").replace("<", "&lt;") + "</string>\n</resources>\n");
		write(project, "res/layout/main.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" //$NON-NLS-1$
				+ "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
				+ "\tandroid:layout_width=\"fill_parent\" android:layout_height=\"fill_parent\"\n"
				+ "\tandroid:orientation=\"vertical\">\n</LinearLayout>\n");
		if (mValues.createActivity) {
			String folder = "src/" + pkg.replace('.', '/'); //$NON-NLS-1$
			StringBuilder parent = new StringBuilder();
			// Each level is created in turn, for example src, then src/com, then src/com/example
			// for package com.example, because a folder cannot be created while its parent is
			// missing.
			for (String segment : folder.split("/")) { //$NON-NLS-1$
				ProjectUtils.addDefaultDirectories(project, parent.toString(), new String[] { segment });
				parent.append(segment).append('/');
			}
			write(project, folder + "/" + mValues.activityName + ".java", "package " + pkg + ";\n\n"
					+ "import android.app.Activity;\nimport android.os.Bundle;\n\npublic class " + mValues.activityName
					+ " extends Activity {\n\t@Override\n\tpublic void onCreate(Bundle savedInstanceState) {\n"
					+ "\t\tsuper.onCreate(savedInstanceState);\n\t\tsetContentView(R.layout.main);\n\t}\n}\n");
		}

		IJavaProject javaProject = JavaCore.create(project);
		// The raw classpath holds the chosen source folder, gen and the Android container, with
		// output to bin/classes. The SDK steps below run on the project once this classpath is
		// set.
		javaProject.setRawClasspath(new IClasspathEntry[] {
				JavaCore.newSourceEntry(project.getFullPath().append(mValues.sourceFolder)),
				JavaCore.newSourceEntry(project.getFullPath().append("gen")), //$NON-NLS-1$
				JavaCore.newContainerEntry(new Path(ANDROID_CONTAINER)) },
				project.getFullPath().append("bin/classes"), null); //$NON-NLS-1$

		ProjectUtils.copyNativeLibrary(javaProject);
		ManifestFileUtils.modifyManifestFile(javaProject, mValues.minSdk);
		ProjectUtils.addAGSLibrary(javaProject);
	}

	private static void write(IProject project, String path, String text) throws CoreException {
		IFile file = project.getFile(path);
		// The create call fails if the file already exists; each path is written once into the new
		// project.
		file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
	}
}
