/*
 * Holds process-wide static state: two counters for the upload cycle and an address-to-domain map
 * read through domainOf.
 */
package com.velnoria;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State shared by the screens, the tunnel and the uploads for as long as the process lives.
 */
public class VelnoRiaState {
    /**
     * Reset to 0 before each one-time upload.
     */
    public static int stage = 0;
    /**
     * Rows written to rttlog and errlog since the last upload; every 300th starts one.
     */
    public static int recordCount = 0;
    /**
     * Address to domain, filled from the A answers of relayed DNS queries on several threads.
     */
    public static final Map<String, String> ipToName = new ConcurrentHashMap<String, String>();

    /**
     * The domain the address was resolved from, or "" when none is known.
     */
    public static String domainOf(String ip) {
        // ip must not be null, because ConcurrentHashMap.get throws on a null key.
        String name = ipToName.get(ip);
        return name == null ? "" : name;
    }
}
