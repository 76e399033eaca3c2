package com.velnoria.tunnel;

import java.io.IOException;

/**
 * Runs the blocking connect() off the selector thread. On a false result or an IOException, it
 * closes the socket, marks the state closed and removes the connection.
 */
class ConnectionReaper extends Thread {
    private final long timeout;
    private final TcpConnection connection;
    final TunnelRunner owner;

    ConnectionReaper(TunnelRunner aOwner, long timeout, TcpConnection con) {
        owner = aOwner;
        this.timeout = timeout;
        connection = con;
    }

    public void run(){
        try {
            if(!connection.connect())
            {
                connection.closeSocket();
                connection.state.markClosed();
                ConnectionTable.getInstance().removeConnection(connection);
            }
        } catch (IOException e2) {
            connection.closeSocket();
            connection.state.markClosed();
            ConnectionTable.getInstance().removeConnection(connection);
        }
    }
}
