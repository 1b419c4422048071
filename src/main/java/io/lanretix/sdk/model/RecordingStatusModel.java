/*
 * Plain holder for one recording's state: whether recording is on, whether a time has been
 * fetched, two long time values and a seconds count. Every field starts at false or 0. No method
 * here derives one field from another, so callers must keep them consistent.
 */
package io.lanretix.sdk.model;

public class RecordingStatusModel {

    private boolean recordOn = false;
    private boolean isTimeFetched = false;
    private long fetchingTime = 0L;
    private long startTime = 0L;
    private int secondsFromStartRecording = 0;

    public boolean isRecordOn() {
        return recordOn;
    }

    public void setRecordOn(boolean recordOn) {
        this.recordOn = recordOn;
    }

    public boolean isTimeFetched() {
        return isTimeFetched;
    }

    public void setTimeFetched(boolean timeFetched) {
        isTimeFetched = timeFetched;
    }

    public long getFetchingTime() {
        return fetchingTime;
    }

    public void setFetchingTime(long fetchingTime) {
        this.fetchingTime = fetchingTime;
    }

    public int getSecondsFromStartRecording() {
        return secondsFromStartRecording;
    }

    public void setSecondsFromStartRecording(int secondsFromStartRecording) {
        this.secondsFromStartRecording = secondsFromStartRecording;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

}
