/*
 * Creates the plugin instance, records it in a static field and registers three authorization
 * modules on each construction; getDefault returns the recorded instance and makes one on demand.
 */
package com.esri.core.extensions;

import com.esri.core.internal.io.handler.AuthModuleUserNamePassword;
import com.esri.core.portal.AuthModuleServerToken;
import com.esri.core.portal.AuthModuleTokenFromURL;
import com.macrovision.flexlm.Authorization;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.Plugin;

public class Activator extends Plugin {
	public static final String ID = IDUtilities.id(Activator.class);
    
    /**
     * The instance initializer runs before the constructor body, so log is set before setPlugin
     * publishes the instance.
     */
    public Log log; {
        this.log = Log.get(this);
    }
    
	private static Activator plugin;
	
	public Activator() {
		setPlugin(this);

        Authorization.addAuthModule(new AuthModuleUserNamePassword());
        Authorization.addAuthModule(new AuthModuleServerToken());
        Authorization.addAuthModule(new AuthModuleTokenFromURL());
	}

    private static void setPlugin(Activator aPlugin) {
        plugin = aPlugin;
    }
    
    public static Activator getDefault() {
        // Before the platform has built the plugin, a warning goes to standard error and a new
        // instance is made, which registers the auth modules again.
        if (plugin == null) {
            System.err.println(Activator.class.getName() + ".getDefault called before plugin initialization.");
            setPlugin(new Activator());
        }
        return plugin;
    }
}
