/*
 * Runs a two-page wizard for a new ArcGIS for Android project. init records the workbench, and
 * addPages builds one NewProjectWizardState shared by the name page and then the properties page.
 * performFinish hands that state to NewProjectCreator and switches to the Java perspective only
 * when creation succeeds.
 */
package com.esri.arcgis.android.core.project;

import com.esri.arcgis.android.core.Activator;

import org.eclipse.jdt.ui.actions.OpenJavaPerspectiveAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewProjectWizard extends Wizard implements INewWizard {
	private static final String PROJECT_LOGO_LARGE = "icons/android-64.png";

	/* main page - properties */
	private ApplicationInfoPage mPropertiesPage;

	/* main page - name */
	private ProjectNamePage mNamePage;

	private NewProjectWizardState mValues;

	private IWorkbench mWorkbench;

	@Override
	public void addPages() {
		// Both pages get this same state, so edits on one are seen by the other and by canFinish.
		mValues = new NewProjectWizardState();

		mNamePage = new ProjectNamePage(mValues);
		addPage(mNamePage);

		mPropertiesPage = new ApplicationInfoPage(mValues);
		addPage(mPropertiesPage);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setHelpAvailable(false);
		setWindowTitle("New ArcGIS for Android Project");
		ImageDescriptor desc = Activator.imageDescriptorFromPlugin(
				"com.esri.arcgis.android.core", PROJECT_LOGO_LARGE);
		setDefaultPageImageDescriptor(desc);
		// Kept for performFinish, which takes the active shell from its display.
		mWorkbench = workbench;
	}

	@Override
	public boolean canFinish() {
		// Finishing needs every page complete and the state's own check to pass.
		if (super.canFinish()) {
			if (mValues.canFinish())
				return true;
		}
		return false;
	}

	@Override
	public boolean performFinish() {
		NewProjectCreator creator = new NewProjectCreator(mValues,
				getContainer(), mWorkbench.getDisplay().getActiveShell());
		boolean finished = creator.createAndroidProjects();
		// Returning false keeps the wizard open.
		if (!finished) {
			return false;
		} else {
			OpenJavaPerspectiveAction action = new OpenJavaPerspectiveAction();
			action.run();
			return true;
		}
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		return super.getNextPage(page);
	}

}
