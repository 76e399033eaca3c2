package com.velnoria.dns;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public class DnsMessage {

    private int id;

    private int qr;
    private int opcode;
    private int authoritative;
    private int truncated;
    private int recursionDesired;

    private int zeroBit;

    private int rcode;

    private int questionCount;

    private int answerCount;

    private int authorityCount;

    private int additionalCount;

    private DnsQuestion question;

    private ArrayList<DnsRecord> answers = new ArrayList<DnsRecord>();


    public DnsMessage(byte[] dnsUdpPayload) throws DnsFormatException {
        int start = 28;
        this.id = dnsUdpPayload[start] << 8 | (int) dnsUdpPayload[start + 1] & 0xFF;
        this.qr = ((int) dnsUdpPayload[start + 2] & 0xff) >> 7;
        this.opcode = (((int) dnsUdpPayload[start + 2] & 0x78) >> 3);
        this.authoritative = (((int) dnsUdpPayload[start + 2] & 0x4) >> 2);
        this.truncated = (((int) dnsUdpPayload[start + 2] & 0x2) >> 1);
        this.recursionDesired = ((int) dnsUdpPayload[start + 2] & 0x1);
        this.zeroBit = ((int) dnsUdpPayload[start + 3] & 0x1);
        this.rcode = ((int) dnsUdpPayload[start + 3] & 0xf);
        this.questionCount = dnsUdpPayload[start + 4] << 8 | (int) dnsUdpPayload[start + 5] & 0xFF;
        this.answerCount = dnsUdpPayload[start + 6] << 8 | (int) dnsUdpPayload[start + 7] & 0xFF;
        this.authorityCount = dnsUdpPayload[start + 8] << 8 | (int) dnsUdpPayload[start + 9] & 0xFF;
        this.additionalCount = dnsUdpPayload[start + 10] << 8 | (int) dnsUdpPayload[start + 11] & 0xFF;
        // only untruncated single-question messages are accepted; a request must carry no records
        if(this.questionCount!=1||(this.qr==0&&(this.answerCount!=0||this.authorityCount!=0))||this.truncated ==1)
            throw new DnsFormatException(this);

        String qname =  readName(dnsUdpPayload,start+12);

        start = skipName(dnsUdpPayload,start+12) + 1;
        int qtype = dnsUdpPayload[start] << 8 | (int) dnsUdpPayload[start + 1] & 0xFF ;
        int qclass = dnsUdpPayload[start+2] << 8 |(int)dnsUdpPayload[start + 3] & 0xFF;


        question = new DnsQuestion(this,qname,qtype,qclass);

        if (this.qr == 0){ //we only focus on response
            return;
        }
        start +=4;
        String rname;
        int rtype;
        int rclass;
        int rttl;
        int rlength;
        String rdata;
        int remaining = 1500 - start;
        for (int i = 0; i<this.answerCount+this.authorityCount;i++){

            if(remaining<11){
                break; //not enough for parsing each part
            }
            rname = readName(dnsUdpPayload,start);
            start += nameLength(dnsUdpPayload, start, 1500) - 1; // to the last byte of the record name

            rtype = dnsUdpPayload[++start] << 8 | (int) dnsUdpPayload[++start] & 0xFF;
            rclass = dnsUdpPayload[++start] << 8 | (int) dnsUdpPayload[++start] & 0xFF;
            rttl = dnsUdpPayload[++start] << 24 |((int)dnsUdpPayload[++start]&0xFF)<<16|((int)dnsUdpPayload[++start]&0xFF)<<8|((int)dnsUdpPayload[++start]&0xFF);
            rlength = dnsUdpPayload[++start]<< 8 | (int) dnsUdpPayload[++start] & 0xFF;
            switch (rtype){
                case 1: //A
                    rdata = readIpv4(dnsUdpPayload,++start);
                    break;
                case 2: //NS
                case 5: //CNAME
                    rdata = readNameLimited(dnsUdpPayload,++start,rlength);
                    break;
                case 6: //SOA
                    start++;
                    rdata = "" + readNameLimited(dnsUdpPayload, start, rlength);
                    int secondNamePos = nameLength(dnsUdpPayload, start, rlength) + start;
                    int soaFieldsPos = secondNamePos;
                    if (start + rlength - secondNamePos > 20) { // room left for the mailbox name
                        rdata = rdata + "," + readNameLimited(dnsUdpPayload, secondNamePos, rlength);
                        soaFieldsPos = secondNamePos + (nameLength(dnsUdpPayload, secondNamePos, rlength) - 1);
                    }
                    // serial, refresh, retry and expire
                    rdata = rdata
                            + "," + (dnsUdpPayload[soaFieldsPos + 1] << 24 | ((int) dnsUdpPayload[soaFieldsPos + 2] & 0xFF) << 16 | ((int) dnsUdpPayload[soaFieldsPos + 3] & 0xFF) << 8 | (int) dnsUdpPayload[soaFieldsPos + 4] & 0xFF)
                            + "," + (dnsUdpPayload[soaFieldsPos + 5] << 24 | ((int) dnsUdpPayload[soaFieldsPos + 6] & 0xFF) << 16 | ((int) dnsUdpPayload[soaFieldsPos + 7] & 0xFF) << 8 | (int) dnsUdpPayload[soaFieldsPos + 8] & 0xFF)
                            + "," + (dnsUdpPayload[soaFieldsPos + 9] << 24 | ((int) dnsUdpPayload[soaFieldsPos + 10] & 0xFF) << 16 | ((int) dnsUdpPayload[soaFieldsPos + 11] & 0xFF) << 8 | (int) dnsUdpPayload[soaFieldsPos + 12] & 0xFF)
                            + "," + (dnsUdpPayload[soaFieldsPos + 13] << 24 | ((int) dnsUdpPayload[soaFieldsPos + 14] & 0xFF) << 16 | ((int) dnsUdpPayload[soaFieldsPos + 15] & 0xFF) << 8 | (int) dnsUdpPayload[soaFieldsPos + 16] & 0xFF);
                    break;
                case 28: //AAAA
                    rdata = readIpv6(dnsUdpPayload,++start);
                    break;
                case 15: //MX.
                    start++;
                    int mx_pr = (dnsUdpPayload[start] << 8) | ( (int)dnsUdpPayload[start+1] & 0xff);
                    start++;
                    rdata = mx_pr +","+ readNameLimited(dnsUdpPayload, ++start, rlength);
                    start -= 2; // back to the start of the record data
                    break;
                default:
                    start++;
                    rdata = "Unsupported type";

            }
            start += rlength;
            answers.add(new DnsRecord(this,rname,rtype,rclass,rttl,rlength,rdata));
            remaining = 1500 - start;
        }

    }


    public static String readName(byte[] dnsPayload, int start){
        if(start>=1500){
            return "TooLongDNS";
        }
        int length;
        StringBuilder name = new StringBuilder();
        int i = start;
        for(i=start;i<1500;i+=length+1){
            if (dnsPayload[i] == '\0'){
                break;
            }
            if(i!=start){
                name.append(".");
            }

            if((dnsPayload[i]&0xc0) == 0xc0){//if the fist two bits are 11,meaning we need to jump to index
                int index = ((dnsPayload[i]&0x3F)<<8)| ((int)dnsPayload[i+1]&0xFF);
                // a pointer may only refer to an earlier part of the message
                if (index + 28 >= i) {
                    break;
                }
                name.append(readName(dnsPayload,index + 28));//offsets count from the DNS message, which follows the 28-byte IP and UDP headers
                // if it encounters the pointer,it will stop there. No need to continue.
                break;
            }else {
                length = dnsPayload[i] & 0xFF;
                try {
                    name.append(new String(Arrays.copyOfRange(dnsPayload,i+1,i+1+length),"UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }catch (IllegalArgumentException e){
                    e.printStackTrace();
                }

            }

        }
        return name.toString();
    }
    // read the domain name held in record data of maxlen bytes
    private static String readNameLimited(byte[] dnsPayload, int start, int maxlen){
        if(start>=1500){
            return "TooLongDNS";
        }
        int length;
        StringBuilder name = new StringBuilder();
        int i = start;
        for(i=start;i<1500&&dnsPayload[i] != '\0'&&i-start<maxlen;i+=length+1){
            if(i!=start){
                name.append(".");


            }

            if((dnsPayload[i]&0xc0) == 0xc0){//if the fist two bits are 11,meaning we need to jump to index
                int index = ((dnsPayload[i]&0x3F)<<8)| ((int)dnsPayload[i+1]&0xFF);
                // a pointer may only refer to an earlier part of the message
                if (index + 28 >= i) {
                    break;
                }
                //TODO: name length is not limited if it jumps.
                name.append(readName(dnsPayload,index + 28));//offsets count from the DNS message, which follows the 28-byte IP and UDP headers
                // if it encounters the pointer,it will stop there. No need to continue.
                break;
            }else {
                length = dnsPayload[i] & 0xFF;
                try {
                    name.append(new String(Arrays.copyOfRange(dnsPayload,i+1,i+1+length),"UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }catch (IllegalArgumentException e){
                    e.printStackTrace();
                }

            }

        }
        return name.toString();
    }
    /**
     * this method will skip the current name, moving the pointer to the terminating zero byte of the name.
     * Compression pointers are not followed.
     * @param dns_payload payload
     * @param pos         name start position
     * @return position of the name's terminating zero byte.
     */
    public static int skipName(byte[] dns_payload, int pos) {
        while (dns_payload[pos] != 0 && pos < 1500) {
            pos++;
        }
        return pos;
    }
    // number of bytes the name at start occupies, or -1 if it does not end within maxlen bytes
    private static int nameLength(byte[] dnsPayload, int start, int maxlen){
        int length = 0;
        int i = start;
        for(i=start;i<start+maxlen&&i<1500;i+=1){
            length++;
            if((dnsPayload[i]&0xc0) == 0xc0){//if the fist two bits are 11,meaning we need to jump to index
               return length+1; //it has pair
            }
            else if (dnsPayload[i] == '\0') {
                return length; //it has end without pair
            }
        }
        return -1; //TooLongDNS
    }
    private static String readIpv4 (byte[] dnsPayload, int start){
        StringBuilder ipv4 = new StringBuilder();
        if(1500-start<4){
            return "TooLongDNS";
        }
        for(int i = 0;i<4;i++){
            if (i!=0){
                ipv4.append(".");
            }
            ipv4.append((int)dnsPayload[start+i] & 0XFF);
        }
        return ipv4.toString();
    }
    private static String readIpv6(byte[] dnsPayload, int start){
        StringBuilder ipv6 = new StringBuilder();
        if(1500-start<16){
            return "TooLongDNS";
        }
        for(int i = 0;i<16;i++){
            if (i%2==0 && i!=0 ){
                ipv6.append(":");
            }
            ipv6.append(String.format("%02x",(int)dnsPayload[start+i] & 0XFF));
        }
        return ipv6.toString();
    }

    public DnsQuestion getQuestion(){
        return question;
    }
    public ArrayList<DnsRecord> getAnswers(){
        return answers;
    }
}
