package com.galsazo.util;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One vehicle status record taken over Bluetooth while the phone was offline. Kept in the local
 * database until it is uploaded (as Gson JSON, field name = key) to api/dataComplement.
 */
@Table(name = "bdw_table")
public class BdwTable {

    /**
     * No setter exists, so a new row keeps 0 here, and autoGen lets the database assign the key on
     * insert.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int id;
    /**
     * Raw text of the message the record was parsed from, stored beside the decoded fields.
     */
    @Column(name = "originalMsg")
    private String originalMsg;
    @Column(name = "accAlarm")
    private int accAlarm;
    @Column(name = "accOpen")
    private String accOpen;
    @Column(name = "speed")
    private int speed;
    @Column(name = "voltage")
    private String voltage;
    /**
     * The only field with a getter. It is stored as a string, so any ordering or comparison on it
     * is textual.
     */
    @Column(name = "currTime")
    private String currTime;
    @Column(name = "vibrationAlarm")
    private int vibrationAlarm;
    @Column(name = "phaseAlarm")
    private int phaseAlarm;
    @Column(name = "brakeFault")
    private String brakeFault;
    @Column(name = "outageAlarm")
    private int outageAlarm;
    @Column(name = "burglarAlarm")
    private int burglarAlarm;
    @Column(name = "controlFault")
    private String controlFault;
    @Column(name = "cruiseFault")
    private String cruiseFault;
    @Column(name = "did")
    private String did;
    @Column(name = "emachineFault")
    private String emachineFault;
    /**
     * Latitude and longitude as doubles. A record saved without a position keeps 0.0 for both.
     */
    @Column(name = "lat")
    private double lat;
    @Column(name = "lon")
    private double lon;
    @Column(name = "undervoltageFault")
    private String undervoltageFault;
    @Column(name = "turnFault")
    private String turnFault;
    @Column(name = "mileage")
    private double mileage;
    @Column(name = "moveAlarm")
    private int moveAlarm;
    @Column(name = "networkState")
    private String networkState;

    /**
     * The setters do no validation or conversion; each value is stored exactly as it is passed in.
     */
    public void setOriginalMsg(String originalMsg) {
        this.originalMsg = originalMsg;
    }

    public void setAccAlarm(int accAlarm) {
        this.accAlarm = accAlarm;
    }

    public void setAccOpen(String accOpen) {
        this.accOpen = accOpen;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setVoltage(String voltage) {
        this.voltage = voltage;
    }

    public String getCurrTime() {
        return currTime;
    }

    public void setCurrTime(String currTime) {
        this.currTime = currTime;
    }

    public void setVibrationAlarm(int vibrationAlarm) {
        this.vibrationAlarm = vibrationAlarm;
    }

    public void setPhaseAlarm(int phaseAlarm) {
        this.phaseAlarm = phaseAlarm;
    }

    public void setBrakeFault(String brakeFault) {
        this.brakeFault = brakeFault;
    }

    public void setOutageAlarm(int outageAlarm) {
        this.outageAlarm = outageAlarm;
    }

    public void setBurglarAlarm(int burglarAlarm) {
        this.burglarAlarm = burglarAlarm;
    }

    public void setControlFault(String controlFault) {
        this.controlFault = controlFault;
    }

    public void setCruiseFault(String cruiseFault) {
        this.cruiseFault = cruiseFault;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setEmachineFault(String emachineFault) {
        this.emachineFault = emachineFault;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setUndervoltageFault(String undervoltageFault) {
        this.undervoltageFault = undervoltageFault;
    }

    public void setTurnFault(String turnFault) {
        this.turnFault = turnFault;
    }

    public void setMileage(double mileage) {
        this.mileage = mileage;
    }

    public void setMoveAlarm(int moveAlarm) {
        this.moveAlarm = moveAlarm;
    }

    public void setNetworkState(String networkState) {
        this.networkState = networkState;
    }
}
