/*
 * Drives the settings screen of a connected recorder. It checks that each control sends its value
 * to the recorder, seen on the Recorder's fields, and shows it back. It also checks that dialogs
 * offer only the combinations allowed for the model, rec mode and sample rate, and that nothing is
 * sent once the recorder has dropped. Every test reaches the screen through settingsScreen, which
 * connects on the search screen, taps the settings button and waits for the screen's data.
 * Renaming, turning off and switching hands-free end by sending the user back to the search
 * screen.
 */
package io.lanretix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.lanretix.AppTestBase;
import io.lanretix.R;
import io.lanretix.sdk.bluetooth_ble.BluetoothSingleton;
import io.lanretix.utils.SharedPrefsUtils;
import standin.Recorder;

public class SettingsActivityTest extends AppTestBase {

    private Recorder recorder(boolean pro) {
        // Both models share the same name and address; only the Pro flag differs.
        return new Recorder("LANRETIX Pro A1", "00:11:22:33:44:01", -45, pro);
    }

    private SettingsActivity settingsScreen(Recorder recorder) {
        SearchActivity search = connected(recorder);
        search.findViewById(R.id.settings_button).performClick();
        SettingsActivity settings = follow(searchController, SettingsActivity.class);
        // The remaining time is filled in only after the recorder's replies arrive, so non-empty
        // text means the screen holds the recorder's data.
        idleUntil(() -> !text(settings, R.id.tv_time_remaining_settings_activity).isEmpty());
        return settings;
    }

    private static Dialog dialog() {
        // Helpers always act on the most recently opened dialog, so each step must open its dialog
        // first.
        return ShadowDialog.getLatestDialog();
    }

    private static void type(int editText, String value, int okButton) {
        ((EditText) dialog().findViewById(editText)).setText(value);
        dialog().findViewById(okButton).performClick();
    }

    private static void assertSentToSearch(SettingsActivity settings) {
        assertTrue(settings.isFinishing());
        assertEquals(SearchActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTheRecordersSettings() {
        SettingsActivity settings = settingsScreen(recorder(true));
        assertEquals("LANRETIX Pro A1", text(settings, R.id.tv_device_name_change_name));
        assertEquals("2.1.7", text(settings, R.id.tv_firmware_version_settings_activity));
        assertEquals("80 %", text(settings, R.id.tv_battery_level_settings_activity));
        // 1 440 000 kB of mono 24-bit samples at 48 kHz last 10 000 s
        assertEquals("02:46:40", text(settings, R.id.tv_time_remaining_settings_activity));
        assertEquals("Mono", text(settings, R.id.rec_mode_textview));
        assertEquals("48 kHz", text(settings, R.id.sample_rate_textview));
        assertFalse(((Switch) settings.findViewById(R.id.sw_auto_gain_settings_activity)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.sw_hands_free_profile_settings_activity)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.sw_auto_leds_settings_activity)).isChecked());
        assertEquals("30 min", text(settings, R.id.tv_idle_timeout_settings_activity));
        // The track number is shown padded to three digits.
        assertEquals("001", text(settings, R.id.tv_track_numbering_settings_activity));
    }

    @Test
    public void recModeDialogOffersModesPerModelAndSampleRate() {
        Recorder pro = recorder(true);
        SettingsActivity settings = settingsScreen(pro);
        settings.findViewById(R.id.ll_rec_mode).performClick();
        ExpandableListView groups = dialog().findViewById(R.id.lvExp);
        // The Pro model offers four groups, and group 2, Dual mono, has three children.
        assertEquals(4, groups.getExpandableListAdapter().getGroupCount());
        assertEquals(3, groups.getExpandableListAdapter().getChildrenCount(2));
        groups.expandGroup(2);
        groups.performItemClick(null, 4, 4); // Mono, Stereo, Dual mono, its -6 dB and -9 dB children
        // The test waits on the value the recorder receives, then checks the label the screen
        // shows for it.
        idleUntil(() -> pro.recMode == 0x22);
        assertEquals("Dual mono (-9 dB)", text(settings, R.id.rec_mode_textview));

        settings.findViewById(R.id.ll_rec_mode).performClick();
        groups = dialog().findViewById(R.id.lvExp);
        // The dialog is new, so every group is collapsed and flat position 1 is Stereo.
        groups.performItemClick(null, 1, 1); // stereo
        idleUntil(() -> pro.recMode == 0x03);
        assertEquals("Stereo", text(settings, R.id.rec_mode_textview));
    }

