/*
 * Runs a one-page wizard where the user ticks locales, then installs the bundled widget string
 * resources for each ticked locale into the current Java project. The workbench calls init first,
 * and init builds the page that addPages registers later, so the page field must be set by then.
 * On finish, each locale code is passed to LocaleUtils without the overwrite flag, so files
 * already in the project are kept.
 */
package com.esri.arcgis.android.core.wizard;

import com.esri.arcgis.android.core.ProjectUtils;
import com.esri.arcgis.android.core.commands.Messages;

import java.util.List;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class AddLocaleWizard extends Wizard implements INewWizard {
	private LocaleWizardPage mMainPage;
	private static String desc = "This wizard will help you  to install language resource files required \n"
			+ "for localization of ArcGIS Android widgets at run-time";
	protected static final String MAIN_PAGE_NAME = "newLocaleWizardPage";

	/**
	 * Here we get the workbench and structured selection
	 */
	@Override
	public void init(IWorkbench workbench,
			IStructuredSelection currentSelection) {

		/* disable help button */
		setHelpAvailable(false);

		setWindowTitle(Messages.AddLocaleWizard_label_0);
		setImageDescriptor();

		mMainPage = createMainPage();
		mMainPage.setDescription(desc);
	}

	/**
	 * A factory that a subclass can override to supply its own page; init calls it once.
	 */
	protected LocaleWizardPage createMainPage() {
		return new LocaleWizardPage(MAIN_PAGE_NAME);
	}

	@Override
	public void addPages() {
		addPage(mMainPage);
	}

	@Override
	public boolean performFinish() {
		// English is always ticked, so this list always holds at least the empty code for the
		// default values folder.
		List<String> SelectedLangs = mMainPage.getSelectedLocales();
		IJavaProject project = ProjectUtils.getJavaProject();
		for(String s: SelectedLangs){
			LocaleUtils.copyLocaleFileFromBundleToProject(project, s);	
		}
		return true;
	}

	private void setImageDescriptor() {
	}

}
