// Stand-in for the credential provider's compiled success lambdas (the provider is not served).
package androidx.credentials.playservices;

import credentials.ClearCredentialHandler;
import credentials.CredentialResultHandler;

public final class CredentialProviderPlayServicesImpl {
    public static void $r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc(ClearCredentialHandler handler, Object result) {
        handler.onCleared(result);
    }

    public static void $r8$lambda$NQbSk4pvJcM237tlhW3qXRMIF0Y(CredentialResultHandler handler, Object result) {
        handler.onResult(result);
    }
}