    @Test
    public void recModeDialogOffersOnlyMonoAt96kHzAndDualMonoToTheOtherModel() {
        Recorder go = recorder(false);
        SettingsActivity settings = settingsScreen(go);
        settings.findViewById(R.id.ll_rec_mode).performClick();
        // At 48 kHz the other model gets two groups.
        assertEquals(2, ((ExpandableListView) dialog().findViewById(R.id.lvExp)).getExpandableListAdapter().getGroupCount());
        dialog().dismiss();

        settings.findViewById(R.id.ll_sample_rate).performClick();
        RecyclerView rates = dialog().findViewById(R.id.rv_sample_rate);
        // Idling lets the RecyclerView lay out its children before getChildAt is used.
        idle(10);
        // The second entry is 96 kHz.
        rates.getChildAt(1).performClick();
        idleUntil(() -> go.sampleRate == 0xFF);
        assertEquals("96 kHz", text(settings, R.id.sample_rate_textview));
        settings.findViewById(R.id.ll_rec_mode).performClick();
        // At 96 kHz the rec-mode dialog shrinks to a single group.
        assertEquals(1, ((ExpandableListView) dialog().findViewById(R.id.lvExp)).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void sampleRateDialogOffers96kHzOnlyWithMono() {
        Recorder stereo = recorder(true);
        // 3 is the rec mode the screen shows as Stereo, as the rec-mode test shows.
        stereo.recMode = 3;
        SettingsActivity settings = settingsScreen(stereo);
        settings.findViewById(R.id.ll_sample_rate).performClick();
        RecyclerView rates = dialog().findViewById(R.id.rv_sample_rate);
        // With stereo set, the sample-rate list holds one entry, since 96 kHz needs mono.
        assertEquals(1, rates.getAdapter().getItemCount());
    }

    @Test
    public void filterDialogSendsTheChosenFilter() {
        Recorder recorder = recorder(true);
        SettingsActivity settings = settingsScreen(recorder);
        settings.findViewById(R.id.filter_chooser).performClick();
        AlertDialog filters = (AlertDialog) dialog();
        // Item 2 of the filter list is the 120 Hz low cut.
        filters.getListView().performItemClick(null, 2, 2);
        idleUntil(() -> recorder.filter == 2);
        assertEquals("Low cut 120 Hz", text(settings, R.id.filter_textview));
    }

    @Test
    public void autoGainSwitchSendsTheGainTypeAndFlipsBackWithoutARecorder() {
        Recorder recorder = recorder(true);
        SettingsActivity settings = settingsScreen(recorder);
        Switch autoGain = settings.findViewById(R.id.sw_auto_gain_settings_activity);
        autoGain.performClick();
        idleUntil(() -> recorder.gainType == 0xFF);
        // The switch label follows its state.
        assertEquals("On", autoGain.getText().toString());

        // Once the recorder has dropped, a click that would turn auto gain off is undone, so the
        // switch stays checked.
        recorder.goOutOfReach();
        idleUntil(() -> BluetoothSingleton.getInstance().getConnectedDeviceNum() == 0);
        autoGain.performClick();
        assertTrue(autoGain.isChecked());
    }

    @Test
    public void settingsChosenAfterTheRecorderDropsSendNothing() {
        Recorder recorder = recorder(false);
        SettingsActivity settings = settingsScreen(recorder);
        // The dialog is opened while the recorder is still connected; the recorder drops while the
        // dialog is open.
        settings.findViewById(R.id.ll_sample_rate).performClick();
        RecyclerView rates = dialog().findViewById(R.id.rv_sample_rate);
        idle(10);
        recorder.goOutOfReach();
        idleUntil(() -> BluetoothSingleton.getInstance().getConnectedDeviceNum() == 0);
        // The number of commands received so far; nothing may be added after this point.
        int sent = recorder.received.size();

        rates.getChildAt(1).performClick();
        settings.findViewById(R.id.ll_rec_mode).performClick();
        settings.findViewById(R.id.ll_track_numbering).performClick();
        // Enough time for any send to arrive, yet neither the count nor the sample rate changes.
        idle(1500);
        assertEquals(sent, recorder.received.size());
        assertEquals(0, recorder.sampleRate);
    }

    @Test
    public void ledsAutoOffSwitchSendsItsState() {
        Recorder recorder = recorder(true);
        SettingsActivity settings = settingsScreen(recorder);
        settings.findViewById(R.id.sw_auto_leds_settings_activity).performClick();
        idleUntil(() -> recorder.ledsAutoOff == 0xFF);
        assertEquals("On", text(settings, R.id.sw_auto_leds_settings_activity));
    }

    @Test
    public void idleTimeoutPresetsTypedValuesAndOff() {
        Recorder recorder = recorder(true);
        SettingsActivity settings = settingsScreen(recorder);
        settings.findViewById(R.id.ll_set_idle_timeout).performClick();
        // Preset 3 is 60 minutes.
        dialog().findViewById(R.id.ll_idle_value_3).performClick();
        idleUntil(() -> recorder.idleTimeout == 60);
        assertEquals("60 min", text(settings, R.id.tv_idle_timeout_settings_activity));

        settings.findViewById(R.id.ll_set_idle_timeout).performClick();
        type(R.id.et_layout_dialog_edit_text, "300", R.id.bt_positive_button);
        // A typed 300 reaches the recorder as 255.
        idleUntil(() -> recorder.idleTimeout == 255);

        settings.findViewById(R.id.ll_set_idle_timeout).performClick();
        // Preset 0 turns the idle timeout off and shows "Off".
        dialog().findViewById(R.id.ll_idle_value_0).performClick();
        idleUntil(() -> recorder.idleTimeout == 0);
        assertEquals("Off", text(settings, R.id.tv_idle_timeout_settings_activity));

        settings.findViewById(R.id.ll_set_idle_timeout).performClick();
        // Text that is not a number is rejected with a toast.
        type(R.id.et_layout_dialog_edit_text, "soon", R.id.bt_positive_button);
        assertEquals("Not a valid number", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackNumberingAcceptsOneTo999() {
        Recorder recorder = recorder(true);
        SettingsActivity settings = settingsScreen(recorder);
        settings.findViewById(R.id.ll_track_numbering).performClick();
        type(R.id.et_track_numbering, "420", R.id.bt_ok);
        idleUntil(() -> recorder.trackNumbering == 420);
        assertEquals("420", text(settings, R.id.tv_track_numbering_settings_activity));

        settings.findViewById(R.id.ll_track_numbering).performClick();
        // 1000 is above the allowed range, so only a toast appears.
        type(R.id.et_track_numbering, "1000", R.id.bt_ok);
        assertEquals("Please enter a value between 1 and 999", ShadowToast.getTextOfLatestToast());
        idle(500);
        // Half a second later the recorder still holds the earlier 420, so nothing was sent.
        assertEquals(420, recorder.trackNumbering);
    }

    @Test
    public void changeNameSendsFifteenCharactersAndReturnsToSearch() {
        Recorder recorder = recorder(true);
        SettingsActivity settings = settingsScreen(recorder);
        settings.findViewById(R.id.ll_change_device_name_settings).performClick();
        // Twenty characters are typed, and the recorder receives only the first 15, "Studio
        // Recorder".
        type(R.id.et_change_name, "Studio Recorder Left", R.id.bt_ok);
        idleUntil(() -> recorder.name.equals("Studio Recorder"));
        assertSentToSearch(settings);
    }

    @Test
    public void turnOffSendsTheCommandOrPutsTheSwitchBack() {
        Recorder recorder = recorder(true);
        SettingsActivity settings = settingsScreen(recorder);
        Switch turnOff = settings.findViewById(R.id.sw_turn_off_settings_activity);
        turnOff.performClick();
        // Cancel puts the switch back on.
        dialog().findViewById(R.id.bt_cancel).performClick();
        assertTrue(turnOff.isChecked());
        turnOff.performClick();
        // Dismissing without a button also restores the switch, once the main looper has run.
        dialog().dismiss();
        idle(10);
        assertTrue(turnOff.isChecked());
        assertFalse(recorder.poweredOff);

        turnOff.performClick();
        // Only OK sends the power-off, after which the screen returns to search.
        dialog().findViewById(R.id.bt_ok).performClick();
        idleUntil(settings::isFinishing);
        assertTrue(recorder.poweredOff);
        assertSentToSearch(settings);
    }

    @Test
    public void handsFreeSwitchAsksThenSwitchesTheRecorder() {
        Recorder recorder = recorder(true);
        SettingsActivity settings = settingsScreen(recorder);
        Switch handsFree = settings.findViewById(R.id.sw_hands_free_profile_settings_activity);
        handsFree.performClick();
        assertEquals("Enable hands-free mode", ((android.widget.TextView) dialog().findViewById(R.id.tv_hfp_dialog_title)).getText().toString());
        // Dismissing the dialog leaves hands-free off.
        dialog().dismiss();
        idle(10);
        assertFalse(handsFree.isChecked());

        handsFree.performClick();
        // This dialog option both switches the recorder and stores the preference to skip the
        // dialog next time.
        dialog().findViewById(R.id.rl_enable_hfp_hide).performClick();
        idleUntil(() -> recorder.handsFree == 0xFF);
        assertTrue(SharedPrefsUtils.getHfpDisabledHideChecked());
        assertSentToSearch(settings);
    }

    @Test
    public void handsFreeSwitchSkipsTheDialogOnceHidden() {
        // The preference is stored in advance, so the switch should act without asking.
        SharedPrefsUtils.recordHfpDisabledHideChecked(true);
        Recorder recorder = recorder(true);
        SettingsActivity settings = settingsScreen(recorder);
        // Clears dialogs opened while reaching the screen, so a null latest dialog proves none
        // opened.
        ShadowDialog.reset();
        settings.findViewById(R.id.sw_hands_free_profile_settings_activity).performClick();
        assertEquals(null, ShadowDialog.getLatestDialog());
        idleUntil(() -> recorder.handsFree == 0xFF);
        assertSentToSearch(settings);
    }
}
