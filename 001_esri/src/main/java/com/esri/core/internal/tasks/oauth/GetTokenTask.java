package com.esri.core.internal.tasks.oauth;

import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.tasks.Task;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.tasks.oauth.OAuthTaskParameters;
import com.esri.core.tasks.oauth.Token;

/**
 * Posts an OAuth grant (authorization code, client credentials, device or refresh token) to
 * {@code <sharing URL>/oauth2/token} and reads the {@link Token} of the reply.
 */
public class GetTokenTask extends Task<Token> {

	private static final long serialVersionUID = 1L;

	public GetTokenTask(OAuthTaskParameters params, String sharingUrl, TaskListener<Token> listener) {
		super(params, sharingUrl + "/oauth2/token", null, listener);
	}

	@Override
	public Token execute() throws Exception {
		return new Token(JsonHandler.post(serviceURL, actionInput.generateRequestParams(), null));
	}
}
