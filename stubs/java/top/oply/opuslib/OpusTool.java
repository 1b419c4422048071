package top.oply.opuslib;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Stand-in for the native Opus library's decoder (not served by a registry). It hands the work on
 * to Concentus, a pure-Java Opus decoder, so decoding is real.
 */
public class OpusTool {

    private OpusDecoder decoder;
    private int frameSize;

    public void createDecoder(int samplingRate, int numberOfChannels, int frameSize, int bitsPerSample) {
        try {
            decoder = new OpusDecoder(samplingRate, numberOfChannels);
            this.frameSize = frameSize;
        } catch (OpusException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Decodes one Opus packet into output; returns the samples decoded per channel, or -1. */
    public int decodeBytes(byte[] input, short[] output) {
        try {
            return decoder.decode(input, 0, input.length, output, 0, Math.min(frameSize, output.length), false);
        } catch (OpusException e) {
            return -1;
        }
    }

    public void releaseDecoder() {
        decoder = null;
    }
}
