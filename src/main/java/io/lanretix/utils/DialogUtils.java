/*
 * Builds and shows the app's modal dialogs for a connected Bluetooth device: recovering a stuck
 * connection, asking for location settings, renaming, powering off, switching hands-free
 * monitoring, picking an input gain and showing streaming tips. Each public method inflates a
 * layout, wires its buttons, makes the window background transparent and shows the dialog. Button
 * handlers send commands through CommandController or the IDeviceCommand service, using the
 * address that BluetoothSingleton reports for the single connected device. The rename and turn-off
 * flows then disconnect, drop the device from BluetoothSingleton and hand navigation to
 * Utils.startSearchActivityIfNotConnected. Two static flags record whether a dismissal should undo
 * a switch change the user already made, and the input gain dialog keeps the seek bar, the
 * singleton's stored value and the device in step.
 */
package io.lanretix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import io.lanretix.R;
import io.lanretix.activities.SearchActivity;
import io.lanretix.sdk.bluetooth_ble.BluetoothSingleton;
import io.lanretix.sdk.bluetooth_ble.IDeviceCommand;
import io.lanretix.sdk.bluetooth_classic.HfpMonitoringSwitchHelper;
import io.lanretix.sdk.commands.CommandController;
import io.lanretix.sdk.utils.MathUtils;

import java.io.UnsupportedEncodingException;

public class DialogUtils {

    private static final String TAG = "DialogUtils";

    /**
     * True while the turn-off dialog is open and neither of its buttons has been tapped; the
     * dismiss listener then turns the power switch back on. Being static, it is shared by every
     * turn-off dialog.
     */
    private static boolean toHandleTurnOffDismiss = false;
    /**
     * Same role for the hands-free dialog: set when that dialog is built, cleared by OK or the
     * hide row, and if still set on dismissal the switch is flipped back.
     */
    private static boolean toHandleHfpDismiss = false;

