/*
 * Tests the root-check binder in process and across a simulated process boundary. service is the
 * binder from onBind. remote wraps it so that queryLocalInterface yields nothing and every call is
 * marshalled through transact into the stub. That exercises the proxy side of RootCheckStub as
 * well as the stub. ShadowBuild sets Build.TAGS.
 */
package com.netease.htprotect.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class RootCheckServiceTest {

    /**
     * Built fresh for each test object, so the cached answer starts out unset.
     */
    private final IBinder service = Robolectric.buildService(RootCheckService.class).create().get().onBind(new Intent());

    /** The service's binder as another process sees it: no local interface, calls go through parcels. */
    private final IBinder remote = new Binder() {
        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // Returning null forces asInterface to build a proxy instead of returning the stub.
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Passes the parcels straight to the real stub, as the kernel driver would between
            // processes.
            return service.transact(code, data, reply, flags);
        }
    };

    @Test
    public void asInterface_givesTheStubLocallyAndAProxyRemotelyWithTheSameAnswer() throws Exception {
        RootCheckInterface local = RootCheckInterface.RootCheckStub.asInterface(service);
        assertSame(service, local);

        RootCheckInterface proxy = RootCheckInterface.RootCheckStub.asInterface(remote);
        assertNotSame(local, proxy);
        proxy.checkRoot();
        // Both paths reach the same cached field, so the answers agree.
        assertEquals(local.isRooted(), proxy.isRooted());
    }

    @Test
    public void checkRoot_followsTheBuildTags() throws Exception {
        RootCheckInterface proxy = RootCheckInterface.RootCheckStub.asInterface(remote);
        ShadowBuild.setTags("test-keys");
        // No check has run yet, so isRooted runs one now and sees the test-keys tag.
        assertTrue(proxy.isRooted());

        ShadowBuild.setTags("release-keys");
        // Still true: the cached answer ignores the new tags until checkRoot runs again.
        assertTrue(proxy.isRooted());
        proxy.checkRoot();
        // False only if none of the su paths exist on the host that runs the tests.
        assertFalse(proxy.isRooted());
    }
}
