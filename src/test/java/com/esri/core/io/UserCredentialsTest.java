/*
 * Checks how requests to a token-secured map service on a class-wide RestServer use
 * UserCredentials. ServiceCredentials.getInstance binds credentials to a service URL,
 * JsonHandler.request sends the request, and the test parses the body with Jackson. The tests
 * cover account sign-in that obtains a token, reuse of that token on its own, renewal of a
 * rejected token from the account, and a CSV payload fetched with f=json. They also cover how
 * error answers map to EsriSecurityException codes or an EsriServiceException carrying the HTTP
 * status. The failure helper returns the thrown exception and fails the test if the request
 * succeeds.
 */
package com.esri.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.internal.io.handler.ByteArrayHandler;
import com.esri.core.internal.io.handler.HttpHandler;
import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.stubs.rest.RestServer;

import java.nio.file.Paths;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserCredentialsTest {

  static RestServer server;
  static String secure;

  @BeforeClass
  public static void start() throws Exception {
    server = RestServer.start(0, Paths.get("stubs/data"));
    secure = server.getUrl() + "/arcgis/rest/services/Secure/Private/MapServer";
  }

  @AfterClass
  public static void stop() {
    server.close();
  }

  /**
   * Builds credentials that hold only a user name and password.
   */
  static UserCredentials account(String user, String password) {
    UserCredentials credentials = new UserCredentials();
    credentials.setUserAccount(user, password);
    return credentials;
  }

  /**
   * fail throws an AssertionError, so the return null after it exists only to satisfy the
   * compiler.
   */
  static Exception failure(String url, UserCredentials credentials) {
    try {
      JsonHandler.request(url, null, ServiceCredentials.getInstance(url, credentials));
    } catch (Exception e) {
      return e;
    }
    fail("no error from " + url);
    return null;
  }

  @Test
  public void accountObtainsATokenThatTheRequestCarries() throws Exception {
    // The ServiceCredentials instance is kept so the same object can be inspected after the
    // request and used to read its token.
    ServiceCredentials credentials = ServiceCredentials.getInstance(secure, account("alice", "alice-pass"));
    JsonNode info = new ObjectMapper().readTree(JsonHandler.request(secure, null, credentials));
    assertNotNull(info.get("layers"));
    // After the request, the wrapped credentials report TOKEN authentication.
    assertEquals(UserCredentials.AuthenticationType.TOKEN, credentials.userCredentials.getAuthenticationType());
    assertEquals(EsriSecurityException.AUTHENTICATION_FAILED,
        ((EsriSecurityException) failure(secure, account("alice", "wrong"))).getCode());
    // The token obtained from the account is reused alone, with no user or password, and must
    // still unlock the service.
    String token = HttpHandler.getToken(credentials);
    UserCredentials tokenOnly = new UserCredentials();
    tokenOnly.setUserToken(token, "http://localhost/");
    assertNotNull(new ObjectMapper().readTree(JsonHandler.request(secure, null,
        ServiceCredentials.getInstance(secure, tokenOnly))).get("layers"));
    // Forest sits at another path on the same server; token generation for it must still succeed
    // from the account.
    assertNotNull("a folder ending in rest keeps the token service", HttpHandler.generateAndCacheToken(ServiceCredentials
        .getInstance(server.getUrl() + "/arcgis/rest/services/Forest/MapServer", account("alice", "alice-pass"))));
  }

  @Test
  public void aTextAnswerWithACharsetToAJsonRequestIsReturned() throws Exception {
    // The item's data is CSV; although the request asks for f=json, the text bytes come back
    // rather than an error.
    byte[] csv = ByteArrayHandler.request(server.getUrl() + "/sharing/rest/content/items/aaaa0000000000000000000000000008/data",
        new java.util.HashMap<String, String>(java.util.Collections.singletonMap("f", "json")), null);
    assertTrue(new String(csv, "UTF-8").startsWith("NAME,LATITUDE,LONGITUDE"));
  }

  @Test
  public void aRejectedTokenIsRenewedFromTheAccount() throws Exception {
    UserCredentials credentials = account("bob", "bob-pass");
    // Setting a stale token next to the account means the first attempt is rejected and the
    // request succeeds with a token fetched from the account.
    credentials.setUserToken("stale", "http://localhost/");
    assertNotNull(new ObjectMapper().readTree(JsonHandler.request(secure, null,
        ServiceCredentials.getInstance(secure, credentials))).get("layers"));
  }

  @Test
  public void errorResponsesBecomeTheirExceptions() throws Exception {
    // With no credentials, the error message must include the token-failure text, and afterwards
    // the service's authentication type reads as TOKEN.
    Exception e = failure(secure, null);
    assertTrue(e.getMessage(), e.getMessage().contains(EsriSecurityException.TOKEN_AUTHENTICATION_FAIL_MESSAGE));
    assertEquals(UserCredentials.AuthenticationType.TOKEN, UserCredentials.getServiceAuthenticationType(secure));

    UserCredentials badToken = new UserCredentials();
    badToken.setUserToken("nope", "http://localhost/");
    // A token the server does not know maps to the TOKEN_INVALID code rather than to an
    // authentication failure.
    assertEquals(EsriSecurityException.TOKEN_INVALID, ((EsriSecurityException) failure(secure, badToken)).getCode());

    // A service that does not exist surfaces as an EsriServiceException whose code is the HTTP 404
    // status.
    EsriServiceException missing = (EsriServiceException) failure(server.getUrl() + "/arcgis/rest/services/None/MapServer", null);
    assertEquals(404, missing.getCode());
  }
}
