package com.velnoria.dns;

public class DnsFormatException extends Exception {
    final DnsMessage owner;

    public DnsFormatException(DnsMessage owner) {
        super();
        this.owner = owner;
    }
}
