/*
 * Wizard page with four text fields tied to the shared NewProjectWizardState. Each edit writes its
 * text back to the state and marks that field as changed by the user. Only the package and
 * activity edits run validation again, and validation turns the page's error message and
 * completion flag on or off. The page starts incomplete and is checked once after its controls are
 * built.
 */
package com.esri.arcgis.android.core.project;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Second page of the new project wizard: application name, package, activity and minimum SDK.
 */
public class ApplicationInfoPage extends WizardPage {
	private final NewProjectWizardState mValues;

	public ApplicationInfoPage(NewProjectWizardState values) {
		super("applicationInfoPage"); //$NON-NLS-1$
		mValues = values;
		setTitle("Application Info");
		setDescription("Configure the new Android application.");
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		final Text application = field(container, "Application Name:", mValues.applicationName);
		final Text pkg = field(container, "Package Name:", mValues.packageName);
		final Text activity = field(container, "Create Activity:", mValues.activityName);
		final Text minSdk = field(container, "Minimum SDK:", mValues.minSdk);
		// The application name is stored untrimmed and does not trigger validation, so any name,
		// including an empty one, leaves the page's status as it was.
		application.addModifyListener(e -> {
			mValues.applicationName = application.getText();
			mValues.applicationNameModifiedByUser = true;
		});
		pkg.addModifyListener(e -> {
			mValues.packageName = pkg.getText().trim();
			mValues.packageNameModifiedByUser = true;
			validate();
		});
		activity.addModifyListener(e -> {
			mValues.activityName = activity.getText().trim();
			// Clearing the activity field turns off activity creation, and then the activity name
			// check in validate is skipped.
			mValues.createActivity = mValues.activityName.length() > 0;
			mValues.activityNameModifiedByUser = true;
			validate();
		});
		minSdk.addModifyListener(e -> {
			mValues.minSdk = minSdk.getText().trim();
			mValues.minSdkModifiedByUser = true;
		});
		setControl(container);
		// Fields prefilled from the state are checked at once, so a valid package with no activity
		// can complete the page without any edit.
		validate();
	}

	private static Text field(Composite container, String label, String value) {
		new Label(container, SWT.NONE).setText(label);
		Text text = new Text(container, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// A null state value shows as an empty field.
		text.setText(value == null ? "" : value); //$NON-NLS-1$
		return text;
	}

	private void validate() {
		String error = null;
		// The same level is passed as both source and compliance level for the JDT name checks.
		String level = JavaCore.VERSION_1_8;
		// Only ERROR severity fails a check, so a name that draws just a warning still completes
		// the page. The package is checked first, so its error hides any activity error.
		if (mValues.packageName == null || JavaConventions.validatePackageName(mValues.packageName, level, level)
				.getSeverity() == IStatus.ERROR)
			error = "Enter a valid package name.";
		else if (mValues.createActivity && JavaConventions.validateJavaTypeName(mValues.activityName, level, level)
				.getSeverity() == IStatus.ERROR)
			error = "Enter a valid activity name.";
		setErrorMessage(error);
		setPageComplete(error == null);
	}
}
