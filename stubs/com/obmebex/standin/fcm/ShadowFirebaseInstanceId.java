// Stand-in for Firebase Cloud Messaging's instance id service (FirebaseInstanceId: Google's servers,
// unreachable here, and a FirebaseApp the app does not configure under Robolectric): one instance per
// process whose getInstanceId() completes at once with an id and an FCM token made on this machine.
package com.obmebex.standin.fcm;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;
import java.util.UUID;
import java.util.concurrent.Executor;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

@Implements(value = FirebaseInstanceId.class, isInAndroidSdk = false)
public class ShadowFirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final String id = UUID.randomUUID().toString();
    private final String token = "fcm-" + UUID.randomUUID();

    @Implementation
    protected void __constructor__(FirebaseApp app, @ClassName("com.google.firebase.iid.Metadata") Object metadata,
            Executor taskExecutor, Executor fileIoExecutor, Provider<?> userAgent, Provider<?> heartBeat,
            FirebaseInstallationsApi installations) {
        // nothing to set up: no Firebase app, no storage
    }

    @Implementation
    protected static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            try {
                instance = Shadow.newInstance(FirebaseInstanceId.class,
                    new Class<?>[] {FirebaseApp.class, Class.forName("com.google.firebase.iid.Metadata"), Executor.class, Executor.class,
                        Provider.class, Provider.class, FirebaseInstallationsApi.class},
                    new Object[] {null, null, null, null, null, null, null});
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    @Implementation
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override public String getId() { return id; }
            @Override public String getToken() { return token; }
        });
    }

    @Implementation
    public String getToken() { return token; }

    @Resetter
    public static synchronized void reset() { instance = null; }
}
