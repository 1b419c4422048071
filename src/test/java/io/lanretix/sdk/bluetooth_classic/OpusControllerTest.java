/*
 * Checks OpusController's decoding of framed Opus data, with test input made by the Concentus
 * encoder. Each chunk is an 8-byte header followed by the packet, and the four bytes after "Mid",
 * 0 hold the packet length as a little-endian int. One test feeds byte arrays in which a chunk can
 * be split across calls. The other decodes a file into a WAV with a 44-byte header. Each
 * 960-sample frame decodes to 960 × 2 = 1920 bytes of 16-bit mono PCM.
 */
package io.lanretix.sdk.bluetooth_classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpusControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Four 20 ms Opus frames of a 440 Hz tone at half of full scale, each framed as "Mid", 0, length. */
    private static byte[][] framedChunks() throws Exception {
        // 48 kHz mono, so 960 samples are 20 ms.
        OpusEncoder encoder = new OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
        encoder.setBitrate(32000);
        byte[][] chunks = new byte[4][];
        for (int frame = 0; frame < chunks.length; frame++) {
            short[] pcm = new short[960];
            for (int i = 0; i < pcm.length; i++) {
                // The amplitude is 16384, half of 32768. The sample index runs on across frames
                // (frame × 960 + i), so the tone has no jumps at frame edges.
                pcm[i] = (short) (16384 * Math.sin(2 * Math.PI * 440 * (frame * 960 + i) / 48000.0));
            }
            // A 255-byte buffer keeps the encoded length within the single length byte of the
            // header.
            byte[] packet = new byte[255];
            int length = encoder.encode(pcm, 0, 960, packet, 0, packet.length);
            ByteArrayOutputStream chunk = new ByteArrayOutputStream();
            chunk.write(new byte[]{'M', 'i', 'd', 0, (byte) length, 0, 0, 0});
            chunk.write(packet, 0, length);
            chunks[frame] = chunk.toByteArray();
        }
        return chunks;
    }

    private static int peak(byte[] pcm, int from) {
        int peak = 0;
        for (int i = from; i + 1 < pcm.length; i += 2) {
            // Each sample is two little-endian bytes: the low byte is masked and the high byte
            // shifted. Casting to short restores the sign, and a trailing odd byte is skipped.
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8)));
        }
        return peak;
    }

    @Test
    public void streamDecodesCompleteChunksAndKeepsAPartialOneForLater() throws Exception {
        byte[][] chunks = framedChunks();
        OpusController opus = OpusController.getInstance();
        opus.createDecoder();
        // Half of chunk 1 goes with the first call, so its header arrives but its payload is
        // incomplete.
        int split = chunks[1].length / 2;

        byte[] first = opus.decodeOpusByteArray(concat(chunks[0], Arrays.copyOf(chunks[1], split)));
        // Only chunk 0 decodes now: 960 samples × 2 bytes = 1920.
        assertEquals(1920, first.length);
        // The rest of chunk 1, then chunk 2 ending exactly where the data ends: both decode now.
        byte[] second = opus.decodeOpusByteArray(concat(Arrays.copyOfRange(chunks[1], split, chunks[1].length), chunks[2]));
        assertEquals(2 * 1920, second.length);
        // The decoded peak stays within 3000 of the tone's 16384 amplitude.
        assertEquals(16384, peak(second, 0), 3000);
        // A payload that happens to hold the delimiter is still one chunk.
        byte[] third = opus.decodeOpusByteArray(concat(withDelimiterInPayload(chunks[2]), chunks[3]));
        assertEquals(2 * 1920, third.length);
        // The decoder is released because OpusController is a shared instance.
        opus.releaseDecoder();
    }

    /** The chunk with the delimiter and a one-byte chunk's header appended to its payload. */
    private static byte[] withDelimiterInPayload(byte[] chunk) {
        byte[] longer = concat(chunk, new byte[]{'M', 'i', 'd', 0, 1, 0, 0, 0, 0x55});
        // The length byte grows by the 9 appended bytes. For a 60-byte packet the chunk is 68
        // bytes and the new length is 60 + 9 = 69. Decoding must therefore follow the length, not
        // search for the next "Mid".
        longer[4] = (byte) (chunk.length - 8 + 9);
        return longer;
    }

    @Test
    public void fileDecodesToWav() throws Exception {
        byte[][] chunks = framedChunks();
        File input = folder.newFile("take.opx");
        File output = new File(folder.getRoot(), "take.wav");
        Files.write(input.toPath(), concat(chunks[0], withDelimiterInPayload(chunks[1]), chunks[2], chunks[3]));
        OpusController opus = OpusController.getInstance();
        // Decoding at 24 kHz mono turns each 20 ms frame into 480 samples × 2 bytes = 960 bytes.
        opus.setParameters(input.getPath(), output.getPath(), 24000, 1, 480, 16);
        opus.decodeOpxToWavFilePartByPart();

        byte[] wav = Files.readAllBytes(output.toPath());
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(wav, 8, 4, "US-ASCII"));
        // 44 header bytes plus four frames of 960 bytes each.
        assertEquals(44 + 4 * 960, wav.length);
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size field counts everything after its own 8 bytes.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals(24000, header.getInt(24));
        // 24000 samples × 1 channel × 2 bytes.
        assertEquals(48000, header.getInt(28)); // bytes per second
        assertEquals(4 * 960, header.getInt(40));
        // Measured from after the first frame, where the encoder's start-up delay no longer damps
        // the tone.
        assertTrue(peak(wav, 44 + 960) > 10000);
    }

    private static byte[] concat(byte[]... parts) {
        // Joins the parts in order into one array.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        return all.toByteArray();
    }
}