    /**
     * OK turns the Bluetooth adapter off, waits Utils.SLEEP_LONG on a pool thread, then opens
     * SearchActivity for a result with request code 10002, finishes the calling activity and
     * closes the dialog; Cancel only closes it.
     */
    public static void generateUnstuckConnectionDialog(final Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_connection_unstuck, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        Button btOk = (Button) dialogView.findViewById(R.id.bt_ok);
        Button btCancel = (Button) dialogView.findViewById(R.id.bt_cancel);

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // disable() only starts the adapter shutdown and returns; the pause below runs off
                // the main thread, and the screen change follows in onPostExecute back on the main
                // thread.
                BluetoothSingleton.getInstance().getBluetoothAdapter().disable();

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        Utils.sleep(Utils.SLEEP_LONG);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        Intent intent = new Intent(activity, SearchActivity.class);
                        activity.startActivityForResult(intent, 10002);
                        activity.finish();
                        dialog.cancel();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });


        // Replaces the default dialog frame with a transparent one so only the inflated layout is
        // drawn; the other custom dialogs do the same before show().
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * The parameter is any Context, despite its name. setCancelable(false) means back and outside
     * taps do not close the dialog, so only the two buttons end it: the positive one closes it and
     * opens the system location source settings, the negative one only closes it.
     */
    public static void showGPSDisabledAlertToUser(final Context activity) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage(R.string.main_location_description)
                .setCancelable(false)
                .setPositiveButton(R.string.main_location_positive_answer,
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){

                                dialog.cancel();
                                // call GPS settings
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                activity.startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton(R.string.main_location_negative_answer,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * OK reads the text field, sends it as a rename command, then disconnects and forgets the
     * device and hands navigation to Utils; Cancel only closes. Every step of OK runs on the
     * thread handling the click.
     */
    public static void changeDeviceNameDialog(final Activity activity, final IDeviceCommand service) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_change_name, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        final AppCompatEditText etChangeName = (AppCompatEditText) dialogView.findViewById(R.id.et_change_name);
        Button btChangeNameOK = (Button) dialogView.findViewById(R.id.bt_ok);
        Button btChangeNameCancel = (Button) dialogView.findViewById(R.id.bt_cancel);

        btChangeNameOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = etChangeName.getText().toString();
                // the device name is limited to 15 characters
                if (newName.length() > 15) {
                    // Keeps the first 15 Java chars, e.g. a 20-char entry keeps chars 0 to 14. The
                    // UTF-8 array built below can be longer than 15 bytes, since an accented
                    // letter encodes to two bytes.
                    newName = newName.substring(0, 15);
                }
                try {
                    // UTF-8 is always supported by Java, so the catch is not expected to fire; if
                    // it did, no rename would be sent but the device would still be disconnected
                    // below.
                    byte[] bytes = newName.getBytes("UTF-8");
                    CommandController.sendChangeDeviceNameCommand(BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress(), bytes, service);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Pause between the rename command and the disconnect; unlike the pauses in the
                // other dialogs, this one runs on the click thread rather than a pool thread.
                Utils.sleep(Utils.SLEEP_LONG);

                try {
                    // A RemoteException from the service is only printed; the local cleanup below
                    // still runs.
                    service.disconnectDevice(BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // Removes the device from BluetoothSingleton only if it is still listed there, so
                // a missing entry is simply skipped.
                if (BluetoothSingleton.getInstance().getConnectedDevice(BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress()) != null)
                    BluetoothSingleton.getInstance().removeConnectedDevice(BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress());

                // The navigation decision is made after the device list has been updated, and the
                // dialog is closed last.
                Utils.startSearchActivityIfNotConnected(activity);
                dialog.cancel();
            }
        });

        btChangeNameCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * OK keeps the switch off, sends the turn-off command, shows llClickBlocker and a toast, waits
     * 2000 ms on a pool thread, then disconnects, forgets the device and hands navigation to
     * Utils. Cancel, back or an outside tap turn the switch back on, either through
     * setChecked(true) or through the dismiss listener.
     */
    public static void turnOffDeviceDialog(final Activity activity, final IDeviceCommand service,
                                           final Switch turnOffDeviceSwitch, final LinearLayout llClickBlocker) {
        // Armed before the dialog exists, so a dismissal by any route other than the two buttons
        // reverts the switch.
        toHandleTurnOffDismiss = true;
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_turn_off, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        Button btOk = (Button) dialogView.findViewById(R.id.bt_ok);
        Button btCancel = (Button) dialogView.findViewById(R.id.bt_cancel);

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch goes off at once, but the disconnect waits until the background pause
                // has finished. The flag is disarmed now, so back during the pause leaves the switch
                // off, and the button takes one tap.
                toHandleTurnOffDismiss = false;
                v.setEnabled(false);
                turnOffDeviceSwitch.setChecked(false);
                CommandController.sendTurnOffDeviceCommand(BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress(), service);

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        // llClickBlocker becomes visible before the pause and is hidden again in
                        // onPostExecute, so it stays up for the whole 2000 ms and the disconnect.
                        llClickBlocker.setVisibility(View.VISIBLE);
                        Toast.makeText(activity, activity.getResources().getString(R.string.device_turning_off_settings_activity),
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        Utils.sleep(2000);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        try {
                            service.disconnectDevice(BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        if (BluetoothSingleton.getInstance().getConnectedDevice(BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress()) != null)
                            BluetoothSingleton.getInstance().removeConnectedDevice(BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress());

                        Utils.startSearchActivityIfNotConnected(activity);
                        llClickBlocker.setVisibility(View.GONE);
                        // Already false since the OK tap; clearing it again keeps the coming
                        // dismissal from turning the switch back on.
                        toHandleTurnOffDismiss = false;
                        dialog.cancel();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel restores the switch directly and disarms the flag, so the dismiss
                // listener does not set it a second time.
                turnOffDeviceSwitch.setChecked(true);
                toHandleTurnOffDismiss = false;
                dialog.cancel();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d(TAG, "onDismiss: ");
                // Only true when neither button was tapped, e.g. after the back key; then the
                // switch goes back to on. After OK or Cancel the flag is false and this does
                // nothing.
                if (toHandleTurnOffDismiss) {
                    turnOffDeviceSwitch.setChecked(true);
                }
            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Expects the switch to already show the new state: wasHFPTurnedOnBefore is the opposite of
     * isChecked(), and the target passed to the helper, !wasHFPTurnedOnBefore, equals the switch's
     * current state. Example: switch now off gives wasHFPTurnedOnBefore true and target false, and
     * the dialog appears unless the enabled-hide preference is set.
     */
    public static void showHfpInstructionDialog(final Activity activity, final IDeviceCommand mService, final Switch handsFreeProfileSwitch) {
        boolean wasHFPTurnedOnBefore = !handsFreeProfileSwitch.isChecked();
        boolean toShowDialog = false;

        // Each direction has its own hide preference; when the one for this direction is set, the
        // mode is switched at once with no dialog.
        if (wasHFPTurnedOnBefore && !SharedPrefsUtils.getHfpEnabledHideChecked())
            toShowDialog = true;
        else if (!wasHFPTurnedOnBefore && !SharedPrefsUtils.getHfpDisabledHideChecked())
            toShowDialog = true;

        // After a successful switch, navigation is handed to
        // Utils.startSearchActivityIfNotConnected; on failure this listener does nothing.
        final HfpMonitoringSwitchHelper.ResultListener resultListener =
                new HfpMonitoringSwitchHelper.ResultListener() {
                    @Override
                    public void onFinishSwitch(boolean isSuccess) {
                        if (isSuccess) {
                            Utils.startSearchActivityIfNotConnected(activity);
                        }
                    }
                };

        if (!toShowDialog) {
            HfpMonitoringSwitchHelper.switchHfpMonitoringMode(activity, mService, !wasHFPTurnedOnBefore, resultListener);
        } else {
            // Set before building and cleared only by OK or the hide row, so back or an outside
            // tap puts the switch back where it was.
            toHandleHfpDismiss = true;
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_enable_hfp, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(dialogView);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Log.d(TAG, "onDismiss: ");
                    if (toHandleHfpDismiss) {
                        // Flips rather than setting a fixed value, so it reverses the user's
                        // change in either direction.
                        handsFreeProfileSwitch.setChecked(!handsFreeProfileSwitch.isChecked());
                    }
                }
            });

            final AlertDialog alertDialog = builder.create();
            TextView tvHfpDialogTitle = (TextView) dialogView.findViewById(R.id.tv_hfp_dialog_title);
            TextView tvHfpDialogDescription = (TextView) dialogView.findViewById(R.id.tv_hfp_dialog_description);

            String dialogTitleText;
            String dialogDescriptionText;
            // The text follows the previous state: when HFP was on before, the enable-monitoring
            // strings are used, otherwise the enable-HFP ones.
            if (wasHFPTurnedOnBefore) {
                dialogTitleText = activity.getString(R.string.dialog_enable_hfp_title_enable_monitoring);
                dialogDescriptionText = activity.getString(R.string.dialog_enable_hfp_description_enable_monitoring);
            } else {
                dialogTitleText = activity.getString(R.string.dialog_enable_hfp_title_enable_hfp);
                dialogDescriptionText = activity.getString(R.string.dialog_enable_hfp_description_enable_hfp);
            }

            tvHfpDialogTitle.setText(dialogTitleText);
            tvHfpDialogDescription.setText(dialogDescriptionText);

            Button btOk = (Button) dialogView.findViewById(R.id.bt_enable_hfp_ok);
            btOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches first, then disarms the flag and dismisses, so the dismiss listener
                    // leaves the switch as it is.
                    HfpMonitoringSwitchHelper.switchHfpMonitoringMode(activity, mService, !wasHFPTurnedOnBefore, resultListener);

                    toHandleHfpDismiss = false;
                    alertDialog.dismiss();
                }
            });

            RelativeLayout rlHide = (RelativeLayout) dialogView.findViewById(R.id.rl_enable_hfp_hide);
            rlHide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the hide choice only for the current direction; the dialog for the
                    // other direction still shows.
                    if (wasHFPTurnedOnBefore)
                        SharedPrefsUtils.recordHfpEnabledHideChecked(true);
                    else
                        SharedPrefsUtils.recordHfpDisabledHideChecked(true);

                    // Same target as the OK button.
                    HfpMonitoringSwitchHelper.switchHfpMonitoringMode(activity, mService, !wasHFPTurnedOnBefore, resultListener);

                    toHandleHfpDismiss = false;
                    alertDialog.dismiss();
                }
            });


            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.show();
        }
    }

    /**
     * show alert input gain dialog.
     */
    public static void showAlertInputGainAlertDialog(final Activity activity, final SeekBar seekBar, final IDeviceCommand service) {

        // Uses the framework AlertDialog rather than the support one. Each preset cell and the
        // typed value go through the same steps: convert the shown value with MathUtils, store it
        // in BluetoothSingleton, move the seek bar to the stored value, then send the seek bar's
        // progress to the device.
        LayoutInflater layoutInflater = activity.getLayoutInflater();

        View alertLayout = layoutInflater
                .inflate(R.layout.input_gain_value_dialog, null);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setView(alertLayout);
        final android.app.AlertDialog alertDialog = builder.create();

        View.OnClickListener onAlertItemClickListner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped view's id selects a preset from -20 to 20 in steps of 5; e.g.
                // value_minus_15 gives -15.0.
                double insertedValue = getInsertedValue(v.getId());
                BluetoothSingleton.getInstance().setSeekBarValue(MathUtils.convertShowingValueToInputGainValue(insertedValue));
                // The bar reads back from the singleton, so it shows the converted value rather
                // than the figure the user picked.
                seekBar.setProgress(BluetoothSingleton.getInstance().getSeekBarValue());

                sendInputGainValueToDevice(activity, seekBar, service);

                alertDialog.dismiss();
            }
        };

        alertLayout.findViewById(R.id.value_minus_20).setOnClickListener(onAlertItemClickListner);
        alertLayout.findViewById(R.id.value_minus_15).setOnClickListener(onAlertItemClickListner);
        alertLayout.findViewById(R.id.value_minus_10).setOnClickListener(onAlertItemClickListner);
        alertLayout.findViewById(R.id.value_minus_5).setOnClickListener(onAlertItemClickListner);
        alertLayout.findViewById(R.id.value_20).setOnClickListener(onAlertItemClickListner);
        alertLayout.findViewById(R.id.value_15).setOnClickListener(onAlertItemClickListner);
        alertLayout.findViewById(R.id.value_10).setOnClickListener(onAlertItemClickListner);
        alertLayout.findViewById(R.id.value_5).setOnClickListener(onAlertItemClickListner);
        alertLayout.findViewById(R.id.value_0).setOnClickListener(onAlertItemClickListner);

        final EditText editTextAlertdialog = (EditText) alertLayout.findViewById(R.id.layout_dialog_edit_text);
        editTextAlertdialog.setTextColor(activity.getResources().getColor(R.color.white));

        alertLayout.findViewById(R.id.bt_positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Empty or non-numeric text throws NumberFormatException and shows the
                    // invalid-number toast, with nothing stored or sent; any other exception is
                    // only printed. The dialog is dismissed in every case.
                    double insertedValue = Double.parseDouble(editTextAlertdialog.getText().toString());
                    BluetoothSingleton.getInstance().setSeekBarValue(MathUtils.convertShowingValueToInputGainValue(insertedValue));
                    seekBar.setProgress(BluetoothSingleton.getInstance().getSeekBarValue());

                    sendInputGainValueToDevice(activity, seekBar, service);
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

        // show alert dialog
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Maps a preset view id to its value; an id not listed falls through to the initial 0.0, the
     * same as value_0.
     */
    private static double getInsertedValue(int id) {
        double insertedValue = 0.0;
        switch (id) {
            case R.id.value_0:
                insertedValue = 0.0;
                break;

            case R.id.value_10:
                insertedValue = 10.0;
                break;

            case R.id.value_15:
                insertedValue = 15.0;
                break;

            case R.id.value_20:
                insertedValue = 20.0;
                break;

            case R.id.value_5:
                insertedValue = 5.0;
                break;

            case R.id.value_minus_10:
                insertedValue = -10.0;
                break;

            case R.id.value_minus_15:
                insertedValue = -15.0;
                break;

            case R.id.value_minus_20:
                insertedValue = -20.0;
                break;

            case R.id.value_minus_5:
                insertedValue = -5.0;
                break;
        }

        return insertedValue;
    }

    private static void sendInputGainValueToDevice(final Activity activity, SeekBar seekBar, IDeviceCommand mService) {
        // MathUtils turns the progress back into the device's value, then the cast keeps only the
        // low 8 bits, e.g. an int of 200 would become -56; exactly one byte is sent.
        byte progressValue = (byte) MathUtils.reverseInputGainValue(seekBar.getProgress());
        byte[] bytes = {progressValue};
        // Stores the progress again after setProgress; SeekBar clamps progress to its range, so
        // the singleton ends with the value the bar actually holds.
        BluetoothSingleton.getInstance().setSeekBarValue(seekBar.getProgress());

        // Sends only when there is a service, a single connected device, and that device reports
        // itself connected; every other case shows the same please-connect toast, with the stored
        // value and bar already updated.
        if ((mService != null) && (BluetoothSingleton.getInstance().getSingleConnectedDevice() != null)) {
            if (BluetoothSingleton.getInstance().getSingleConnectedDevice().isConnected()) {
                CommandController.sendInputGainManualValueCommand(BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress(), bytes, mService);
            } else
                Utils.toast(activity.getApplicationContext(), activity.getResources().getString(R.string.please_connect_first));
        } else
            Utils.toast(activity.getApplicationContext(), activity.getResources().getString(R.string.please_connect_first));
    }

    /**
     * Tip dialog with two ways out: the hide row records the start-streaming hide preference and
     * closes, while OK only closes. Both use cancel(), which also dismisses.
     */
    public static void showStartStreamingDialog(final Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_start_streaming, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();

        RelativeLayout rlStartStreamingHide = (RelativeLayout) dialogView.findViewById(R.id.rl_start_streaming_hide);
        rlStartStreamingHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefsUtils.recordStartStreamingHideChecked(true);
                dialog.cancel();
            }
        });

        Button btStartStreamingTipsOk = (Button) dialogView.findViewById(R.id.bt_start_streaming_tips_ok);
        btStartStreamingTipsOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

}
