// Stand-in for the Google Drive Android API (com.google.android.gms:play-services-drive; not served by
// Maven Central, and Google has shut the service down). Its files live in StandInDrive
// (stubs/com/obmebex/standin/drive); only the members the app calls.
package com.google.android.gms.drive;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import java.lang.reflect.Proxy;
import java.util.Collections;

/**
 * Supplies the Drive API with a client that is a dynamic proxy over Api.Client: connect posts a
 * binding success to the client's looper, getRemoteService then posts onConnected and marks the
 * client connected, and disconnect clears both flags. Unlike the Play services client, it binds to
 * no service.
 */
public final class Drive {
    public static final Api.ClientKey<Api.Client> CLIENT_KEY = new Api.ClientKey<>();
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApi();

    /** The Drive API for a GoogleApiClient: its client binds and connects at once (the Drive service is local here). */
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Drive.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Api.Client buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener listener) {
                    // This stub ignores the settings, options and failure listener, so a
                    // connection never fails, unlike Play services, which reports failures to that
                    // listener.
                    return newClient(looper, callbacks);
                }
            }, CLIENT_KEY);

    private static Api.Client newClient(Looper looper, GoogleApiClient.ConnectionCallbacks connected) {
        final boolean[] state = {false, false}; // connecting, connected
        return (Api.Client) Proxy.newProxyInstance(Api.Client.class.getClassLoader(), new Class<?>[] {Api.Client.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "connect":
                            state[0] = true;
                            BaseGmsClient.ConnectionProgressReportCallbacks callbacks = (BaseGmsClient.ConnectionProgressReportCallbacks) args[0];
                            new Handler(looper).post(() -> callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS));
                            return null;
                        case "getRemoteService":
                            new Handler(looper).post(() -> {
                                state[0] = false;
                                state[1] = true;
                                connected.onConnected(null);
                            });
                            return null;
                        case "disconnect": state[0] = false; state[1] = false; return null;
                        case "isConnecting": return state[0];
                        case "isConnected": return state[1];
                        case "requiresSignIn": case "requiresAccount": case "providesSignIn":
                        case "requiresGooglePlayServices": return false;
                        case "getMinApkVersion": return 0;
                        case "getScopesForConnectionlessNonSignIn": return Collections.emptySet();
                        case "getRequiredFeatures": case "getAvailableFeatures": return new com.google.android.gms.common.Feature[0];
                        case "getEndpointPackageName": return "com.google.android.gms";
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "Drive client (stand-in)";
                        default: return null;
                    }
                });
    }

    private Drive() {
    }
}
