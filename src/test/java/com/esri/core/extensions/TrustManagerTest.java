/*
 * Drives UserTrustManager and FallbackTrustManager with a self-signed certificate made by keytool.
 * The default trust manager rejects that certificate, so the decision falls to the user callback.
 * The answers NO, TEMPORARY and ALWAYS are tried in turn. A new manager on the same store then
 * shows that the certificate was stored.
 */
package com.esri.core.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.esri.core.extensions.UserTrustManager.TrustAnswer;

/** UserTrustManager and FallbackTrustManager with a self-signed server certificate made by keytool. */
public class TrustManagerTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static X509Certificate[] chain;

    @BeforeClass
    public static void makeCertificate() throws Exception {
        File server = new File(tmp.getRoot(), "server.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", server.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // A non-zero keytool exit code means no key store was written, so the setup stops here.
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(server)) {
            ks.load(in, "secret".toCharArray());
        }
        // The chain holds the single self-signed certificate under the alias "server".
        chain = new X509Certificate[] {(X509Certificate) ks.getCertificate("server")};
    }

    @Test
    public void answersDecideAndAlwaysIsStored() throws Exception {
        String store = new File(tmp.getRoot(), "user.ks").getPath();
        List<CertificateException> causes = new ArrayList<>();
        // A one-element array lets the lambda see answers that the test changes later.
        TrustAnswer[] answer = {TrustAnswer.NO};
        UserTrustManager user = new UserTrustManager(store, "pw", (c, host, cause) -> {
            causes.add(cause);
            return answer[0];
        });
        // The default JVM trust manager checks first. Only when it rejects the chain is the chain
        // handed to the user manager, together with the cause.
        FallbackTrustManager fallback = new FallbackTrustManager(UserTrustManager.createTrustManager(null), user);
        try {
            fallback.checkServerTrusted(chain, "RSA", (Socket) null);
            fail("an answer NO rejects the chain");
        } catch (CertificateException expected) {
        }
        assertNotNull("the default manager's rejection is handed on", causes.get(0));
        answer[0] = TrustAnswer.TEMPORARY;
        fallback.checkServerTrusted(chain, "RSA", (Socket) null);
        // TEMPORARY accepts the chain for this manager only, so no key store file is created.
        assertEquals("TEMPORARY stores nothing", false, new File(store).exists());
        answer[0] = TrustAnswer.ALWAYS;
        fallback.checkServerTrusted(chain, "RSA", (Socket) null);

        // A callback that throws proves the reloaded manager accepts the chain from the stored key
        // store without asking.
        UserTrustManager reloaded = new UserTrustManager(store, "pw", (c, host, cause) -> {
            throw new AssertionError("a stored certificate needs no question");
        });
        reloaded.checkServerTrusted(chain, "RSA", (Socket) null);
        assertEquals(chain[0], reloaded.getAcceptedIssuers()[0]);
    }

    @Test(expected = CertificateException.class)
    public void withoutCallbackAnUnknownChainFails() throws Exception {
        // A null callback leaves nobody to ask, so a chain that is not in the store is rejected.
        new UserTrustManager(new File(tmp.getRoot(), "none.ks").getPath(), "pw", null).checkServerTrusted(chain, "RSA", (Socket) null);
    }
}
