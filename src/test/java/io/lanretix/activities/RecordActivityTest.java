/*
 * Tests RecordActivity end to end under Robolectric: each test advertises Recorder objects,
 * connects them on the search screen, taps Record to open the record screen, then clicks its
 * controls and waits with idleUntil until the Recorder's fields and the screen reflect the
 * replies. Assertions look at the Recorder side (recording, streaming, manualGain, ledsOn, locked)
 * and at the screen side (texts, visibility, drawables, the chart and the static
 * RecordActivity.vuMeter). The monitoring test captures audio written to AudioTrack through a
 * static ShadowAudioTrack listener and removes it in finally so it cannot reach later tests.
 */
package io.lanretix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.lanretix.AppTestBase;
import io.lanretix.R;
import io.lanretix.activities.heplers.RecordActivityHelper;
import io.lanretix.sdk.utils.MathUtils;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.view.ColumnChartView;
import standin.Recorder;

public class RecordActivityTest extends AppTestBase {

    /**
     * Builds the screen through the real path (connect, Record button, then following the started
     * intent), so it sees the same connected state a user would.
     */
    private RecordActivity recordScreen(Recorder... recorders) {
        SearchActivity search = connected(recorders);
        search.findViewById(R.id.record_button).performClick();
        RecordActivity record = follow(searchController, RecordActivity.class);
        letBackgroundRequestsEnd(); // the screen's opening requests, whose replies would land late
        idle(100);
        return record;
    }

