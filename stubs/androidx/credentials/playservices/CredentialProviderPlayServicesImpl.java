// Stand-in for the credential provider's success callbacks (the provider is not served).
package androidx.credentials.playservices;

import credentials.ClearCredentialHandler;
import credentials.CredentialResultHandler;

public final class CredentialProviderPlayServicesImpl {
    public static void onClearCredentialSuccess(ClearCredentialHandler handler, Object result) {
        handler.onCleared(result);
    }

    public static void onCredentialResultSuccess(CredentialResultHandler handler, Object result) {
        handler.onResult(result);
    }
}
