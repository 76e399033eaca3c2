/*
 * Stand-in for the TUN device, which Robolectric does not have: a Robolectric shadow of
 * VpnService.Builder. Under Robolectric the real establish() gives null and
 * addDisallowedApplication() throws. Here establish() hands back a ParcelFileDescriptor over one end
 * of a connected pair of loopback UDP sockets, which keeps one packet per read like a TUN device.
 * The other end, deviceSide, is left to the caller as the device's side: what it sends, the tunnel
 * reads as an app's packet, and it receives what the tunnel writes.
 */
package com.velnoria.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /**
     * False makes establish() give null, as on a device that cannot set up the VPN.
     */
    public static boolean available = true;
    public static DatagramChannel deviceSide;
    /**
     * The tunnel's ends stay reachable: their descriptors belong to the ParcelFileDescriptors now,
     * and a collected channel would close its descriptor behind them.
     */
    private static final List<DatagramChannel> tunnelSides = new ArrayList<DatagramChannel>();

    @RealObject
    private VpnService.Builder builder;

    /**
     * Ignores the package; on Android this call throws NameNotFoundException for a package that is
     * not installed.
     */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return builder;
    }

    /**
     * Only available decides on null, while Android's establish also gives null for an app that is
     * not prepared. Addresses and routes set on the builder are ignored here.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (!available) {
            return null;
        }
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        DatagramChannel tunnelSide = DatagramChannel.open().bind(loopback);
        deviceSide = DatagramChannel.open().bind(loopback);
        tunnelSide.connect(deviceSide.getLocalAddress());
        deviceSide.connect(tunnelSide.getLocalAddress());
        tunnelSides.add(tunnelSide);
        try {
            Method fdVal = tunnelSide.getClass().getMethod("getFDVal");
            fdVal.setAccessible(true);
            return ParcelFileDescriptor.adoptFd((Integer) fdVal.invoke(tunnelSide));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
