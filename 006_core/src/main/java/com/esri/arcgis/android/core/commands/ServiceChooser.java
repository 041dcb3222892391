/*
 * A two-pane SWT chooser: the left tree browses catalogs of map services, and the right tree holds
 * an ordered list of the services the user has chosen. Catalogs arrive through URLChanged and fill
 * cataloglist. Folders fetch their own catalog as JSON the first time they are expanded. Services
 * reach servicelist by double-click, the popup menu or drag-and-drop, and drags within the right
 * tree reorder them. After each change the tree input is reset, which makes the content provider
 * recompute the spatial-reference conflict flags, and then the TreeItemChangedListeners are
 * notified; the nested Dialog turns those flags into status messages. Drag data travels as a
 * length-prefixed string built by javaToNative and read back by nativeToJava.
 */
package com.esri.arcgis.android.core.commands;

import com.esri.arcgis.android.core.Activator;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

/**
 * Acts as a URLChangeListener so a URL input field can push each loaded catalog into the left
 * tree; the order of servicelist is the order shown in the right tree.
 */
public class ServiceChooser extends Composite implements URLChangeListener {
	private static final String SPATIAL_REFERENCE_CONFLICT = Messages.ServiceChooser_0;

	private static final String SPATIAL_REFERENCE_CONFLICT_BASE = Messages.ServiceChooser_1 + Messages.ServiceChooser_2;

	private static final String REORDER_DELETE_MAP = Messages.ServiceChooser_3;

	private static final String ADD_MAP = Messages.ServiceChooser_4;

	private static final String ENTER_URL = Messages.ServiceChooser_5;

	/**
	 * Left tree; its input is cataloglist.
	 */
	private TreeViewer tv1;

	/**
	 * Grows by one on each URLChanged call, with no check for duplicates; entries leave it only
	 * through the popup menu's remove entry.
	 */
	private ArrayList<Catalog> cataloglist = new ArrayList<Catalog>();

	private TreeViewer tv2;

	/**
	 * The chosen services, returned as they stand by Dialog.getMapServices; the first entry is
	 * treated as the base layer by calcSpatialRefConflict.
	 */
	private ArrayList<Service> servicelist = new ArrayList<Service>();

	private Image folderimage;

	private Image mapimage;

	/**
	 * Shown instead of mapimage for tiled services while spatialRefConflict is set.
	 */
	private Image mapimage_warning;

	/**
	 * Created on the first addTreeItemChangedListener call; while it is null, notifications do
	 * nothing.
	 */
	private ArrayList<TreeItemChangedListener> treeItemChangedListeners;

	/**
	 * Item under the last mouse-down in the left tree, or null if the press hit empty space; the
	 * popup menu reads it to decide which entry to offer.
	 */
	private TreeItem selectedTreeItem;

	private TreeItem selectedTreeItem2;

	/**
	 * Set by calcSpatialRefConflict and read by the label provider and the Dialog.
	 */
	private boolean spatialRefConflict;

	/**
	 * Only ever set together with spatialRefConflict, so the Dialog checks it first.
	 */
	private boolean spatialRefConflictwithBase;

	/**
	 * Resizable status dialog that places a URL input field next to the chooser and keeps its
	 * status line in step with the chooser's changes.
	 */
	public static class Dialog extends StatusDialog implements TreeItemChangedListener {

		private URLInputField input;

		private ServiceChooser chooser;

		protected Dialog(Shell parentShell) {
			super(parentShell);
			this.setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
			this.setTitle(Messages.ServiceChooser_6);
			this.setHelpAvailable(false);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			input = new URLInputField(parent, SWT.NONE);
			chooser = new ServiceChooser(parent, SWT.NONE);
			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.heightHint = 300;
			gd.widthHint = 600;
			chooser.setLayoutData(gd);
			// Each catalog produced by the input field lands in the left tree, and every tree
			// change calls back into treeItemChanged.
			input.addURLChangeListener(chooser);
			chooser.addTreeItemChangedListener(this);
			// Initial hint shown before any catalog has been loaded.
			updateStatus(new Status(IStatus.INFO, "com.esri.arcgis.android.core", ENTER_URL)); //$NON-NLS-1$
			return super.createDialogArea(parent);
		}

