/*
 * Wizard page shown when a user adds the libraries container to a build path. It lists the bundled
 * jar names, each next to an icon, in a two-column group. finish stores a container entry for
 * CONTAINER_LIBRARIES as the page selection, which is then read back through getSelection. The
 * icon image is loaded from the core bundle and freed when the group is disposed.
 */
package com.esri.arcgis.android.core.project;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.osgi.framework.Bundle;

/**
 * Class to implement a classpath container wizard page
 *
 */
@SuppressWarnings("restriction")
public class AGSClasspathContainerPage 
extends WizardPage
implements IClasspathContainerPage 
{
	/**
	 *  The classpath container entry, which is basically the container id
	 */
	private IClasspathEntry entry = null;

	/**
	 * Static class name
	 */
	private static final String CONTAINER_NAME = "ArcGIS for Android Library";

	//we will add following libraries to build path
	private String[] libraries = new String[]{"arcgis-android-api.jar",
											  "jackson-core-lgpl-1.9.5.jar",
											  "jackson-mapper-lgpl-1.9.5.jar"};


	/**
	 * Only this no-argument constructor sets the title and, if the icon exists in the bundle, the
	 * header image. The other constructors leave these to their arguments or to the caller.
	 */
	public AGSClasspathContainerPage() 
	{
		super(CONTAINER_NAME);
		this.setTitle(CONTAINER_NAME);
		Bundle bundle = Platform.getBundle("com.esri.arcgis.android.core");
		URL url = FileLocator.find(bundle, new Path("icons/wht_ws.gif"), null);
		if (url != null)
			this.setImageDescriptor(ImageDescriptor.createFromURL(url));
	}

	public AGSClasspathContainerPage(String pageName) 
	{
		super(pageName);
		
	}

	public AGSClasspathContainerPage( String pageName, String title, ImageDescriptor titleImage ) 
	{
		super( pageName, title, titleImage );
	}
	
	/**
	 * Configure the IClasspathEntry and return true if successful
	 */
	@Override
	public boolean finish() 
	{		
		// The true argument marks the container entry as exported. The page has nothing to
		// validate, so it always reports success.
		this.setSelection(JavaCore.newContainerEntry(new Path(AGSClasspathContainer.CONTAINER_LIBRARIES), true));
		return true;
	}

	@Override
	public IClasspathEntry getSelection ()
	{		
		return this.entry;
	}

	@Override
	public void setSelection (final IClasspathEntry containerEntry )
	{
		this.entry = containerEntry;		
	}
	
	@Override
	public void createControl(Composite parent ) 
	{
		Image icon_image = null;
		Bundle bundle = Platform.getBundle("com.esri.arcgis.android.core");
		URL url = FileLocator.find(bundle, new Path("icons/wht_ws.gif"), null);
		try
		{
			// The stream is closed in finally even when image decoding throws. An IOException only
			// leaves the icon null, and the labels then show no image.
			InputStream stream = url.openStream();
			try
			{
				icon_image = new Image( parent.getDisplay(), stream );
			}
			finally
			{
				stream.close();
			}
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		Group group = new Group(parent, SWT.NONE);
		if (icon_image != null)
		{
			// An SWT Image holds native resources, so it is disposed together with the group whose
			// labels display it.
			final Image disposable_image = icon_image;
			group.addDisposeListener(new DisposeListener()
			{
				public void widgetDisposed(DisposeEvent e)
				{
					disposable_image.dispose();
				}
			});
		}
		GridLayout layout = new GridLayout();
		layout.marginTop = 5;
		layout.marginLeft = 5;
		// Two columns pair each icon label with its jar-name label, so each row shows one library.
		layout.numColumns = 2;
		
		group.setLayout(layout);
		
		group.setText("The build path will be updated to include");
		
		for (int i =0; i< libraries.length; i++)
		{
			Label label = new Label(group, SWT.NONE);
			label.setImage(icon_image);
			label = new Label(group, SWT.NONE);
			label.setText(libraries[i]);
		}
		
		this.setControl(group);

	}
}
