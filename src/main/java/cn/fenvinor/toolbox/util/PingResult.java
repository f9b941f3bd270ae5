/*
 * Mutable holder for one ping run's figures. Each field is written through its own setter, and
 * received is the only one read back here. A caller sets only what it parsed, and the rest keep
 * Java defaults.
 */
package cn.fenvinor.toolbox.util;

/**
 * What PingUtils parses from one run of ping. A run that failed leaves every value 0.
 */
public class PingResult {
    /**
     * ip and output stay null until set, and every numeric field starts at 0.
     */
    private String ip;
    private String output;
    private int error;
    private int transmitted;
    private int received;
    /**
     * lossRate and the rtt figures are floats so fractional values are kept, unlike the int
     * counts.
     */
    private float lossRate;
    private int allTime;
    private int ttl;
    private float rttMin;
    private float rttAvg;
    private float rttMax;
    private float rttMDev;

    public int getReceived() {
        return received;
    }

    public void setReceived(int received) {
        this.received = received;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public void setError(int error) {
        this.error = error;
    }

    public void setTransmitted(int transmitted) {
        this.transmitted = transmitted;
    }

    public void setLossRate(float lossRate) {
        this.lossRate = lossRate;
    }

    public void setAllTime(int allTime) {
        this.allTime = allTime;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public void setRttMin(float rttMin) {
        this.rttMin = rttMin;
    }

    public void setRttAvg(float rttAvg) {
        this.rttAvg = rttAvg;
    }

    public void setRttMax(float rttMax) {
        this.rttMax = rttMax;
    }

    public void setRttMDev(float rttMDev) {
        this.rttMDev = rttMDev;
    }
}
