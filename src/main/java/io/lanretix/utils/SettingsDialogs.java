/*
 * Builds the settings dialogs for a connected Bluetooth recorder: recording mode, sample rate,
 * filter, idle timeout and track numbering. Each choice is sent to the device through
 * CommandController and shown in a label on the SettingsActivity. For some settings, a refresh of
 * settings and remaining space is requested one second later. The recording-mode and sample-rate
 * dialogs read each other's label text to decide what to offer. 96 kHz is listed only while mono
 * is shown, and at 96 kHz only mono is listed as a mode. Picking a non-mono mode while 96 kHz is
 * shown switches the rate back to 48 kHz after a delay.
 */
package io.lanretix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.TextView;
import android.widget.Toast;

import io.lanretix.R;
import io.lanretix.abstracts.interfaces.TrackNumberingListener;
import io.lanretix.activities.SettingsActivity;
import io.lanretix.adapters.RecModeExpandableListAdapter;
import io.lanretix.adapters.SampleRateAdapter;
import io.lanretix.sdk.bluetooth_ble.BluetoothSingleton;
import io.lanretix.sdk.bluetooth_ble.IDeviceCommand;
import io.lanretix.sdk.commands.CommandConstants;
import io.lanretix.sdk.commands.CommandController;
import io.lanretix.sdk.model.SettingsDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every dialog except the idle-timeout and track-numbering ones reads resources, label views and
 * the device service from the SettingsActivity held here.
 */
public class SettingsDialogs {

    private static final String TAG = "SettingsDialogs";

    private SettingsActivity settingsActivity;
    /**
     * The next four fields are rebuilt each time settingsDialogRecMode runs. The group positions
     * in its click handlers index into the order of groupList.
     */
    private RecModeExpandableListAdapter listAdapter;
    private ExpandableListView expListView;
    private List<String> groupList;
    /**
     * Keyed by group label text, so the group labels must be distinct or one child list would
     * replace another.
     */
    private HashMap<String, List<String>> childMap;

    /**
     * These are the row indices in the sample-rate list and also the values sent for
     * SETTINGS_SAMPLE_RATE: "0" for 48 kHz and "1" for 96 kHz.
     */
    private final int position48kHz = 0;
    private final int position96kHz = 1;

    /**
     * Read from the connected device when the recording-mode dialog opens. Both of its click
     * listeners use it to know which group layout is on screen.
     */
    private boolean isProVersion = false;

