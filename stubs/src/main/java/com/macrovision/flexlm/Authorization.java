/*
 * Stand-in for the host application's com.macrovision.flexlm.Authorization (not served by any
 * registry): here only a registry of sign-in modules that hands a token request to the module
 * registered for it. No licence checks. The host's own portal token, ceToken, is not set here.
 */
package com.macrovision.flexlm;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public class Authorization {

    public enum Module { USERNAME_PASSWORD, SERVER_TOKEN, FROM_URL }

    /** The host application's portal token; the host sets it, nothing here does. */
    public static AuthToken ceToken;

    private static final Map<Module, IAuthModule> MODULES = new ConcurrentHashMap<>();

    /** A later module for the same kind replaces the earlier one. */
    public static void addAuthModule(IAuthModule module) {
        MODULES.put(module.getModule(), module);
    }

    static IAuthModule getAuthModule(Module module) {
        return MODULES.get(module);
    }

    /**
     * Runs the registered module on its own thread. The future fails with the exception the module
     * threw or recorded on the token, or when no module is registered for the kind.
     */
    public static Future<AuthToken> requestToken(Module module, String url) {
        CompletableFuture<AuthToken> result = new CompletableFuture<>();
        IAuthModule authModule = MODULES.get(module);
        if (authModule == null) {
            result.completeExceptionally(new IllegalStateException("No sign-in module registered for " + module));
            return result;
        }
        Thread thread = new Thread(() -> {
            AuthToken token = new AuthToken();
            try {
                authModule.requestToken(url, token);
            } catch (Throwable th) {
                token.setException(th);
            }
            if (token.getException() != null)
                result.completeExceptionally(token.getException());
            else
                result.complete(token);
        }, "token request " + module);
        thread.setDaemon(true);
        thread.start();
        return result;
    }
}
