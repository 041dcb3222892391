/*
 * Runs GetTokenTask against the sharing/rest endpoints of a RestServer shared by the class, across
 * several grant kinds: an app secret, an authorization code, a refresh token and a device
 * registration. The token helper executes each task synchronously with no listener. The second
 * test instead calls call() with a listener and expects null results, errors passed to onError,
 * and ON_ERROR as the recorded state.
 */
package com.esri.core.internal.tasks.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.tasks.oauth.GetTokenTaskParameters;
import com.esri.core.tasks.oauth.OAuthTaskParameters;
import com.esri.core.tasks.oauth.RefreshTokenTaskParameters;
import com.esri.core.tasks.oauth.Token;
import com.esri.stubs.rest.RestServer;

import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GetTokenTaskTest {

  static RestServer server;
  static String sharing;

  @BeforeClass
  public static void start() throws Exception {
    server = RestServer.start(0, Paths.get("stubs/data"));
    sharing = server.getUrl() + "/sharing/rest";
  }

  @AfterClass
  public static void stop() {
    server.close();
  }

  /**
   * The parameter type is OAuthTaskParameters, so both GetTokenTaskParameters and
   * RefreshTokenTaskParameters pass through this helper.
   */
  static Token token(OAuthTaskParameters params) throws Exception {
    return new GetTokenTask(params, sharing, null).execute();
  }

  @Test
  public void appUserAndDeviceGrantsGiveTokensAndARefreshTokenRenewsOne() throws Exception {
    // The arguments are the secret, then the client id; an app-only token is expected to carry no
    // refresh token.
    Token app = token(new GetTokenTaskParameters("app1-secret", "app1"));
    assertNotNull(app.getAccessToken());
    assertNull(app.getRefreshToken());

    // the user signs in at the authorize page that the parameters name (the stand-in takes the
    // user and password as parameters) and hands the code back
    String authorize = GetTokenTaskParameters.getAuthorizationUrl(sharing, "app1").replace("https:", "http:");
    // f=json makes the authorize endpoint answer with JSON holding a code field, and the user and
    // password go along as query parameters.
    String code = new ObjectMapper().readTree(new URL(authorize + "&f=json&username=alice&password=alice-pass"))
        .get("code").getTextValue();
    // The three-argument form exchanges the code for a user token, whose refresh token is used
    // below.
    Token user = token(new GetTokenTaskParameters(code, "app1-secret", "app1"));
    assertEquals("Bearer", user.getTokenType());
    assertTrue(user.getExpiresIn() > 0);
    Token renewed = token(new RefreshTokenTaskParameters("app1-secret", "app1", user.getRefreshToken()));
    assertNotNull(renewed.getAccessToken());
    // A refresh must issue a different access token from the one it renews.
    assertNotEquals(user.getAccessToken(), renewed.getAccessToken());

    // With only a client id, the grant is a device registration, which yields a device id and a
    // refresh token.
    Token device = token(new GetTokenTaskParameters("app2"));
    assertNotNull(device.getDeviceId());
    assertNotNull(device.getRefreshToken());
  }

  @Test
  public void refusedGrantsReachTheListenerAsErrors() {
    final List<Throwable> errors = new ArrayList<Throwable>();
    // A one-element array lets the anonymous listener write the state, keeping the last value
    // passed to onCompletion.
    final short[] state = new short[1];
    TaskListener<Token> listener = new TaskListener<Token>() {
      public void onCompletion(short s, Token value) {
        state[0] = s;
      }

      public void onError(Throwable e) {
        errors.add(e);
      }
    };
    // call() returns null on a refused grant; here the secret is wrong.
    assertNull(new GetTokenTask(new GetTokenTaskParameters("wrong", "app1"), sharing, listener).call());
    // A stale refresh token with a null secret must be refused as well.
    assertNull(new GetTokenTask(new RefreshTokenTaskParameters(null, "app1", "stale"), sharing, listener).call());
    assertEquals(TaskListener.ON_ERROR, state[0]);
    assertEquals(2, errors.size());
    // The message is also passed as the assertion text, so a failure shows what the server said.
    assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().contains("client_secret"));
    assertTrue(errors.get(1) instanceof EsriSecurityException);
  }
}
