// Stand-in for the phone's VPN interface (android.net.VpnService.Builder and the tun it opens), a
// device part that is not rebuilt here: Android's Builder parses addresses with a method the JVM
// lacks and asks the system to create a tun. This Robolectric shadow records the configuration it
// is given, checks that the allowed application is installed as Android does, and establish()
// hands out a pipe in place of the tun whose detachFd() gives its descriptor to the caller.
// Applied with @Config(shadows = VpnBuilderStandIn.class).
package com.brivino.standin;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class VpnBuilderStandIn {
    /** The configuration of the latest established tun, or null before one. */
    public static volatile VpnBuilderStandIn established;

    @RealObject private VpnService.Builder builder;
    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    /** The descriptor handed over by detachFd, or -1. */
    public volatile int detachedFd = -1;

    @Implementation
    protected VpnService.Builder setSession(String value) {
        session = value;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int value) {
        // Stores any value, unlike Android, which throws IllegalArgumentException for an MTU that
        // is not positive.
        mtu = value;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Stores the address unchecked, unlike Android, which throws IllegalArgumentException for
        // an invalid address or prefix length.
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        dnsServers.add(address.getHostAddress());
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        allowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Always hands out a pipe, unlike Android, whose establish() returns null when the app is
        // not prepared.
        ParcelFileDescriptor tun = ParcelFileDescriptor.createPipe()[0];
        established = this;
        return new ParcelFileDescriptor(tun) {
            @Override
            public int detachFd() {
                // The descriptor now belongs to the caller; closing this object leaves it open.
                detachedFd = tun.getFd();
                return detachedFd;
            }

            @Override
            public void close() throws IOException {
                if (detachedFd < 0) tun.close();
            }
        };
    }
}
