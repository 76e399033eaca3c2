package com.velnoria.dns;

public class DnsRecord {
    final DnsMessage owner;
    private String name;
    private int type;
    private int rrClass;
    private int ttl;
    private int dataLength;
    private String data;

    public DnsRecord(DnsMessage owner,String name, int type, int rrClass, int ttl, int dataLength, String data) {
        this.owner = owner;
        this.name = name;
        this.type = type;
        this.rrClass = rrClass;
        this.ttl = ttl;
        this.dataLength = dataLength;
        this.data = data;
    }

    public int getType(){
        return type;
    }
    public String getData(){
        return data;
    }
}
