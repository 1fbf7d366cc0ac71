package com.hihonor.android.elnedor.hnsync;

/**
 * Stand-in for the Samba daemon's record of a connected computer: its MAC and IP address, the user
 * it logs in as and the pid of the daemon's session process that serves it.
 */
public class DeviceInfo {
    private String mac;
    private String ip;
    private String name;
    private int pid;

    public DeviceInfo() {
    }

    public DeviceInfo(String mac, String ip, String name, int pid) {
        this.mac = mac;
        this.ip = ip;
        this.name = name;
        this.pid = pid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPid() {
        return pid;
    }

    /** The address as the daemon's session reports it ("ipv4:" before the address). */
    public String getSpecialIp() {
        return ip == null ? null : "ipv4:" + ip;
    }
}
