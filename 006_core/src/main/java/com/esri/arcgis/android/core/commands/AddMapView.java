/*
 * Inserts a MapView layout element into the XML text editor page the user is on, with one layer
 * element for each map service picked in a ServiceChooser dialog. execute builds the layer lines,
 * finds the text page of the active FormEditor, asks addPermission to add missing permissions to
 * the project's AndroidManifest.xml, adds the library through ProjectUtils and then inserts the
 * element at the caret. isEnabled turns the command off when debugging is on and the open layout
 * already holds a MapView.
 */
package com.esri.arcgis.android.core.commands;

import com.esri.arcgis.android.core.LogUtils;
import com.esri.arcgis.android.core.ProjectUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AddMapView extends AbstractHandler {

	private static final String ANDROID_PERMISSION = "android.permission."; //$NON-NLS-1$
	private static final String ANDROID_NAME = "android:name"; //$NON-NLS-1$
	private static final String USES_PERMISSION = "uses-permission"; //$NON-NLS-1$
	/**
	 * Template for the inserted element. _LAYERS_ is replaced by the concatenated layer lines, so
	 * when no service is chosen the element is inserted with no layers.
	 */
	private static final String MAPVIEW = "<com.esri.android.map.MapView\n" //$NON-NLS-1$
			+ "\txmlns:android=\"http://schemas.android.com/apk/res/android\"\n" //$NON-NLS-1$
			+ "\tandroid:id=\"@+id/map\" android:layout_width=\"fill_parent\"\n" //$NON-NLS-1$
			+ "\tandroid:layout_height=\"fill_parent\">\n" //$NON-NLS-1$
			+ "_LAYERS_" //$NON-NLS-1$
			+ "</com.esri.android.map.MapView>"; //$NON-NLS-1$

	/**
	 * Layer line templates in which _URL_ becomes the service URL, a slash and the service type.
	 */
	private static final String TILEDLAYER = "\t<com.esri.android.map.ags.ArcGISTiledMapServiceLayer url=\"_URL_\"/>\n"; //$NON-NLS-1$
	private static final String DYNAMICLAYER = "\t<com.esri.android.map.ags.ArcGISDynamicMapServiceLayer url=\"_URL_\"/>\n"; //$NON-NLS-1$

	/**
	 * Parses an XML stream into a DOM with loading of external general and parameter entities
	 * turned off. If setup or parsing throws, it logs the error and returns null.
	 */
	private static org.w3c.dom.Document parseXmlFile(InputStream in, boolean validating) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(validating);
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			DocumentBuilder db = dbf.newDocumentBuilder();
			return db.parse(in);
		} catch (Exception e) {
			LogUtils.logERROR(e);
			return null;
		}
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell activeShell = HandlerUtil.getActiveShell(event);
		ServiceChooser.Dialog dialog = new ServiceChooser.Dialog(activeShell);

		// A cancelled chooser ends the command before anything is changed.
		if (dialog.open() != Window.OK) {
			return null;
		}

		ArrayList<Service> services = dialog.getMapServices();
		StringBuffer buffer = new StringBuffer();

		for (Service service : services) {
			String url = service.getUrl();
			String type = service.getType();
			MapService ms = service.getMapService();
			// Services without map service details are written as dynamic layers; only a map
			// service reporting isTile gets a tiled layer. For example, URL U with type MapServer
			// gives url="U/MapServer".
			if (ms != null && ms.isTile()) {
				String layer = new String(TILEDLAYER);
				layer = layer.replaceFirst(
						"_URL_", url + "/" + type); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
				buffer.append(layer);
			} else {
				String layer = new String(DYNAMICLAYER);
				layer = layer.replaceFirst(
						"_URL_", url + "/" + type); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
				buffer.append(layer);
			}
		}

		// get the location where user wants to add mapview
		ITextEditor editor = null;
		IEditorPart activePart = HandlerUtil.getActiveEditor(event);
		// Falls back to the workbench's active editor when the event carries none.
		if (activePart == null) {
			IWorkbenchPage page = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage();
			activePart = page.getActiveEditor();
		}

		if (activePart != null)
			LogUtils.logINFO(activePart.getClass().getName());
		// Only a text editor page inside a multi-page FormEditor is accepted. Any other
		// editor makes the command do nothing.
		if (activePart instanceof FormEditor) {
			IEditorPart part = ((FormEditor) activePart).getActiveEditor();
			if (part != null)
				LogUtils.logINFO(part.getClass().getName());
			if (part != null && part instanceof ITextEditor)
				editor = (ITextEditor) part;
		}

		// Without a text page there is no document or caret, so the command does nothing.
		if (editor == null)
			return null;

		// The editor input is cast to a workspace file, and its project receives the permissions
		// and the library. Both are updated before the text is inserted, and declining the
		// permission prompt stops the command before either the library or the text changes.
		IProject project = ((FileEditorInput) editor.getEditorInput())
				.getFile().getProject();

		// add permission
		if (!addPermission(project, activeShell))
			return null;

		// add ags lib
		ProjectUtils.addAGSLibrary(JavaCore.create(project));

		IDocument doc = editor.getDocumentProvider().getDocument(
				editor.getEditorInput());

		ITextSelection sel = (ITextSelection) editor.getSelectionProvider()
				.getSelection();

		// Inserting at the selection offset with a length of zero keeps any selected text and
		// places the element in front of it.
		int offset = sel.getOffset();
		try {
			// insert code
			doc.replace(offset,
					0,
					MAPVIEW.replaceFirst("_LAYERS_", buffer.toString()));
			// refresh project
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (Exception e) {
			// Failures in the insert or the refresh are only logged; the permission and library
			// changes already made stay in place.
			LogUtils.logERROR(e);
		}

		return null;
	}

	/**
	 * Returns false only when the user declines the confirmation. A missing manifest, a parse or
	 * write failure, or a manifest that already has all three permissions each return true, so the
	 * caller goes on.
	 */
	private boolean addPermission(IProject project, Shell activeShell) {
		try {
			IFile manifest = project.getFile("AndroidManifest.xml"); //$NON-NLS-1$
			if (manifest == null) {
				LogUtils.logERROR(Messages.AddMapView_17);
				return true;
			}

			org.w3c.dom.Document doc = parseXmlFile(manifest.getContents(),
					false);
			Element root = doc.getDocumentElement();
			// Collects the android:name values of every uses-permission element anywhere under the
			// root.
			ArrayList<String> listExistingElements = new ArrayList<String>();

			NodeList children = root.getElementsByTagName(USES_PERMISSION);
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				NamedNodeMap attrs = child.getAttributes();
				Node androidName = attrs.getNamedItem(ANDROID_NAME);

				if (ANDROID_NAME.equals(androidName.getNodeName())) {
					listExistingElements.add(androidName.getNodeValue());
				}
			}

			ArrayList<String> listNewElements = new ArrayList<String>();
			StringBuffer sbuf = new StringBuffer();
			// Each of the three required permissions missing from that list is queued and listed
			// in the prompt. For example, when INTERNET is already present, only the other two are
			// asked for.
			for (String p : new String[] { "INTERNET", //$NON-NLS-1$
					"ACCESS_FINE_LOCATION", //$NON-NLS-1$
					"WRITE_EXTERNAL_STORAGE" }) { //$NON-NLS-1$
				if (!listExistingElements.contains(ANDROID_PERMISSION + p)) {
					listNewElements.add(ANDROID_PERMISSION + p);
					sbuf.append(ANDROID_PERMISSION + p + "\n"); //$NON-NLS-1$
				}
			}

			if (listNewElements.size() == 0)
				return true;

			boolean bResult = MessageDialog.openConfirm(activeShell,
					Messages.AddMapView_22, Messages.AddMapView_23
							+ sbuf.toString());
			if (!bResult)
				return false;

			// New uses-permission elements are added at the end of the root's children.
			for (String permission : listNewElements) {
				Element element = doc.createElement(USES_PERMISSION);
				element.setAttribute(ANDROID_NAME, permission);
				root.appendChild(element);
			}

			javax.xml.transform.Source source = new javax.xml.transform.dom.DOMSource(
					doc);

			// The DOM is written straight to the file's location on disk, outside the workspace
			// API, so the refresh below is needed for the workspace to see the new contents.
			javax.xml.transform.Result out = new javax.xml.transform.stream.StreamResult(
					manifest.getRawLocation().toFile());

			javax.xml.transform.Transformer xformer = javax.xml.transform.TransformerFactory
					.newInstance().newTransformer();

			xformer.transform(source, out);

			// make sure resource is refreshed
			manifest.refreshLocal(IResource.DEPTH_ZERO, null);
		} catch (Exception e) {
			LogUtils.logERROR(e);
		}

		// return true even if there are errors
		return true;
	}

	/**
	 * When the agsdebug property is anything but "true", the command is always enabled. Otherwise
	 * it is enabled only when the active FormEditor page is a text editor whose document parses as
	 * XML with no com.esri.android.map.MapView element, or when parsing fails.
	 */
	@Override
	public boolean isEnabled() {
		String agsdebug = System.getProperty("agsdebug"); //$NON-NLS-1$
		if (agsdebug == null || !"true".equals(agsdebug)) //$NON-NLS-1$
			return true;

		IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();

		IEditorPart activePart = page.getActiveEditor();
		ITextEditor editor = null;

		if (activePart instanceof FormEditor) {
			IEditorPart part = ((FormEditor) activePart).getActiveEditor();
			if (part != null)
				LogUtils.logINFO(part.getClass().getName());
			if (part != null && part instanceof ITextEditor)
				editor = (ITextEditor) part;
		}

		if (editor == null)
			return false;

		IDocument doc = editor.getDocumentProvider().getDocument(
				editor.getEditorInput());
		String document = doc.get();
		try {
			ByteArrayInputStream input = new ByteArrayInputStream(
					(document).getBytes("UTF-8")); //$NON-NLS-1$

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			DocumentBuilder db = dbf.newDocumentBuilder();
			org.w3c.dom.Document xml = db.parse(input);
			NodeList list = xml.getElementsByTagName("com.esri.android.map.MapView"); //$NON-NLS-1$
			if (list.getLength() == 0)
				return true;

			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
