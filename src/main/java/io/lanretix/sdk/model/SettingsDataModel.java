/*
 * Holds the device settings decoded by CommandUtils.parseToSettingsDataModel, one field per
 * payload slot. Fields that parser fills hold unsigned values 0..255, except the track number,
 * which is signed. Fields beyond the bytes received stay 0.
 */
package io.lanretix.sdk.model;

public class SettingsDataModel {

    /**
     * Payload bytes 0 to 5 map in order onto this field through filter, and all six are present
     * whenever the payload parses at all.
     */
    private int inputGainType; // 1 byte
    private int inputGainManualValue; // 1 byte
    private int recordingMode; // 1 byte
    private int sampleRate; // 1 byte
    private int buzzerOnOff; // 1 byte
    private int filter; // 1 byte
    /**
     * Bytes 6 and 7 (idle timeout, LED auto-off) are set only when the payload has at least 8
     * bytes.
     */
    private int idleTimeout; // 1 byte
    private int ledsAutoOff; // 1 byte
    /**
     * Taken from byte 8 (low) and byte 9 (high), and set only when the payload has 10 bytes or
     * more, so parsed values lie in -32768..32767. CommandUtils.getTrackNumberingBytes encodes it
     * back in the same low-byte-first order.
     */
    private int trackNumbering; // 2 bytes

    public int getRecordingMode() {
        return recordingMode;
    }

    public void setRecordingMode(int recordingMode) {
        this.recordingMode = recordingMode;
    }

    public int getInputGainType() {
        return inputGainType;
    }

    public void setInputGainType(int inputGainType) {
        this.inputGainType = inputGainType;
    }

    public int getInputGainManualValue() {
        return inputGainManualValue;
    }

    public void setInputGainManualValue(int inputGainManualValue) {
        this.inputGainManualValue = inputGainManualValue;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getBuzzerOnOff() {
        return buzzerOnOff;
    }

    public void setBuzzerOnOff(int buzzerOnOff) {
        this.buzzerOnOff = buzzerOnOff;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public int getLedsAutoOff() {
        return ledsAutoOff;
    }

    public void setLedsAutoOff(int ledsAutoOff) {
        this.ledsAutoOff = ledsAutoOff;
    }

    public int getTrackNumbering() {
        return trackNumbering;
    }

    public void setTrackNumbering(int trackNumbering) {
        this.trackNumbering = trackNumbering;
    }

}
