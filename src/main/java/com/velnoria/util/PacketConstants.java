package com.velnoria.util;

public interface PacketConstants {
    public final static byte[] vpnAddress = createVpnAddress();
    public static final String newPacketAction = String.format("%s.newpacket", "com.velnoria");

    static  byte[] createVpnAddress() {
        // The unset byte 1 stays 0, so the address is 10.0.8.1.
        byte[] uip = new byte[4];
        uip[0] = 10;
        uip[2] = 8;
        uip[3] = 1;
        return uip;
    }
}
