/*
 * Boots an OSGi framework found through ServiceLoader, installs the Eclipse runtime bundles from
 * the class path, and then installs and starts the extensions plug-in. It then asks each sign-in
 * module for a token against a TLS stub server and checks both the tokens and the failure causes.
 * The framework is stopped in finally, so a failed assertion still shuts it down.
 */
package com.esri.core.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutionException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import com.esri.core.io.EsriSecurityException;
import com.esri.stubs.rest.RestServer;
import com.macrovision.flexlm.AuthToken;
import com.macrovision.flexlm.Authorization;
import com.macrovision.flexlm.Authorization.Module;

/** The plug-in started in an Equinox framework registers the three sign-in modules. */
public class ActivatorTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startedPluginHandsTokenRequestsToItsModules() throws Exception {
        Map<String, String> config = new HashMap<>();
        // Bundle state is kept in a temporary folder, so nothing carries over between runs.
        config.put(Constants.FRAMEWORK_STORAGE, tmp.newFolder("osgi").getPath());
        // the host's own packages and the libraries that it ships come from its class path
        config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
        // Boot delegation lets every bundle load these packages straight from the parent class
        // loader, without importing them from other bundles.
        config.put(Constants.FRAMEWORK_BOOTDELEGATION,
                "com.macrovision.*,org.corebounce.*,com.procedural.*,org.codehaus.*,org.apache.*,org.locationtech.*");
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        try (RestServer server = RestServer.start(0, Paths.get("stubs/data"), true)) {
            // The stub server's key store becomes the JVM trust store, so HTTPS calls made by the
            // plug-in accept its certificate.
            System.setProperty("javax.net.ssl.trustStore", RestServer.keyStore().toString());
            BundleContext context = framework.getBundleContext();
            // Only jars whose names match the listed Eclipse core and Equinox bundles and the OSGi
            // prefs and event services are installed. The "reference:" prefix makes the framework
            // use each jar in place instead of copying it into storage.
            for (String path : System.getProperty("java.class.path").split(File.pathSeparator))
                if (new File(path).getName().matches("org\\.(eclipse\\.(core\\.(runtime|jobs|contenttype)|equinox\\.(common|registry|preferences|app))|osgi\\.service\\.(prefs|event))-.*"))
                    context.installBundle("reference:" + new File(path).toURI());
            Path testClasses = Paths.get(ActivatorTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // The plug-in bundle is read from the extensions directory that sits next to the
            // compiled test classes.
            Bundle plugin = context.installBundle("reference:" + testClasses.resolveSibling("extensions").toUri());
            plugin.start();
            // The Activator class this test sees is not the bundle's copy, so the singleton is
            // fetched by reflection through the bundle's own class loader.
            Object activator = plugin.loadClass(Activator.class.getName()).getMethod("getDefault").invoke(null);
            assertEquals(plugin, activator.getClass().getMethod("getBundle").invoke(activator));
            assertNotNull(activator.getClass().getMethod("getLog").invoke(activator));

            String service = server.getUrl() + "/arcgis/rest/services/Secure/Private/MapServer";
            // The user name and password follow the service URL after an @. A correct pair is
            // expected to yield a 32-character token.
            AuthToken user = Authorization.requestToken(Module.USERNAME_PASSWORD, service + "@alice:alice-pass").get();
            assertEquals(32, user.getToken().length());
            assertFails(EsriSecurityException.class, Module.USERNAME_PASSWORD, service + "@alice:wrong");

            // FROM_URL is expected to return the token query parameter as it stands.
            AuthToken fromUrl = Authorization.requestToken(Module.FROM_URL, service + "?token=t1&referer=r").get();
            assertEquals("t1", fromUrl.getToken());
            // the host sets no portal token of its own to exchange
            assertFails(NullPointerException.class, Module.SERVER_TOKEN, service);
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    private static void assertFails(Class<?> cause, Module module, String url) throws InterruptedException {
        try {
            // fail throws an AssertionError, which the catch below does not take, so a module that
            // hands out a token fails the test.
            Authorization.requestToken(module, url).get();
            fail(module + " gave a token for " + url);
        } catch (ExecutionException e) {
            // the plug-in's classes are its bundle's own, so the cause is known by name
            assertEquals(cause.getName(), e.getCause().getClass().getName());
        }
    }
}