		@Override
		public void treeItemChanged(TreeItemChangedEvent e) {
			if (chooser.spatialRefConflictwithBase) {
				updateStatus(new Status(IStatus.WARNING, "com.esri.arcgis.android.core", SPATIAL_REFERENCE_CONFLICT_BASE)); //$NON-NLS-1$
			} else if (chooser.isSpatialRefConflict()) {
				updateStatus(new Status(IStatus.WARNING, "com.esri.arcgis.android.core", SPATIAL_REFERENCE_CONFLICT)); //$NON-NLS-1$
			} else if (e.source == chooser.tv1.getTree()) {
				updateStatus(new Status(IStatus.INFO, "com.esri.arcgis.android.core", ADD_MAP)); //$NON-NLS-1$
			} else {
				updateStatus(new Status(IStatus.INFO, "com.esri.arcgis.android.core", REORDER_DELETE_MAP)); //$NON-NLS-1$
			}

			Control control = this.getButtonBar();

			if (control instanceof Composite) {
				((Composite) control).layout(true);
			}

		}

		@Override
		protected void updateButtonsEnableState(IStatus status) {
			super.updateButtonsEnableState(status);
			if (chooser.servicelist.isEmpty()) {
				this.getButton(IDialogConstants.OK_ID).setEnabled(false);
			}
		}

		@Override
		protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
			return super.createButton(parent, id, label, false);
		}

