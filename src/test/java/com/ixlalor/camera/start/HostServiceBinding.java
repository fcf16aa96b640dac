package com.ixlalor.camera.start;

import android.content.Intent;
import android.content.ServiceConnection;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the system's binding of services in other packages: Robolectric connects a binding
 * to the service registered for it at the time of the call, while the app binds the vendor's
 * picture-processing service as its application is created, before the launcher can register
 * anything. On the vendor's phone ({@link VendorPhone}) this installs that package and its service
 * at the first binding, for that service's intent alone; otherwise it binds as Robolectric does. Unbinding tells the connection
 * nothing, as the system does.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostServiceBinding extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // Installed before super.bindService, since Robolectric connects only to services
        // registered when the call is made.
        VendorPhone.installServices();
        return super.bindService(intent, connection, flags);
    }

    /**
     * Unbind as the system does: the connection is not told of a disconnection (only a service's death
     * does that). Robolectric tells it by default, and a connection that unbinds when told (the app's
     * {@code ServiceBinder}) was then told again, without end.
     */
    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        // Set on every unbind, as it applies to the application of the test now running.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        super.unbindService(connection);
    }
}
