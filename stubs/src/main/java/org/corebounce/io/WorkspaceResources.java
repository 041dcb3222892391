/*
 * Stand-in for the host application's org.corebounce.io.WorkspaceResources (not served by any
 * registry): opens a file of the running Eclipse workspace by its workspace path. Fails outside
 * a workspace.
 */
package org.corebounce.io;

import java.io.InputStream;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

public class WorkspaceResources {
    public static InputStream getInputStream(String path) throws CoreException {
        return ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(path)).getContents();
    }
}