    public SettingsDialogs(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    public void settingsDialogRecMode() {

        final Dialog dialog = new Dialog(settingsActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rec_mode_dialog_view);
        expListView = ((ExpandableListView) dialog.findViewById(R.id.lvExp));
        // A null group indicator removes the default expand arrow from group rows.
        expListView.setGroupIndicator(null);

        // preparing list data
        isProVersion = BluetoothSingleton.getInstance().getSingleConnectedDevice().isProVersion();
        String txt96kHz = settingsActivity.getResources().getString(R.string.sample_rate_96);
        // The 96 kHz state comes from the sample-rate label text, compared without case, not from
        // the device.
        final boolean is96khzSelected = settingsActivity.getSampleRateTextView().getText().toString().equalsIgnoreCase(txt96kHz);
        // Fills groupList and childMap. The layout is [mono] at 96 kHz, [mono, stereo, dual mono,
        // MS] on a pro device, and [mono, dual mono] otherwise; the handlers below rely on exactly
        // these positions.
        prepareListData(isProVersion, is96khzSelected);

        listAdapter = new RecModeExpandableListAdapter(settingsActivity, groupList, childMap);

        // setting list adapter
        expListView.setAdapter(listAdapter);

        // Listview Group click listener
        expListView.setOnGroupClickListener(new OnGroupClickListener() {
            // Maps a tapped group back to a mode code: mono "0", stereo "1", MS "5". The dual mono
            // group (position 2 on pro, 1 otherwise) has children, so it is not handled here and
            // the tap only expands it. For example, on a pro device at 48 kHz, tapping position 3
            // sends "5", shows MS and closes the dialog.
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                //mono first position
                //stereo second position
                //dual mono third position
                //new device dual mono second position


                if (is96khzSelected) {
                    // At 96 kHz only mono is listed, so position 0 is the only one to handle.
                    if (groupPosition == 0) {
                        savingSettings("SETTINGS_REC_MODE", "0");
                        settingsActivity.getRecModeTextView().setText(settingsActivity.getResources().getString(R.string.rec_mode_mono));
                        dialog.dismiss();
                    }
                } else {
                    if (isProVersion) {
                        if (groupPosition == 0) {
                            savingSettings("SETTINGS_REC_MODE", "0");
                            settingsActivity.getRecModeTextView().setText(settingsActivity.getResources().getString(R.string.rec_mode_mono));
                            dialog.dismiss();
                        } else if (groupPosition == 1) { // stereo pressed
                            savingSettings("SETTINGS_REC_MODE", "1");
                            settingsActivity.getRecModeTextView().setText(settingsActivity.getResources().getString(R.string.rec_mode_stereo));
                            // Changes the rate only if the sample-rate label currently reads as 96
                            // kHz.
                            changeTo48khzWhenNotMono();
                            dialog.dismiss();
                        } else if (groupPosition == 2) {

                        } else if (groupPosition == 3) {
                            savingSettings("SETTINGS_REC_MODE", "5");
                            settingsActivity.getRecModeTextView().setText(settingsActivity.getResources().getString(R.string.rec_mode_MS));
                            changeTo48khzWhenNotMono();
                            dialog.dismiss();
                        }

                    } else {
                        if (groupPosition == 0) {
                            savingSettings("SETTINGS_REC_MODE", "0");
                            settingsActivity.getRecModeTextView().setText(settingsActivity.getResources().getString(R.string.rec_mode_mono));
                            dialog.dismiss();

                        }
                    }
                }

                // Returning false keeps the list's default handling, which expands or collapses
                // groups that have children.
                return false;
            }
        });

        // Child taps can only come from the dual mono group. Its three children (6, 9 and 12 dB)
        // map to codes "2", "3" and "4". That group is at position 2 on a pro device and at
        // position 1 otherwise, so the group check depends on isProVersion.
        expListView.setOnChildClickListener(new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                if (isProVersion) {
                    if (groupPosition == 2) {

                        if (childPosition == 0) {
                            savingSettings("SETTINGS_REC_MODE", "2");
                            settingsActivity.getRecModeTextView().setText(settingsActivity.getResources().getString(R.string.rec_mode_dual_mono_6db_extended));
                        } else if (childPosition == 1) {
                            savingSettings("SETTINGS_REC_MODE", "3");
                            settingsActivity.getRecModeTextView().setText(settingsActivity.getResources().getString(R.string.rec_mode_dual_mono_9db_extended));
                        } else if (childPosition == 2) {
                            savingSettings("SETTINGS_REC_MODE", "4");
                            settingsActivity.getRecModeTextView().setText(settingsActivity.getResources().getString(R.string.rec_mode_dual_mono_12db_extended));
                        }
                        // Runs after any child tap in the group, so the rate check and dismissal
                        // happen whichever of the three children was chosen.
                        changeTo48khzWhenNotMono();
                        dialog.dismiss();
                    } else {
                        Log.d(TAG, "Wrong group position - something went wrong");
                    }
                } else {
                    if (groupPosition == 1) { //dual mono new device


                        if (childPosition == 0) {
                            savingSettings("SETTINGS_REC_MODE", "2");
                            settingsActivity.getRecModeTextView().setText(settingsActivity.getResources().getString(R.string.rec_mode_dual_mono_6db_extended));
                        } else if (childPosition == 1) {
                            savingSettings("SETTINGS_REC_MODE", "3");
                            settingsActivity.getRecModeTextView().setText(settingsActivity.getResources().getString(R.string.rec_mode_dual_mono_9db_extended));
                        } else if (childPosition == 2) {
                            savingSettings("SETTINGS_REC_MODE", "4");
                            settingsActivity.getRecModeTextView().setText(settingsActivity.getResources().getString(R.string.rec_mode_dual_mono_12db_extended));
                        }
                        changeTo48khzWhenNotMono();
                        dialog.dismiss();
                    } else {
                        Log.d(TAG, "Wrong group position - something went wrong");
                    }
                }
                return false;
            }
        });

        dialog.show();
    }

    /**
     * Compares the sample-rate label with the second entry of sample_rate_choose, not with the
     * sample_rate_96 string used in the other checks. On a match, it waits Utils.SLEEP_LONG on the
     * thread pool. It then sends rate "0" and sets the label to 48 kHz, so this command goes out
     * after the mode command sent just before.
     */
    private void changeTo48khzWhenNotMono() {
        String txt96kHz = settingsActivity.getResources().getStringArray(R.array.sample_rate_choose)[1];

        //check if 96kHz was selected
        if (settingsActivity.getSampleRateTextView().getText().toString().equalsIgnoreCase(txt96kHz)) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Utils.sleep(Utils.SLEEP_LONG);
                    return null;
                }

                // onPostExecute runs on the main thread, which is why the label can be changed
                // here.
                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    savingSettings("SETTINGS_SAMPLE_RATE", String.valueOf(0));
                    settingsActivity.getSampleRateTextView().setText(R.string.sample_rate_48);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Offers 48 kHz at index 0 always, and 96 kHz at index 1 only while the recording-mode label
     * matches the mono text. The tapped index is sent as the rate value.
     */
    public void settingsDialogSampleRate() {

        final String recModeMono = settingsActivity.getResources().getString(R.string.rec_mode_mono);
        String sampleRate48khz = settingsActivity.getResources().getString(R.string.sample_rate_48);
        String sampleRate96khz = settingsActivity.getResources().getString(R.string.sample_rate_96);

        List<String> items = new ArrayList<>();
        items.add(sampleRate48khz);


        // Uses the label's text as shown, so a mode chosen in the other dialog immediately limits
        // the rates offered here.
        final boolean isMonoSelected = settingsActivity.getRecModeTextView().getText().equals(recModeMono);

        if (isMonoSelected) {
            items.add(sampleRate96khz);
        }

        View dialogView = settingsActivity.getLayoutInflater().inflate(R.layout.sample_rate_dialog_view, null);
        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.rv_sample_rate);
        LinearLayoutManager layoutManager = new LinearLayoutManager(settingsActivity);
        recyclerView.setLayoutManager(layoutManager);

        SampleRateAdapter sampleRateAdapter = new SampleRateAdapter(settingsActivity);
        recyclerView.setAdapter(sampleRateAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(settingsActivity);
        builder.setView(dialogView);

        // The dialog is created before the item listener is attached so that the listener can
        // dismiss it.
        final AlertDialog dialog = builder.create();

        sampleRateAdapter.setItemList(items);
        sampleRateAdapter.setAdapterItemClick(new SampleRateAdapter.AdapterItemClick() {
            @Override
            public void onItemClick(int position) {
                // Without mono, only the 48 kHz row exists, so index 0 is the only valid tap.
                if (!isMonoSelected) {
                    if (position == position48kHz) {
                        savingSettings("SETTINGS_SAMPLE_RATE", String.valueOf(position48kHz));
                        settingsActivity.getSampleRateTextView().setText(settingsActivity.getResources().getString(R.string.sample_rate_48));
                    }
                } else {
                    if (position == position48kHz) {
                        savingSettings("SETTINGS_SAMPLE_RATE", String.valueOf(position48kHz));
                        settingsActivity.getSampleRateTextView().setText(settingsActivity.getResources().getString(R.string.sample_rate_48));
                    } else if (position == position96kHz) {
                        savingSettings("SETTINGS_SAMPLE_RATE", String.valueOf(position96kHz));
                        settingsActivity.getSampleRateTextView().setText(settingsActivity.getResources().getString(R.string.sample_rate_96));
                    }
                }
                // Closes after every tap, including one that matched no row.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * items is an array resource shown as the rows. The label text is taken from filter_choose at
     * the tapped index, so both arrays must share order and length. The index itself is sent as
     * the value; for example, tapping the third row sends "2" and shows filter_choose[2].
     */
    public void settingsDialogFilter(int items) {

        final String[] stringArray = settingsActivity.getResources().getStringArray(R.array.filter_choose);

        AlertDialog.Builder builder = new AlertDialog.Builder(settingsActivity);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String filter = stringArray[item];

                settingsActivity.getFilterTextView().setText(filter);

                savingSettings("SETTINGS_FILTER", String.valueOf(item));

                dialog.dismiss();
            }
        }).show();
    }


    /**
     * Takes the setting key and its value as a string. It sends them only when the device reports
     * being connected, and otherwise shows a toast. The delayed refresh below is scheduled for the
     * listed keys whether or not anything was sent.
     */
    private void savingSettings(String dialog, String savingSettings) {
        // send settings to device

        if (BluetoothSingleton.getInstance().getSingleConnectedDevice().isConnected()) {
            CommandController.sendSettingsFromDeviceCommand(BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress(), settingsActivity.getService(), dialog, savingSettings);
        } else {
            Utils.toast(settingsActivity.getApplicationContext(), settingsActivity.getResources().getString(R.string.please_connect_first));
        }


        if (dialog.equals("SETTINGS_REC_MODE") || dialog.equals("SETTINGS_INPUT_GAIN_TYPE") || dialog.equals("SETTINGS_SAMPLE_RATE")
                || dialog.equals("SETTINGS_FILTER")) {

            // A Handler built with no arguments posts to the calling thread's looper. The callers
            // here are UI listeners and onPostExecute, so the refresh runs on the main thread 1000
            // ms later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSettingsAndRemainingTime();
                }
            }, 1000);

        }
    }

    /**
     * Does nothing unless both a device address and the activity's mService are set. Otherwise it
     * asks the device for its current settings and then its remaining space, which lets the screen
     * reflect what the device actually applied.
     */
    public void updateSettingsAndRemainingTime() {
        if (BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress() != null && settingsActivity.mService != null) {
            // send device settings command
            CommandController.sendSettingsFromDeviceCommand(BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress(), settingsActivity.mService);
            // send remaining space command
            CommandController.sendRemainingSpaceCommand(BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress(), settingsActivity.mService);
        }
    }

    /**
     * Creates fresh lists on each call. The mono, stereo and MS child lists stay empty, so those
     * groups are leaves that react to a group tap. Dual mono is the only group with children, and
     * its three entries are in the same order the child listener decodes them.
     */
    private void prepareListData(boolean isProVersion, boolean is96khzSelected) {
        groupList = new ArrayList<>();
        childMap = new HashMap<>();

        // Adding child data - groups
        List<String> monoList = new ArrayList<>();
        List<String> stereoList = new ArrayList<>();
        List<String> dualMonoList = new ArrayList<>();
        dualMonoList.add(settingsActivity.getResources().getString(R.string.rec_mode_dual_mono_6db_extended));
        dualMonoList.add(settingsActivity.getResources().getString(R.string.rec_mode_dual_mono_9db_extended));
        dualMonoList.add(settingsActivity.getResources().getString(R.string.rec_mode_dual_mono_12db_extended));
        List<String> msList = new ArrayList<>();

        if (is96khzSelected) {
            groupList.add(settingsActivity.getResources().getString(R.string.rec_mode_mono));
            childMap.put(groupList.get(0), monoList); // Header, Child data
        } else {
            if (isProVersion) {
                groupList.add(settingsActivity.getResources().getString(R.string.rec_mode_mono));
                groupList.add(settingsActivity.getResources().getString(R.string.rec_mode_stereo));
                groupList.add(settingsActivity.getResources().getString(R.string.rec_mode_dual_mono));
                groupList.add(settingsActivity.getResources().getString(R.string.rec_mode_MS));

                childMap.put(groupList.get(0), monoList); // Header, Child data
                childMap.put(groupList.get(1), stereoList);
                childMap.put(groupList.get(2), dualMonoList);
                childMap.put(groupList.get(3), msList);
            } else {
                groupList.add(settingsActivity.getResources().getString(R.string.rec_mode_mono));
                groupList.add(settingsActivity.getResources().getString(R.string.rec_mode_dual_mono));

                childMap.put(groupList.get(0), monoList);
                childMap.put(groupList.get(1), dualMonoList);
            }
        }
    }

    /*-----------------------------------Idle timeout dialog-------------------------------*/

    public void showIdleTimeoutDialog(final Activity activity, final TextView tvIdleTimeout, final
    IDeviceCommand mService) {
        // The six preset rows share one listener that turns the row's view id into minutes. The OK
        // button parses the typed text instead. Both paths go through handleSelectingIdleValue,
        // and the dialog closes afterwards.
        LayoutInflater inflater = activity.getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.idle_timeout_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(alertLayout);

        final AlertDialog alertDialog = builder.create();

        View.OnClickListener onAlertItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int insertedValue = getInsertedValue(v.getId());
                handleSelectingIdleValue(activity, insertedValue, tvIdleTimeout, mService);
                alertDialog.dismiss();
            }
        };
        alertLayout.findViewById(R.id.ll_idle_value_0).setOnClickListener(onAlertItemClickListener);
        alertLayout.findViewById(R.id.ll_idle_value_1).setOnClickListener(onAlertItemClickListener);
        alertLayout.findViewById(R.id.ll_idle_value_2).setOnClickListener(onAlertItemClickListener);
        alertLayout.findViewById(R.id.ll_idle_value_3).setOnClickListener(onAlertItemClickListener);
        alertLayout.findViewById(R.id.ll_idle_value_4).setOnClickListener(onAlertItemClickListener);
        alertLayout.findViewById(R.id.ll_idle_value_5).setOnClickListener(onAlertItemClickListener);

        final EditText editTextAlertDialog = (EditText) alertLayout.findViewById(R.id
                .et_layout_dialog_edit_text);
        // The text colour is set to white here, in code.
        editTextAlertDialog.setTextColor(activity.getResources().getColor(R.color.white));

        alertLayout.findViewById(R.id.bt_positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Empty or non-numeric text throws NumberFormatException, so a toast is shown
                    // and nothing is sent. The dialog still closes below.
                    int insertedValue = Integer.parseInt(editTextAlertDialog.getText().toString());
                    handleSelectingIdleValue(activity, insertedValue, tvIdleTimeout, mService);

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.not_valid_number, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();

                }

                alertDialog.dismiss();
            }
        });

        alertLayout.findViewById(R.id.bt_negative_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        final Window window = alertDialog.getWindow();
        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alertDialog.show();
    }

    /**
     * Clamps the value into 0..255 before sending; for example, 300 becomes 255 and -5 becomes 0.
     * The label then shows the off text when the value equals the first element of
     * SET_IDLE_TIMEOUT_OFF, and the formatted minutes otherwise.
     */
    private void handleSelectingIdleValue(Activity activity, int insertedValue, TextView
            tvIdleTimeout, IDeviceCommand mService) {
        if (insertedValue < 0) {
            insertedValue = 0;
        }
        if (insertedValue > 255) {
            insertedValue = 255;
        }
        CommandController.sendSetIdleTimeoutCommand(BluetoothSingleton.getInstance()
                .getSingleConnectedDeviceAddress(), insertedValue, mService);
        if (insertedValue == CommandConstants.SetIdleTimeoutCommand.SET_IDLE_TIMEOUT_OFF[0]) {//off
            tvIdleTimeout.setText(activity.getString(R.string.off_settings_activity));
        } else {
            tvIdleTimeout.setText(String.format(activity.getString(R.string
                    .settings_idle_timeout_minutes), insertedValue));
        }
    }

    /**
     * Maps a preset row's id to minutes: rows 0 to 5 give 0, 15, 30, 60, 90 and 120. An unknown id
     * falls through to the initial 0.
     */
    private int getInsertedValue(int id) {
        int insertedValue = 0;
        switch (id) {
            case R.id.ll_idle_value_0:
                insertedValue = 0;
                break;
            case R.id.ll_idle_value_1:
                insertedValue = 15;
                break;
            case R.id.ll_idle_value_2:
                insertedValue = 30;
                break;
            case R.id.ll_idle_value_3:
                insertedValue = 60;
                break;
            case R.id.ll_idle_value_4:
                insertedValue = 90;
                break;
            case R.id.ll_idle_value_5:
                insertedValue = 120;
                break;
            default:
                break;
        }
        return insertedValue;
    }

    /**
     * Prefills the field with the model's current track number, formatted by Utils, when a model
     * is given. On OK, only whole numbers from 1 to 999 are accepted. An accepted value is sent to
     * the connected device and passed to the listener; anything else shows a range toast and sends
     * nothing. The dialog closes in both cases.
     */
    public void showTrackNumberingDialog(final Activity activity, final SettingsDataModel
            settingsDataModel, final IDeviceCommand mService, final TrackNumberingListener
                                                 trackNumberingListener) {
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_track_numbering, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setView(dialogView);

        final android.support.v7.app.AlertDialog dialog = builder.create();

        final AppCompatEditText etTrackNumbering = (AppCompatEditText) dialogView
                .findViewById(R.id.et_track_numbering);

        if (settingsDataModel != null) {
            etTrackNumbering.setText(Utils.getFormattedTrackNumberingText(settingsDataModel
                    .getTrackNumbering()));
        }

        Button btTrackNumberingOk = (Button) dialogView.findViewById(R.id.bt_ok);
        btTrackNumberingOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The -1 start value makes unparsable text fail the range check below. For
                // example, "abc" leaves -1 and shows the toast, while "7" is sent as 7.
                int trackNumberingValue = -1;
                try {
                    trackNumberingValue = Integer.parseInt(etTrackNumbering.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // Both bounds are inclusive: 999 is accepted and 1000 is rejected.
                if (trackNumberingValue < 1 || trackNumberingValue > 999) {
                    Toast.makeText(activity, String.format(activity.getString(R.string
                            .dialog_track_numbering_please_enter_value_between), 1, 999), Toast.LENGTH_SHORT).show();
                } else {
                    CommandController.sendTrackNumberingCommand(BluetoothSingleton.getInstance()
                            .getSingleConnectedDeviceAddress(), false, trackNumberingValue, mService);
                    // The listener is told only after the command has been handed to
                    // CommandController, and only for accepted values.
                    trackNumberingListener.onTrackNumberingChanged(trackNumberingValue);
                }

                // Closes the dialog whether the value was accepted or rejected.
                dialog.cancel();
            }
        });

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
}
