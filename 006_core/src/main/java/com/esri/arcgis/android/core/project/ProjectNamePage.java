/*
 * Wizard page with one name field. On each edit the trimmed text goes into the shared wizard state
 * and is validated: an empty name or the name of an existing workspace project sets an error, and
 * any other name completes the page.
 */
package com.esri.arcgis.android.core.project;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * First page of the new project wizard: the project name; the project goes in the workspace.
 */
public class ProjectNamePage extends WizardPage {
	private final NewProjectWizardState mValues;

	public ProjectNamePage(NewProjectWizardState values) {
		super("namePage"); //$NON-NLS-1$
		mValues = values;
		setTitle("Create an ArcGIS for Android Project");
		setDescription("Enter the project name.");
		// createControl never calls validate, so the page stays incomplete until the first edit.
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		new Label(container, SWT.NONE).setText("Project Name:");
		final Text name = new Text(container, SWT.BORDER);
		name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		name.addModifyListener(e -> {
			mValues.projectName = name.getText().trim();
			mValues.projectNameModifiedByUser = true;
			validate();
		});
		setControl(container);
	}

	private void validate() {
		String error = null;
		if (mValues.projectName.length() == 0)
			error = "Enter a project name.";
		else if (ResourcesPlugin.getWorkspace().getRoot().getProject(mValues.projectName).exists())
			error = "A project with that name already exists.";
		setErrorMessage(error);
		setPageComplete(error == null);
	}
}
