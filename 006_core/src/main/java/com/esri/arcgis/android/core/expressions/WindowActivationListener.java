package com.esri.arcgis.android.core.expressions;

import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Attaches the ProjectSelectionListener to the selection service of the first window that becomes
 * active, then unregisters itself, so the selection listener is added only once.
 */
public class WindowActivationListener implements IWindowListener {
	ProjectSelectionListener psl;

	public WindowActivationListener(ProjectSelectionListener psl) {
		this.psl = psl;
	}

	@Override
	public void windowActivated(IWorkbenchWindow window) {
		ISelectionService sService = window.getSelectionService();
		sService.addSelectionListener(psl);
		// Removing itself here stops later activations from adding the same selection listener
		// again.
		PlatformUI.getWorkbench().removeWindowListener(this);
	}

	@Override
	public void windowDeactivated(IWorkbenchWindow window) {
	}

	@Override
	public void windowClosed(IWorkbenchWindow window) {
	}

	@Override
	public void windowOpened(IWorkbenchWindow window) {
	}
}
