package com.velnoria.dns;

public class DnsQuestion {
    final DnsMessage owner;
    private String name;
    private int type;
    private int qclass;

    public DnsQuestion(DnsMessage owner,String name, int type, int qclass) {
        this.owner = owner;
        this.name = name;
        this.type = type;
        this.qclass = qclass;
    }
    public String getName(){
        return name;
    }
}