    private static int drawableId(RecordActivity record, int id) {
        // Returns the drawable resource id the ImageView's image was created from, so tests
        // compare icons by id rather than by bitmap.
        return shadowOf(((ImageView) record.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void redButtonStartsAndStopsRecording() {
        Recorder recorder = new Recorder("LANRETIX Pro A1", "00:11:22:33:44:01", -45, true);
        RecordActivity record = recordScreen(recorder);
        assertEquals("Record", text(record, R.id.tv_recording_status));

        record.findViewById(R.id.red_circle).performClick();
        idleUntil(() -> text(record, R.id.tv_recording_status).equals("Recording"));
        assertTrue(recorder.recording);
        assertEquals(View.VISIBLE, record.findViewById(R.id.pb_recording_progress_bar).getVisibility());
        assertEquals("Rec: 1", text(record, R.id.tv_number_of_recording));
        // 4350 ms passes the 4 s mark by more than one 300 ms redraw, so 4 s is on screen whatever
        // the redraw phase.
        idle(4350); // the timer redraws every 300 ms
        assertEquals("00:00:04", text(record, R.id.tv_record_time));
        openedController.pause(); // the timer stands still while the screen is away
        idle(1500);
        assertEquals("00:00:04", text(record, R.id.tv_record_time));
        openedController.resume();
        idle(1000);
        // After resume the shown time catches up with the whole elapsed time: 4.35 + 1.5 + 1 =
        // 6.85 s, shown as 6 whole seconds.
        assertEquals("00:00:06", text(record, R.id.tv_record_time));

        record.findViewById(R.id.red_circle).performClick();
        idleUntil(() -> text(record, R.id.tv_recording_status).equals("Record"));
        assertFalse(recorder.recording);
        assertEquals(View.INVISIBLE, record.findViewById(R.id.pb_recording_progress_bar).getVisibility());
    }

    @Test
    public void withTwoRecordersBothRecord() {
        Recorder first = new Recorder("LANRETIX Pro A1", "00:11:22:33:44:01", -45, true);
        Recorder second = new Recorder("LANRETIX Go B2", "00:11:22:33:44:02", -60, false);
        RecordActivity record = recordScreen(first, second);
        assertFalse(record.findViewById(R.id.settings_button).isEnabled());
        record.findViewById(R.id.red_circle).performClick();
        // The one tap must reach both recorders; the test waits until each reports recording.
        idleUntil(() -> first.recording && second.recording);
    }

    @Test
    public void vuPacketsLightTheSegmentsAndFeedTheChart() {
        Recorder recorder = new Recorder("LANRETIX Pro A1", "00:11:22:33:44:01", -45, true);
        recorder.inputLevel = 0.5; // -6 dB of 24-bit full scale: 510 * (1 - 0.3010 / 3) = 459
        RecordActivity record = recordScreen(recorder);
        record.findViewById(R.id.red_circle).performClick();
        // Waits until VU reporting is on at the recorder and a first level has landed, then 200 ms
        // more for the screen to redraw.
        idleUntil(() -> recorder.vuEnabled && RecordActivity.vuMeter > 0);
        idle(200);
        assertEquals(459, RecordActivity.vuMeter);
        assertEquals(View.VISIBLE, record.findViewById(R.id.ll_vu05_7).getVisibility()); // 57 * 8 = 456
        assertEquals(View.INVISIBLE, record.findViewById(R.id.ll_vu05_8).getVisibility()); // 58 * 8 = 464
        ColumnChartView chart = record.findViewById(R.id.chart_record);
        java.util.List<Column> columns = chart.getColumnChartData().getColumns();
        assertEquals(RecordActivity.NUMBER_OF_COLUMNS, columns.size());
        // The newest column, last in the list, carries the same 459 level the meter shows.
        assertEquals(459f, columns.get(columns.size() - 1).getValues().get(0).getValue(), 0.01f);
    }

    @Test
    public void recordScreenResumesARecordingInProgress() {
        Recorder recorder = new Recorder("LANRETIX Pro A1", "00:11:22:33:44:01", -45, true);
        recorder.recording = true;
        // The recorder has been recording for 125 s before the screen opens, so the screen must
        // take the running state and time from the recorder's replies.
        recorder.recordingSince = SystemClock.uptimeMillis() - 125_000;
        RecordActivity record = recordScreen(recorder);
        idle(100);
        assertEquals("Recording", text(record, R.id.tv_recording_status));
        // The recorder reports whole seconds and the timer redraws every 300 ms, so the time shown
        // may lag the recorder's clock by up to 1.3 s.
        long elapsed = SystemClock.uptimeMillis() - recorder.recordingSince;
        assertTrue(elapsed >= 125_000);
        String shown = text(record, R.id.tv_record_time);
        String[] hms = shown.split(":");
        long seconds = Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
        // Example: with 125 400 ms elapsed, the shown seconds must lie between 124 and 125; hours
        // are ignored, which holds for times under one hour.
        assertTrue(shown, seconds >= (elapsed - 1300) / 1000 && seconds <= elapsed / 1000);
    }

    @Test
    public void ledsAndLockButtonsFollowTheRecordersReplies() {
        Recorder recorder = new Recorder("LANRETIX Pro A1", "00:11:22:33:44:01", -45, true);
        RecordActivity record = recordScreen(recorder);
        record.findViewById(R.id.leds_circle).performClick();
        idleUntil(() -> !recorder.ledsOn);
        idle(50);
        assertEquals(R.drawable.leds_button_turn_on_leds, drawableId(record, R.id.leds_circle));

        record.findViewById(R.id.iv_lock).performClick();
        idleUntil(() -> recorder.locked);
        idle(50);
        assertEquals(R.drawable.lock_icon_closed, drawableId(record, R.id.iv_lock));
        assertFalse(record.findViewById(R.id.red_circle).isEnabled());
        // Locking greys the record button to half opacity as well as disabling it.
        assertEquals(0.5f, record.findViewById(R.id.red_circle).getAlpha(), 0.01f);
    }

    @Test
    public void inputGainIsSentFromTheBarAndTheDialog() {
        Recorder recorder = new Recorder("LANRETIX Pro A1", "00:11:22:33:44:01", -45, true);
        RecordActivity record = recordScreen(recorder);
        SeekBar bar = record.findViewById(R.id.seek_bar_record_activity);
        bar.setProgress(200);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // The bar's progress goes through MathUtils.reverseInputGainValue, so the test waits for
        // that converted value rather than a literal.
        idleUntil(() -> recorder.manualGain == MathUtils.reverseInputGainValue(200));

        record.findViewById(R.id.rl_input_gain_value_record_activity).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.value_minus_10).performClick();
        idleUntil(() -> recorder.manualGain == 116); // 48 - 116 / 2 = -10 dB
        // The dialog's -10 dB choice also moves the bar, to 139.
        assertEquals(139, bar.getProgress());

        record.findViewById(R.id.rl_input_gain_value_record_activity).performClick();
        android.widget.EditText typed = ShadowDialog.getLatestDialog().findViewById(R.id.layout_dialog_edit_text);
        typed.setText("loud");
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_positive_button).performClick();
        assertEquals("Not a valid number", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void monitoringPlaysTheRecordersAudioUntilStopped() {
        Recorder recorder = new Recorder("LANRETIX Pro A1", "00:11:22:33:44:01", -45, true);
        RecordActivity record = recordScreen(recorder);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects every buffer the app writes to any AudioTrack, so played.size() counts bytes
        // actually handed to playback.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audio, format) -> played.write(audio, 0, audio.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            record.findViewById(R.id.monitoring_circle).performClick();
            // 6400 bytes is 3200 16-bit samples.
            idleUntil(() -> played.size() > 6400);
            assertTrue(recorder.streaming);
            assertEquals("Stop monitoring", text(record, R.id.tv_monitoring));
            idleUntil(() -> text(record, R.id.tv_recording_status).equals("Monitoring"));
            int peak = 0;
            byte[] pcm = played.toByteArray();
            for (int i = 0; i + 1 < pcm.length; i += 2) {
                // Rebuilds each little-endian 16-bit sample from two bytes, the low byte masked to
                // 0..255 and the high byte shifted with its sign; for example 0x00, 0x40 gives
                // 16384.
                peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8)));
            }
            assertEquals(16384, peak, 2); // the recorder's tone at half of full scale
            idleUntil(() -> RecordActivity.vuMeter > 0);
            idle(200);
            assertEquals(459, RecordActivity.vuMeter); // -6 dB, read at 16-bit scale while streaming
            assertEquals(View.INVISIBLE, record.findViewById(R.id.ll_vu05_8).getVisibility());

            idle(2100);
            record.findViewById(R.id.monitoring_circle).performClick();
            idleUntil(() -> text(record, R.id.tv_monitoring).equals("Monitor"));
            assertFalse(recorder.streaming);
            // Stopping monitoring also ends the recording on the recorder, seen as recording false
            // and the status back to Record.
            idleUntil(() -> !recorder.recording && text(record, R.id.tv_recording_status).equals("Record"));
            assertEquals(View.INVISIBLE, record.findViewById(R.id.pb_recording_progress_bar).getVisibility());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void inHandsFreeModeMonitorOnlyToastsAndRecordShowsTheStreamingTip() {
        Recorder recorder = new Recorder("LANRETIX Pro A1", "00:11:22:33:44:01", -45, true);
        recorder.handsFree = 0xFF;
        RecordActivity record = recordScreen(recorder);
        idleUntil(() -> text(record, R.id.tv_recording_status).equals("Enable streaming"));
        record.findViewById(R.id.monitoring_circle).performClick();
        assertEquals("Turn hands-free mode off to monitor", ShadowToast.getTextOfLatestToast());
        // The toast is the only effect: no streaming command reaches the recorder.
        assertFalse(recorder.streaming);
        record.findViewById(R.id.red_circle).performClick();
        // In this mode Record opens the streaming tip dialog instead, found by its OK button.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.bt_start_streaming_tips_ok));
    }
}
