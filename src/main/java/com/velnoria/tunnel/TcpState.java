/*
 * Lifecycle states for a TcpStateMachine, from connecting through half-closed to disconnected.
 */
package com.velnoria.tunnel;

public enum TcpState {
    CONNECTING_TO_SERVER,
    CONNECTED_TO_SERVER,
    DISCONNECTED,
    HALF_CLOSED_BY_APP,
    HALF_CLOSED_BY_SERVER,
}
