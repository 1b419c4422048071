/*
 * Mutable holder that a stream parser fills in while framing one chunk; it parses and checks
 * nothing itself, so its fields agree only as far as the caller sets them.
 */
package io.lanretix.sdk.model;

/**
 * One framed Opus chunk found in the stream: 4 delimiter bytes, 4 length bytes, then the payload.
 */
public class OpusChunkModel {

    private byte[] delimiterBytes;
    private byte[] lenBytes;
    private int payloadLength;
    private int chunkLengthCalculated;
    private int chunkLengthActual;
    /**
     * Set only by the caller; nothing here derives it from the two length fields.
     */
    private boolean completeChunk;
    private byte[] payloadBytes;

    public void setDelimiterBytes(byte[] delimiterBytes) {
        this.delimiterBytes = delimiterBytes;
    }

    public byte[] getLenBytes() {
        return lenBytes;
    }

    public void setLenBytes(byte[] lenBytes) {
        this.lenBytes = lenBytes;
    }

    public void setPayloadLength(int payloadLength) {
        this.payloadLength = payloadLength;
    }

    public void setChunkLengthCalculated(int chunkLengthCalculated) {
        this.chunkLengthCalculated = chunkLengthCalculated;
    }

    public int getChunkLengthActual() {
        return chunkLengthActual;
    }

    public void setChunkLengthActual(int chunkLengthActual) {
        this.chunkLengthActual = chunkLengthActual;
    }

    public boolean isCompleteChunk() {
        return completeChunk;
    }

    public void setCompleteChunk(boolean completeChunk) {
        this.completeChunk = completeChunk;
    }

    public byte[] getPayloadBytes() {
        return payloadBytes;
    }

    /**
     * Stores the array reference as given, without a copy, so later changes to the caller's array
     * show through getPayloadBytes.
     */
    public void setPayloadBytes(byte[] payloadBytes) {
        this.payloadBytes = payloadBytes;
    }
}
