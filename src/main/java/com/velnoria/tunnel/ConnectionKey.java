/*
 * Wraps a byte array as a hash-map key whose equality and hash come from the array contents only;
 * the table field plays no part, and the array is kept uncopied.
 */
package com.velnoria.tunnel;

import java.util.Arrays;

public final class ConnectionKey {

    final ConnectionTable table;

    private final byte[] key;

    public ConnectionKey(ConnectionTable tbl, byte[] k){
        table = tbl;
        if (k == null) {
            throw new NullPointerException();
        }
        key = k;
    }

    public boolean equals(Object obj){
        if (!(obj instanceof ConnectionKey)) {
            return false;
        }
        return Arrays.equals(key, ((ConnectionKey) obj).key);
    }

    public int hashCode(){

        return Arrays.hashCode(key);
    }

}