		/**
		 * Returns the chooser's live list rather than a copy.
		 */
		public ArrayList<Service> getMapServices() {
			return chooser.servicelist;
		}
	}

	/**
	 * Tree node for a catalog subfolder; catlog stays null until the folder is first expanded and
	 * its fetch succeeds.
	 */
	class Folder {
		private Catalog catlog;

		private String url;

		private String name;

		public Catalog getCatlog() {
			return catlog;
		}

		public void setCatlog(Catalog catlog) {
			this.catlog = catlog;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Shared by both trees. Top-level elements come from an ArrayList input; catalogs and folders
	 * expand into map services and subfolders, and services have no children.
	 */
	class ServiceContentProvider implements ITreeContentProvider {

		/**
		 * Catalogs are parsed directly, folders load their catalog on demand, and services and any
		 * other element return null.
		 */
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof Catalog) {
				Catalog catalog = (Catalog) parentElement;
				return parse(catalog);
			}

			if (parentElement instanceof Service) {
				;
			} else if (parentElement instanceof Folder) {
				final Folder folder = (Folder) parentElement;
				Catalog catalog = folder.getCatlog();
				if (catalog == null) {
					// Runs synchronously on the UI thread with a busy cursor, so the network fetch
					// blocks the UI. If it fails, an error dialog is shown and catlog stays null,
					// so the folder shows no children and fetches again the next time it is
					// expanded.
					BusyIndicator.showWhile(getDisplay(), new Runnable() {
						public void run() {
							try {
								String url = folder.getUrl();

								JsonFactory f = new JsonFactory();
								JsonParser jp = f
										.createJsonParser(new URL(url + "/" + "?f=json")); //$NON-NLS-1$ //$NON-NLS-2$
								Catalog catalog;
								try {
									// Moves the parser onto the first token before handing it to
									// Catalog.fromJson.
									jp.nextToken();

									catalog = Catalog.fromJson(jp, url);
								} finally {
									jp.close();
								}
							
								folder.setCatlog(catalog);
							} catch (Exception ex) {
								MessageDialog.openError(getShell(), Messages.ServiceChooser_9, ex.toString());
								ex.printStackTrace();
							}
						}
					});
					// Read again because the runnable stored its result on the folder, not in this
					// local.
					catalog = folder.getCatlog();
				}

				if (catalog == null)
					return new Object[0];
				return parse(catalog);
			}
			return null;
		}

		public Object getParent(Object element) {
			return null;
		}

		/**
		 * Catalogs and folders always report children, so an expand arrow appears before any
		 * fetch, even for an empty folder.
		 */
		public boolean hasChildren(Object element) {
			if (element instanceof Catalog) {
				return true;
			}
			if (element instanceof Service) {
				;
			} else if (element instanceof Folder) {

				return true;
			}
			return false;
		}

		public Object[] getElements(Object inputElement) {
			// Both trees are only ever given ArrayList inputs (cataloglist or servicelist).
			return ((ArrayList<?>) inputElement).toArray();
		}

		public void dispose() {
		}

		/**
		 * JFace calls this on every setInput of either tree, before the refresh, so icons and
		 * status are drawn from freshly computed conflict flags.
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			calcSpatialRefConflict();
		}

		/**
		 * Keeps only services of type "MapServer", in catalog order, followed by one Folder per
		 * folder name. For example, a catalog URL "U" with folder "Demo" gives a Folder whose URL
		 * is "U/Demo".
		 */
		private Object[] parse(Catalog catalog) {
			String url = catalog.getUrl();
			ArrayList<Object> list = new ArrayList<Object>();
			List<Service> services = catalog.getService();
			Iterator<Service> it = services.iterator();
			while (it.hasNext()) {
				Service service = it.next();
				String type = service.getType();
				if (!type.equals("MapServer")) { //$NON-NLS-1$
					continue;
				}

				list.add(service);

			}

			List<String> folders = catalog.getFolder();
			Iterator<String> itf = folders.iterator();
			while (itf.hasNext()) {
				String foldername = itf.next();
				Folder folder = new Folder();
				folder.setName(foldername);
				folder.setUrl(url + "/" + foldername); //$NON-NLS-1$
				list.add(folder);
			}

			return list.toArray();
		}
	}

	class ServiceLabelProvider implements ILabelProvider {

		/**
		 * Uses the warning icon only for tiled services while a conflict exists; dynamic services
		 * and services without map-service data get the plain map icon, and catalogs and folders
		 * get the folder icon.
		 */
		public Image getImage(Object element) {
			if (element instanceof Service) {
				Service service = (Service) element;

				MapService ms = service.getMapService();
				boolean isTile = false;
				if (ms != null) {
					isTile = ms.isTile();
				}
				if (isTile && isSpatialRefConflict())
					return mapimage_warning;
				else
					return mapimage;
			} else {
				return folderimage;
			}
		}

		/**
		 * For example, a service named "Roads" of type "MapServer" with tiled map-service data and
		 * wkid "W" reads "Roads (MapServer/Tiled/W)"; without map-service data it reads "Roads
		 * (MapServer)".
		 */
		public String getText(Object element) {
			if (element instanceof Service) {
				Service service = (Service) element;

				MapService ms = service.getMapService();
				if (ms == null)
					return service.getName() + " (" + service.getType() + ")"; //$NON-NLS-1$ //$NON-NLS-2$

				return service.getName() + " (" + service.getType() + (ms.isTile() ? "/Tiled/" : "/Dynamic/") + ms.getWkid() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ ")"; //$NON-NLS-1$

			}
			if (element instanceof Catalog) {
				Catalog catalog = (Catalog) element;
				return catalog.getUrl();
			}

			if (element instanceof Folder) {
				Folder folder = (Folder) element;
				return folder.getName();
			}

			return element.toString();
		}

		public void addListener(ILabelProviderListener listener) {

		}

		public void dispose() {
		}

		/**
		 * Returning false means no property change forces a label update.
		 */
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {

		}
	}

	/**
	 * If one image fails to load, the exception is printed and the images after it in this block
	 * stay null. getImage may then return null, and the dispose listener skips it.
	 */
	public ServiceChooser(Composite parent, int style) {
		super(parent, style);

		try {
			folderimage = loadImage("icons/folder.gif"); //$NON-NLS-1$
			mapimage = loadImage("icons/localmap.gif"); //$NON-NLS-1$
			mapimage_warning = loadImage("icons/localmap_warning.gif"); //$NON-NLS-1$

		} catch (Exception e) {
			e.printStackTrace();
		}

		createControl();

		// The three images belong to this composite and are freed when it is disposed.
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				if (folderimage != null)
					folderimage.dispose();
				if (mapimage != null)
					mapimage.dispose();
				if (mapimage_warning != null)
					mapimage_warning.dispose();
			}
		});
	}

	/**
	 * Reads the icon from the plug-in bundle and closes the stream once the image has been
	 * decoded.
	 */
	private Image loadImage(String path) throws IOException {
		InputStream in = FileLocator.openStream(Activator.getDefault().getBundle(), new Path(path), false);
		try {
			return new Image(getDisplay(), in);
		} finally {
			in.close();
		}
	}

	public boolean isSpatialRefConflict() {
		return spatialRefConflict;
	}

	/**
	 * Collects the distinct wkids of tiled services. None means no conflict, and two or more mean
	 * a conflict. With exactly one, there is a base conflict only when the first service is
	 * dynamic with a different wkid. Example: the base is dynamic with wkid "A" and a later tiled
	 * service has "B"; the list holds only "B", so both flags become true.
	 */
	public void calcSpatialRefConflict() {
		spatialRefConflict = false;
		spatialRefConflictwithBase = false;
		// An empty list has no base, so there is nothing to compare.
		if (servicelist.size() == 0) {
			spatialRefConflict = false;
			return;
		}

		ArrayList<String> list = new ArrayList<String>();

		// The first service counts as the base layer even if it has no map-service data, in which
		// case the single-wkid case never conflicts.
		MapService bms = servicelist.get(0).getMapService();

		Iterator<Service> it = servicelist.iterator();
		while (it.hasNext()) {
			Service service = it.next();
			MapService ms = service.getMapService();
			if (ms == null)
				continue;
			if (!ms.isTile())
				continue;

			String spatialref = ms.getWkid();
			if (!list.contains(spatialref))
				list.add(spatialref);
		}

		if (list.size() == 0) {
			spatialRefConflict = false;
		} else if (list.size() == 1) {
			if (bms == null || bms.isTile() || list.contains(bms.getWkid()))
				return;

			spatialRefConflict = true;
			spatialRefConflictwithBase = true;
		} else {
			spatialRefConflict = true;
		}
	}

	private void createControl() {
		this.setLayout(new FormLayout());

		// Vertical splitter that starts at 50% of the width; both panes attach to it.
		final Sash sash = new Sash(this, SWT.VERTICAL);
		FormData fd = new FormData();
		fd.top = new FormAttachment(0, 0);
		fd.bottom = new FormAttachment(100, 0);
		fd.left = new FormAttachment(50, 0);
		sash.setLayoutData(fd);
		sash.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				((FormData) sash.getLayoutData()).left = new FormAttachment(0, e.x);
				sash.getParent().layout();
			}
		});

		Composite left = new Composite(this, SWT.BORDER);
		FormData fd1 = new FormData();
		fd1.top = new FormAttachment(0, 0);
		fd1.bottom = new FormAttachment(100, 0);
		fd1.left = new FormAttachment(0, 0);
		fd1.right = new FormAttachment(sash, 0);
		left.setLayoutData(fd1);
		left.setLayout(new GridLayout());

		tv1 = new TreeViewer(left, SWT.NONE);
		tv1.setContentProvider(new ServiceContentProvider());
		tv1.setLabelProvider(new ServiceLabelProvider());
		GridData gdtv1 = new GridData(GridData.FILL_BOTH);
		tv1.getTree().setLayoutData(gdtv1);

		// Records the item under the pointer, so that when the popup menu is built on menuShown it
		// knows which item was right-clicked.
		tv1.getTree().addListener(SWT.MouseDown, new Listener() {

			public void handleEvent(Event event) {
				Point point = new Point(event.x, event.y);
				selectedTreeItem = tv1.getTree().getItem(point);
			}
		});
		// Must run after tv1 exists, because the menu is attached to tv1's tree.
		createMenu();

		tv1.addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent event) {
				TreeSelection selection = (TreeSelection) event.getSelection();
				Object element = selection.getFirstElement();

				if (element instanceof Service) {
					addService(element);
				}
			}
		});

		tv1.getTree().setToolTipText(ADD_MAP);

		// Drags carry plain text, so services are encoded to a string by javaToNative.
		Transfer types[] = new Transfer[] { TextTransfer.getInstance() };
		int operations = DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK;
		// A one-element array lets the anonymous listener hand the value captured in dragStart on
		// to dragSetData.
		final Object[] dragSelection = new Object[1];

		tv1.addDragSupport(operations, types, new DragSourceListener() {
			public void dragFinished(DragSourceEvent event) {
			}

			public void dragSetData(DragSourceEvent event) {
				// javaToNative encodes only the first element of this array.
				event.data = javaToNative(dragSelection[0]);
			}

			// Keeps selected services whose URL is not already chosen and ignores catalogs and
			// folders; the drag is cancelled if nothing remains.
			public void dragStart(DragSourceEvent event) {
				ArrayList<Object> list = new ArrayList<Object>();
				ISelection selection = tv1.getSelection();
				StructuredSelection ss = (StructuredSelection) selection;
				Iterator<?> it = ss.iterator();
				while (it.hasNext()) {
					Object object = it.next();
					if (!(object instanceof Service))
						continue;
					if (contains((Service) object))
						continue;
					list.add(object);
				}
				if (!list.isEmpty()) {
					event.doit = true;
					dragSelection[0] = list.toArray();
				} else {
					event.doit = false;
				}
			}
		});

		// composite right
		Composite right = new Composite(this, SWT.BORDER);
		FormData fd2 = new FormData();
		fd2.top = new FormAttachment(0, 0);
		fd2.bottom = new FormAttachment(100, 0);
		fd2.left = new FormAttachment(sash, 0);
		fd2.right = new FormAttachment(100, 0);
		right.setLayoutData(fd2);
		right.setLayout(new GridLayout());

		// Right tree; its input is servicelist.
		tv2 = new TreeViewer(right, SWT.NONE);
		GridData gdlv = new GridData(GridData.FILL_BOTH);
		tv2.getTree().setLayoutData(gdlv);

		tv2.setContentProvider(new ServiceContentProvider());
		tv2.setLabelProvider(new ServiceLabelProvider());

		tv2.getTree().addListener(SWT.MouseDown, new Listener() {

			public void handleEvent(Event event) {
				Point point = new Point(event.x, event.y);
				selectedTreeItem2 = tv2.getTree().getItem(point);
			}
		});

		// Must run after tv2 exists, because the menu is attached to tv2's tree.
		createMenu2();

		tv2.addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent event) {
				TreeSelection selection = (TreeSelection) event.getSelection();
				Object element = selection.getFirstElement();

				// Double-clicking a chosen service removes it.
				if (element instanceof Service) {
					Service service = (Service) element;
					if (!servicelist.contains(service))
						return;

					servicelist.remove((Service) element);
					tv2.setInput(servicelist);

					notifyTreeItemChangedListener(tv2.getTree());
				}
			}
		});

		tv2.getTree().setToolTipText(REORDER_DELETE_MAP);

		// Holds the selection captured in dragStart for the later callbacks.
		final StructuredSelection[] dragSelection2 = new StructuredSelection[1];
		tv2.addDragSupport(operations, types, new DragSourceListener() {
			// Removes each service in the captured selection from servicelist once the drag ends,
			// then refreshes and notifies; it does not check how the drop ended.
			public void dragFinished(DragSourceEvent event) {

				Object[] ss = dragSelection2[0].toArray();
				for (Object service : ss) {
					servicelist.remove((Service) service);
				}
				tv2.setInput(servicelist);

				notifyTreeItemChangedListener(tv2.getTree());
			}

			public void dragSetData(DragSourceEvent event) {
				event.data = javaToNative(dragSelection2[0].toArray());
			}

			public void dragStart(DragSourceEvent event) {
				// Any non-empty selection starts the drag, but only its first element is encoded
				// into the transfer data.
				ISelection selection = tv2.getSelection();
				if (!selection.isEmpty()) {
					event.doit = true;
					dragSelection2[0] = (StructuredSelection) selection;
				} else {
					event.doit = false;
				}
			}
		});

		tv2.addDropSupport(operations, types, new DropTargetAdapter() {
			@Override
			public void dragOver(DropTargetEvent event) {
				// Shows an insertion mark before or after the item under the pointer.
				event.feedback = DND.FEEDBACK_INSERT_BEFORE | DND.FEEDBACK_INSERT_AFTER;
			}

			@Override
			public void drop(DropTargetEvent event) {

				// No transfer data means there is nothing to decode, so the drop is refused.
				if (event.data == null) {
					event.detail = DND.DROP_NONE;
					return;
				}

				// Decodes one Service; the array keeps the loops below shaped for several
				// services.
				Object selection[] = { nativeToJava((String) event.data) };
				// Dropping on empty space appends to the end of the list.
				if (event.item == null) {
					for (Object service : selection) {
						// Fetches map-service data only if the decoded copy arrived without it, so
						// the labels and the conflict check see it.
						getMapService((Service) service);
						servicelist.add((Service) service);
					}
				} else {

					TreeItem item = (TreeItem) event.item;
					TreeItem[] items = tv2.getTree().getItems();
					// Finds the target among the top-level items; if it is not found, index stays
					// 0 and the service goes to the front. Example: with items A, B, C and a drop
					// on C, index is 2, so the new service lands between B and C.
					int index = 0;
					for (int i = 0; i < items.length; i++) {
						if (items[i] == item) {
							index = i;
							break;
						}
					}

					for (Object service : selection) {
						getMapService((Service) service);
						servicelist.add(index, (Service) service);
					}
				}
				tv2.setInput(servicelist);

				notifyTreeItemChangedListener(tv2.getTree());

			}
		});

	}

	/**
	 * Compares by URL, not identity, so the same service reached through two catalogs is chosen
	 * only once.
	 */
	private boolean contains(Service object) {
		Iterator<Service> it = servicelist.iterator();
		while (it.hasNext()) {
			Service service = it.next();
			if (service.getUrl().equals(object.getUrl()))
				return true;
		}
		return false;
	}

	/**
	 * Adds the catalog, rebuilds the left tree, and notifies listeners with the left tree as
	 * source so the Dialog shows the add hint.
	 */
	public void URLChanged(Catalog _catalog) {
		cataloglist.add(_catalog);
		tv1.setInput(cataloglist);
		notifyTreeItemChangedListener(tv1.getTree());
	}

	class TreeItemChangedEvent {
		/**
		 * The tree whose content changed; the Dialog compares it with tv1's tree.
		 */
		Widget source;

		public TreeItemChangedEvent(Widget source) {
			this.source = source;
		}
	}

	interface TreeItemChangedListener {
		public void treeItemChanged(TreeItemChangedEvent e);
	}

	/**
	 * Listeners are kept in the order added, duplicates included, and each is called once per
	 * notification.
	 */
	void addTreeItemChangedListener(TreeItemChangedListener listener) {
		if (treeItemChangedListeners == null)
			treeItemChangedListeners = new ArrayList<TreeItemChangedListener>();
		treeItemChangedListeners.add(listener);
	}

	/**
	 * Each listener receives its own event object.
	 */
	void notifyTreeItemChangedListener(Widget widget) {
		if (treeItemChangedListeners == null)
			return;

		for (int i = 0; i < treeItemChangedListeners.size(); i++) {
			TreeItemChangedListener listener = treeItemChangedListeners.get(i);
			listener.treeItemChanged(new TreeItemChangedEvent(widget));
		}

	}

	/**
	 * Does nothing when the map service is already known. Each path segment is percent-encoded, so
	 * spaces become "%20" and existing escapes are kept. A missing port (-1) makes URL use the protocol default. If this fails,
	 * the map service stays null and the service is shown and treated as having no map service.
	 */
	void getMapService(Service service) {
		if (service.getMapService() != null)
			return;

		String url = service.getUrl();
		String type = service.getType();

		try {
			URL u = new URL(url);
			String host = u.getHost();
			String protocol = u.getProtocol();
			int port = u.getPort();
			String path = u.getPath();
			// Example: the path "/services/My Map" splits into "", "services" and "My Map" and is
			// rebuilt as "/services/My%20Map/"; with type "MapServer", the request path becomes
			// "/services/My%20Map//MapServer?f=json".
			String[] ss = path.split("/"); //$NON-NLS-1$
			StringBuffer sb = new StringBuffer();
			for (String s : ss) {
				sb.append(URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%25", "%") + "/"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			}

			u = new URL(protocol, host, port, sb.toString() + "/" + type + "?f=json"); //$NON-NLS-1$ //$NON-NLS-2$
			
			JsonFactory f = new JsonFactory();
			JsonParser jp = f.createJsonParser(u);
			try {
				// Moves the parser onto the first token before MapService.fromJson reads the
				// object.
				jp.nextToken();
				MapService ms = MapService.fromJson(jp);
				service.setMapService(ms);
			} finally {
				jp.close();
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The popup is rebuilt each time it opens: old items are disposed, then a remove entry is
	 * added for a catalog or an add entry for a service; folders and empty space get an empty
	 * menu.
	 */
	private void createMenu() {
		final Menu popupmenu = new Menu(getShell(), SWT.POP_UP);
		popupmenu.addMenuListener(new MenuAdapter() {

			@Override
			public void menuShown(MenuEvent e) {
				MenuItem[] items = popupmenu.getItems();
				for (int i = 0; i < items.length; i++) {
					items[i].dispose();
				}
				if (selectedTreeItem == null)
					return;

				if (selectedTreeItem != null) {
					if (selectedTreeItem.getData() instanceof Catalog) {
						MenuItem deleteitem = new MenuItem(popupmenu, SWT.POP_UP);
						deleteitem.setText(Messages.ServiceChooser_26);
						deleteitem.setImage(PlatformUI.getWorkbench().getSharedImages().getImage("IMG_ELCL_REMOVE")); //$NON-NLS-1$
						deleteitem.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								// Refreshes only the left tree; no change event is sent here.
								cataloglist.remove((Catalog) selectedTreeItem.getData());
								tv1.setInput(cataloglist);
							}
						});
					} else if (selectedTreeItem.getData() instanceof Service) {
						MenuItem additem = new MenuItem(popupmenu, SWT.POP_UP);
						additem.setText(Messages.ServiceChooser_27);
						additem.setImage(PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_ADD")); //$NON-NLS-1$
						additem.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								addService(selectedTreeItem.getData());
							}
						});

					}
				}
				super.menuShown(e);
			}

		});

		tv1.getTree().setMenu(popupmenu);

	}

	/**
	 * Same rebuild-on-show scheme as createMenu; only services get an entry, which removes them.
	 */
	private void createMenu2() {
		final Menu popupmenu = new Menu(getShell(), SWT.POP_UP);
		popupmenu.addMenuListener(new MenuAdapter() {

			@Override
			public void menuShown(MenuEvent e) {
				MenuItem[] items = popupmenu.getItems();
				for (int i = 0; i < items.length; i++) {
					items[i].dispose();
				}
				if (selectedTreeItem2 == null)
					return;

				if (selectedTreeItem2 != null) {
					if (selectedTreeItem2.getData() instanceof Service) {
						MenuItem additem = new MenuItem(popupmenu, SWT.POP_UP);
						additem.setText(Messages.ServiceChooser_28);
						additem.setImage(PlatformUI.getWorkbench().getSharedImages().getImage("IMG_ELCL_REMOVE")); //$NON-NLS-1$
						additem.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								// Removes, refreshes and notifies, just like the double-click
								// handler.
								servicelist.remove((Service) selectedTreeItem2.getData());
								tv2.setInput(servicelist);

								notifyTreeItemChangedListener(tv2.getTree());
							}
						});

					}
				}
				super.menuShown(e);
			}

		});

		tv2.getTree().setMenu(popupmenu);

	}

	/**
	 * Skips a service whose URL is already chosen. The map-service fetch happens before setInput,
	 * so the conflict recomputation triggered by setInput already sees the new service's tiling
	 * and wkid.
	 */
	private void addService(Object element) {
		Service service = (Service) element;
		if (contains(service))
			return;

		servicelist.add((Service) element);
		getMapService(service);
		tv2.setInput(servicelist);

		notifyTreeItemChangedListener(tv2.getTree());
	}

	public String javaToNative(Object object) {
		if (object == null) {
			return null;
		}
		String result = null;

		Service service = (Service) ((Object[]) object)[0];
		try {
			CharArrayWriter writeOut = new CharArrayWriter();

			String s = service.getName();
			char buffer[] = new char[s.length()];
			s.getChars(0, s.length(), buffer, 0);
			// write(int) stores a single char, so each length must fit in 16 bits.
			writeOut.write(buffer.length);
			writeOut.write(buffer);

			s = service.getType();
			buffer = new char[s.length()];
			s.getChars(0, s.length(), buffer, 0);
			writeOut.write(buffer.length);
			writeOut.write(buffer);

			s = service.getUrl();
			buffer = new char[s.length()];
			s.getChars(0, s.length(), buffer, 0);
			writeOut.write(buffer.length);
			writeOut.write(buffer);

			MapService ms = service.getMapService();
			if (ms == null) {
				writeOut.write(0);
			} else {
				writeOut.write(1);
				writeOut.write(ms.isTile() ? 1 : 2);

				String wkid = ms.getWkid();
				if (wkid == null) {
					writeOut.write(0);
				} else {
					s = ms.getWkid();
					buffer = new char[s.length()];
					s.getChars(0, s.length(), buffer, 0);
					writeOut.write(buffer.length);
					writeOut.write(buffer);
				}
			}
			result = writeOut.toString();
			writeOut.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads the layout written by javaToNative. A tile flag of 1 means tiled and any other value
	 * means dynamic, and a wkid length of 0 leaves the wkid unset. An empty string yields a
	 * Service with no fields set.
	 */
	public Service nativeToJava(String transferData) {
		char buffer[] = transferData.toCharArray();

		if (buffer == null) {
			return null;
		}

		Service datum = new Service();
		try {
			CharArrayReader readIn = new CharArrayReader(buffer);
			// Loops while characters remain, so a second encoded record would overwrite the fields
			// of the same Service.
			while (readIn.ready()) {
				int size = readIn.read();
				char name[] = new char[size];
				readIn.read(name);
				datum.setName(new String(name));

				size = readIn.read();
				name = new char[size];
				readIn.read(name);
				datum.setType(new String(name));

				size = readIn.read();
				name = new char[size];
				readIn.read(name);
				datum.setUrl(new String(name));

				boolean hasMapService = (readIn.read() == 1);
				if (hasMapService) {
					MapService ms = new MapService();

					boolean isTiled = (readIn.read() == 1);
					ms.setTile(isTiled);

					size = readIn.read();
					if (size > 0) {
						name = new char[size];
						readIn.read(name);
						ms.setWkid(new String(name));
					}
					datum.setMapService(ms);
				}
			}

			readIn.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return datum;
	}

}
