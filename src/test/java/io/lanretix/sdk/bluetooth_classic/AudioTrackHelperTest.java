/*
 * Checks that AudioTrackHelper can be restarted: after stop and then play, newly added bytes reach
 * the AudioTrack again. A static ShadowAudioTrack listener collects every written byte into a
 * buffer, and the test polls until four bytes arrive or two seconds pass.
 */
package io.lanretix.sdk.bluetooth_classic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioTrackHelperTest {

    @Test
    public void playAfterStopPlaysWhatArrivesNext() throws InterruptedException {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audio, format) -> played.write(audio, 0, audio.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        // The buffer size is the platform minimum for 32 kHz mono 16-bit output.
        AudioTrackHelper helper = new AudioTrackHelper(AudioTrack.getMinBufferSize(32000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        try {
            // Stopping first makes play() start over, rather than reuse a playing thread.
            helper.stop();
            Thread.sleep(100); // long enough for the playing thread to end
            helper.play();
            helper.addBytesToInput(new byte[]{1, 2, 3, 4});
            long end = System.currentTimeMillis() + 2000;
            while (played.size() < 4 && System.currentTimeMillis() < end) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the writes' pace follows this clock
            }
            assertEquals(4, played.size());
        } finally {
            helper.stop();
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
}
