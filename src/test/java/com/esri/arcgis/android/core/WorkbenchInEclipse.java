/*
 * Runs the Eclipse workbench as an OSGi application and lets test code act inside it. launch finds
 * the application descriptor registered under a fixed service pid and launches it. It then blocks
 * until the workbench advisor in start counts down the latch from postStartup. start stores the
 * Display in a static field that call and close both use, so neither may run before launch
 * returns. call invokes a named static method of a class in this package synchronously on the UI
 * thread. It rethrows the method's own failure, or one recorded in JobsInEclipse.failure. The
 * nested perspective, editor and view are the workbench parts those methods work with.
 */
package com.esri.arcgis.android.core;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.AbstractDocumentProvider;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.application.ApplicationDescriptor;

/**
 * Inside the runtime: an application that runs the workbench with one window, whose perspective
 * shows a view that holds the selection the tests set; and the calls the tests make into it.
 */
public class WorkbenchInEclipse implements IApplication {
	/**
	 * The latch is static so that the advisor, created in start on the application's thread, and
	 * launch, on the caller's thread, share it.
	 */
	private static final CountDownLatch started = new CountDownLatch(1);
	/**
	 * This stays null until start runs, so close or call before then throws NullPointerException.
	 */
	private static Display display;

	public static void launch() throws Exception {
		var context = FrameworkUtil.getBundle(WorkbenchInEclipse.class).getBundleContext();
		// The filter selects the descriptor by its service.pid. If none is registered,
		// iterator().next() throws NoSuchElementException.
		var refs = context.getServiceReferences(ApplicationDescriptor.class,
				"(service.pid=com.esri.arcgis.android.core.tests.workbench)");
		// The string array under application.args becomes the application's command-line
		// arguments.
		context.getService(refs.iterator().next())
				.launch(java.util.Map.of("application.args", new String[] { "-cssTheme", "none" }));
		// The caller waits at most 60 seconds for postStartup before giving up.
		if (!started.await(60, TimeUnit.SECONDS))
			throw new IllegalStateException("workbench did not start");
	}

	public static void close() {
		// The close is run through syncExec so that it happens on the UI thread, and the caller
		// waits until it is done.
		display.syncExec(() -> PlatformUI.getWorkbench().close());
	}

	/** Runs the static method on the workbench's UI thread. */
	public static void call(String className, String method) throws Throwable {
		// A one-element array is used because the lambda cannot assign to a local variable.
		Throwable[] failure = new Throwable[1];
		display.syncExec(() -> {
			try {
				// The class name is resolved inside this package. For example,
				// call("JobsInEclipse", "convert") loads
				// com.esri.arcgis.android.core.JobsInEclipse and invokes its public no-argument
				// convert. invoke(null) works only for a static method.
				Class.forName(WorkbenchInEclipse.class.getPackage().getName() + "." + className).getMethod(method)
						.invoke(null);
			} catch (InvocationTargetException e) {
				// The reflection wrapper is unwrapped so that the test sees the method's own
				// exception.
				failure[0] = e.getCause();
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		// A failure recorded in JobsInEclipse replaces any from the call itself. It is cleared so
		// that the next call does not report it again.
		if (JobsInEclipse.failure != null)
			failure[0] = JobsInEclipse.failure;
		JobsInEclipse.failure = null;
		if (failure[0] != null)
			throw failure[0];
	}

	@Override
	public Object start(IApplicationContext context) throws Exception {
		display = PlatformUI.createDisplay();
		// createAndRunWorkbench blocks until the workbench closes, and its return code becomes the
		// application's result.
		return PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return "tests.perspective";
			}

			@Override
			public void postStartup() {
				// Counting down here releases launch only once the first window is open.
				started.countDown();
			}
		});
	}

	@Override
	public void stop() {
	}

	public static class Perspective implements IPerspectiveFactory {
		@Override
		public void createInitialLayout(IPageLayout layout) {
			// The selection view sits to the left of the editor area and takes half of it (ratio
			// 0.5).
			layout.addView("tests.selection", IPageLayout.LEFT, 0.5f, layout.getEditorArea());
		}
	}

	/** A multi-page XML editor with one text page, as the Android tools' layout editor is. */
	public static class LayoutEditor extends FormEditor {
		@Override
		protected void addPages() {
			try {
				// The configuration and document provider are set in the instance initializer, so
				// they are in place before addPage initializes the editor with this form editor's
				// input.
				addPage(new AbstractTextEditor() {
					{
						setSourceViewerConfiguration(new SourceViewerConfiguration());
						setDocumentProvider(provider());
					}
				}, getEditorInput());
			} catch (PartInitException e) {
				// addPages cannot throw checked exceptions, so a page that fails to open becomes
				// an unchecked one.
				throw new IllegalStateException(e);
			}
		}

		private static IDocumentProvider provider() {
			return new AbstractDocumentProvider() {
					protected IDocument createDocument(Object element) throws CoreException {
						try {
							// The element is cast to FileEditorInput, so any other input type
							// fails with ClassCastException. The file's contents become the
							// document text.
							return new Document(FileUtils.readTextFile(((FileEditorInput) element).getFile().getContents()));
						} catch (java.io.IOException e) {
							// A read failure reaches the editor as a CoreException with an error
							// status.
							throw new CoreException(Status.error(e.toString()));
						}
					}
					protected IAnnotationModel createAnnotationModel(Object element) { return null; }
					// This does nothing, so saving never writes the file back.
					protected void doSaveDocument(IProgressMonitor m, Object element, IDocument document, boolean overwrite) {}
					protected IRunnableContext getOperationRunner(IProgressMonitor monitor) { return null; }
			};
		}

		/**
		 * Editor-level save is also a no-op, and Save As is never offered.
		 */
		public void doSave(IProgressMonitor monitor) {}
		public void doSaveAs() {}
		public boolean isSaveAsAllowed() { return false; }
	}

	/** A view whose selection the tests set, as a project explorer would hold it. */
	public static class SelectionView extends ViewPart implements ISelectionProvider {
		private ISelection selection = StructuredSelection.EMPTY;
		private final java.util.List<ISelectionChangedListener> listeners = new java.util.ArrayList<>();

		@Override
		public void createPartControl(Composite parent) {
			// Registering as the site's selection provider lets workbench selection listeners see
			// what setSelection stores.
			getSite().setSelectionProvider(this);
		}

		@Override
		public void setFocus() {
		}

		public void addSelectionChangedListener(ISelectionChangedListener l) { listeners.add(l); }
		public void removeSelectionChangedListener(ISelectionChangedListener l) { listeners.remove(l); }
		public ISelection getSelection() { return selection; }

		public void setSelection(ISelection selection) {
			this.selection = selection;
			// Listeners are iterated over a copy, so a listener that adds or removes listeners
			// during notification causes no ConcurrentModificationException. Every call notifies,
			// even when the new selection equals the old one.
			for (ISelectionChangedListener l : new java.util.ArrayList<>(listeners))
				l.selectionChanged(new SelectionChangedEvent(this, selection));
		}
	}
}
