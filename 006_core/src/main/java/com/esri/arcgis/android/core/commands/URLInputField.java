/*
 * Provides an SWT panel with a labelled group holding a URL combo and a connect button. The combo
 * starts with the last server that connected, stored in the plug-in preferences, or a fixed
 * default. Pressing the button fetches the URL with "?f=json" appended, parses it into a Catalog
 * and passes the result to every registered URLChangeListener. It then saves the URL as the new
 * default and adds it to the combo's list. Any failure is shown in an error dialog whose details
 * list the stack frames. Listeners must be added before connecting if they are to be notified.
 */
package com.esri.arcgis.android.core.commands;

import com.esri.arcgis.android.core.Activator;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Accepts a URL
 */
public class URLInputField extends Composite implements ModifyListener,
		SelectionListener {
	/**
	 * Used only when the "defaultserver" preference is empty or absent.
	 */
	private static final String HTTP = "http://server.arcgisonline.com/arcgis/rest/services"; //$NON-NLS-1$
	private Combo text;
	private Button button;
	/**
	 * Created on the first addURLChangeListener call; null means nobody listens.
	 */
	private List<URLChangeListener> listeners;

	public URLInputField(Composite parent, int style) {
		super(parent, style);
		this.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.setLayout(new GridLayout());
		createControl();
	}

	private void createControl() {
		Group group = new Group(this, SWT.NONE);
		group.setText(Messages.URLInputField_1);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// There are three columns, so the label, combo and button share one row.
		final int column = 3;
		GridLayout layout = new GridLayout(column, false);
		group.setLayout(layout);
		Label label = new Label(group, SWT.NONE);
		final String url = "URL:"; //$NON-NLS-1$
		label.setText(url);

		text = new Combo(group, SWT.DROP_DOWN);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// This preference is written back by connect after a successful parse.
		String defaultserver = Activator.getDefault().getPreferenceStore().getString("defaultserver"); //$NON-NLS-1$
		if(defaultserver == null || defaultserver.length() == 0)
			defaultserver = HTTP;
		text.add(defaultserver);
		text.select(0);
		text.addModifyListener(this);

		button = new Button(group, SWT.PUSH);
		button.setText(Messages.URLInputField_4);
		button.addSelectionListener(this);

		// Making the button the shell default lets the Enter key trigger connect.
		final Shell shell = this.getShell();
		if (shell != null) {
			shell.setDefaultButton(button);
		}
	}

	public void modifyText(ModifyEvent e) {
		button.setEnabled(((Combo) e.widget).getText().length() > 7);
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void widgetSelected(SelectionEvent e) {
		if (e.widget == button) {
			connect();
		}
	}

	private void connect() {
		// The runnable runs synchronously on the UI thread with a busy cursor, so the network
		// fetch blocks the UI until it finishes.
		BusyIndicator.showWhile(getDisplay(), new Runnable() {
			public void run() {
				try {
					JsonFactory parserFactory = new JsonFactory();
					String url = text.getText();
					// The suffix requests the JSON representation of the REST endpoint.
					JsonParser parser = parserFactory.createJsonParser(new URL(url + "?f=json")); //$NON-NLS-1$
					Catalog catalog;
					try {
						// This moves the parser onto the first token before the parser is handed
						// to Catalog.fromJson.
						parser.nextToken();
						catalog = Catalog.fromJson(parser, url);
					} finally {
						// The parser and its stream are closed even when parsing throws.
						parser.close();
					}
					// Listeners run before the preference is saved, so an exception from a
					// listener skips saving and ends in the error dialog.
					if (listeners != null)
						for (URLChangeListener listener : listeners)
							listener.URLChanged(catalog);
					Activator.getDefault().getPreferenceStore().setValue("defaultserver", url); //$NON-NLS-1$
					// The URL is added only if the combo does not already list it, which keeps the
					// history free of duplicates.
					if (text.indexOf(url) == -1)
						text.add(url);
				} catch (Exception e) {
					// Each stack frame becomes an ERROR child status, so the dialog's details area
					// shows the trace line by line.
					ArrayList<IStatus> list = new ArrayList<IStatus>();
					StackTraceElement[] elements = e.getStackTrace();
					for (int i = 0; i < elements.length; i++) {
						list.add(new Status(IStatus.ERROR, "com.esri.arcgis.android.core", elements[i].toString(), null)); //$NON-NLS-1$
					}
					// Here IStatus.OK is passed as the status code (0); the severity is taken from
					// the children, so the result is ERROR.
					MultiStatus multistatus = new MultiStatus("com.esri.arcgis.android.core", IStatus.OK, list.toArray(new IStatus[list.size()]), //$NON-NLS-1$
							e.toString(), null);
					ErrorDialog.openError(getShell(), Messages.URLInputField_7, e.getMessage(), multistatus);
				}

			}
		});
	}

	/**
	 * Duplicates are not filtered, so a listener added twice is notified twice.
	 */
	public void addURLChangeListener(URLChangeListener listener) {
		if (listeners == null) 
			listeners = new ArrayList<URLChangeListener>();
		listeners.add(listener);
	}
}
