package com.esri.core.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutionException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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
        config.put(Constants.FRAMEWORK_STORAGE, tmp.newFolder("osgi").getPath());
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        Activator activator = new Activator();
        activator.start(framework.getBundleContext());
        try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
            assertSame(activator, Activator.getDefault());
            assertNotNull(activator.getLog());

            String service = server.getUrl() + "/arcgis/rest/services/Secure/Private/MapServer";
            AuthToken user = Authorization.requestToken(Module.USERNAME_PASSWORD, service + "@alice:alice-pass").get();
            assertEquals(32, user.getToken().length());
            assertFails(EsriSecurityException.class, Module.USERNAME_PASSWORD, service + "@alice:wrong");

            AuthToken fromUrl = Authorization.requestToken(Module.FROM_URL, service + "?token=t1&referer=r").get();
            assertEquals("t1", fromUrl.getToken());
            // the host sets no portal token of its own to exchange
            assertFails(NullPointerException.class, Module.SERVER_TOKEN, service);
        } finally {
            activator.stop(framework.getBundleContext());
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    private static void assertFails(Class<?> cause, Module module, String url) throws InterruptedException {
        try {
            Authorization.requestToken(module, url).get();
            fail(module + " gave a token for " + url);
        } catch (ExecutionException e) {
            assertTrue(e.getCause().toString(), cause.isInstance(e.getCause()));
        }
    }
}
