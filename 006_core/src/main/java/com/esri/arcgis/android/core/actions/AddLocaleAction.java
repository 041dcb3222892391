/*
 * Supplies the add-locale wizard, which the inherited run method initializes with the current
 * selection and opens in a dialog of at least 500 by 500 pixels.
 */
package com.esri.arcgis.android.core.actions;

import com.esri.arcgis.android.core.wizard.AddLocaleWizard;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchWizard;

public class AddLocaleAction extends AbstractWindowAction {

	public AddLocaleAction() {
		
	}

	/**
	 * Each run calls this, so every invocation gets a new wizard.
	 */
	@Override
	protected IWorkbenchWizard instanciateWizard(IAction action) {
		  // instantiates the add locale wizard
        return new AddLocaleWizard();
      
	}

}
