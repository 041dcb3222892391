/*
 * Holds the container contents given to its constructor and returns the entries and path
 * unchanged. When the name is null it reports the default description, and when the kind is -1 it
 * reports K_APPLICATION.
 */
package com.esri.arcgis.android.core.project;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;

public class AGSClasspathContainer
implements IClasspathContainer
{    
   /**
    * Path ID of the container
    */
   public static final String CONTAINER_LIBRARIES = "com.esri.arcgis.android.LIBRARIES";
   public static final String CONTAINER_LIBRARIES_DESC = "ArcGIS for Android 10.2.0";
   
   private final IClasspathEntry[] mClasspathEntry;
   private final IPath mContainerPath;
   private final String mName;
   /**
    * -1 is the unset marker that getKind replaces with K_APPLICATION; the constructor always
    * overwrites it with the given kind.
    */
   private int mKind = -1;
   
   public AGSClasspathContainer(IClasspathEntry[] entry, IPath path, String name, int kind)
   {
      mClasspathEntry = entry;
      mContainerPath = path;
      mName = name;
      mKind = kind;
   }
   
   @Override
   public IClasspathEntry[] getClasspathEntries() {
      return mClasspathEntry;
   }
   
   @Override
   public String getDescription() {
    return mName != null ? mName : CONTAINER_LIBRARIES_DESC;
   }
   
   @Override
   public int getKind() {
      return mKind!=-1 ? mKind : IClasspathContainer.K_APPLICATION;
   }
    
   @Override
   public IPath getPath() {
    return mContainerPath;
   }
}
