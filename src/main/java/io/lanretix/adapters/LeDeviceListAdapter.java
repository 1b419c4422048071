/*
 * Feeds a list view of discovered Bluetooth devices. Its count and items come from the shared
 * BluetoothSingleton, so the adapter holds no device list of its own and shows whatever that
 * singleton holds when the view asks. getView inflates or recycles a row and caches its child
 * views in a ViewHolder tag. It then binds every part of the row from the DeviceModel at that
 * position: device image, signal and battery icons, name, two settings lines, connection and
 * recording marks, and which settings panel is visible. The icon helpers map a number to one of
 * seven drawables and load it through Picasso, while the text helpers turn raw settings codes into
 * resource strings.
 */
package io.lanretix.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.lanretix.R;
import io.lanretix.sdk.bluetooth_ble.BluetoothSingleton;
import io.lanretix.sdk.commands.CommandConstants;
import io.lanretix.sdk.commands.CommandUtils;
import io.lanretix.sdk.model.DeviceModel;
import io.lanretix.sdk.model.SettingsDataModel;
import io.lanretix.sdk.utils.MathUtils;
import io.lanretix.utils.Utils;

public class LeDeviceListAdapter extends BaseAdapter{
	private static final String TAG = LeDeviceListAdapter.class.getSimpleName();

	private Activity searchActivity;
	private LayoutInflater mInflator;
	/**
	 * Lower bounds of battery bands 1 to 6; a level below the first bound maps to band 0, and
	 * anything at or above the last bound maps to band 6.
	 */
	private final int[] BATTERY_LEVEL_THRESHOLDS = {10, 25, 40, 55, 70, 85};

	/**
	 * The inflater and the activity are taken once here and reused for every row, the activity for
	 * resource lookups.
	 */
	public LeDeviceListAdapter(Activity activity) {
		super();
		mInflator = activity.getLayoutInflater();
		searchActivity = activity;
	}

	@Override
	public int getCount() {
		// The size is read live from the singleton on each call, so the adapter keeps no copy that
		// could fall out of step with it.
		return BluetoothSingleton.getInstance().getFoundDevicesCount();
	}

	@Override
	public Object getItem(int position) {
		return BluetoothSingleton.getInstance().getFoundDevicesItem(position);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so an id follows the list slot rather than a particular
		// device when the singleton's order changes.
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;

		// Fetched before the recycle check; every part of the row below is bound from it.
		final DeviceModel deviceModel = (DeviceModel) getItem(position);

		// A null view means no row is available for reuse, so one is inflated and each child is
		// looked up once and stored in the tag; later binds of that row skip findViewById.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = mInflator.inflate(R.layout.search_list_row, viewGroup,
					false);
			viewHolder.row = (LinearLayout) view
					.findViewById(R.id.search_list_row);
			viewHolder.ivLanretixImage = (ImageView) view
					.findViewById(R.id.lanretix_image);
			viewHolder.ivSignalStrength = (ImageView) view
					.findViewById(R.id.iv_signal_strength);
			viewHolder.ivBatteryLevel = (ImageView) view
					.findViewById(R.id.iv_battery_level);
			viewHolder.deviceName = (TextView) view
					.findViewById(R.id.device_name);
			viewHolder.deviceSettings1 = (TextView) view
					.findViewById(R.id.device_settings1);
			viewHolder.deviceSettings2 = (TextView) view
					.findViewById(R.id.device_settings2);
			viewHolder.ivConnectedCheckMark = (ImageView) view
					.findViewById(R.id.iv_connected_check_mark);
			viewHolder.ivRecordingOn = (ImageView) view
					.findViewById(R.id.iv_recording_on);
			viewHolder.llSettingsData = (LinearLayout) view
					.findViewById(R.id.ll_settings_data);
			viewHolder.rlHandsFreeProfile = (RelativeLayout) view
					.findViewById(R.id.rl_hands_free_profile);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// The device image is chosen on every bind, so a recycled row shows its new device's.
		if (deviceModel.isProVersion()) {
			viewHolder.ivLanretixImage.setBackground(searchActivity
					.getResources()
					.getDrawable(R.drawable.lanretix_pro_small));
		} else {
			viewHolder.ivLanretixImage.setBackground(searchActivity
					.getResources()
					.getDrawable(R.drawable.lanretix_small));
		}

		setSignalStrengthImage(view.getContext(), viewHolder.ivSignalStrength,
				deviceModel.getBtStrength());
		setBatteryLevelImage(view.getContext(), viewHolder.ivBatteryLevel,
				deviceModel);

		// A null or empty name falls back to the unknown-device string, so a recycled row never
		// keeps the previous device's name.
		if (deviceModel.getDeviceName() != null
				&& deviceModel.getDeviceName().length() > 0) {
			viewHolder.deviceName.setText(deviceModel.getDeviceName());
		} else {
			viewHolder.deviceName.setText(searchActivity.getResources()
					.getString(R.string.search_unknown_device));
		}

		// Both helpers return an empty string when there is no settings data, which also clears
		// text left over from a reused row.
		viewHolder.deviceSettings1.setText(constructRecModeAndSampleRateText(deviceModel
				.getSettingsDataModel()));
		viewHolder.deviceSettings2.setText(constructInputGainText(deviceModel
				.getSettingsDataModel()));

		if (deviceModel.isConnected()) {
			viewHolder.ivConnectedCheckMark
					.setImageResource(R.drawable.connected_check_mark);
		} else {
			// Clearing the drawable matters because a recycled row may still show the previous
			// device's check mark.
			viewHolder.ivConnectedCheckMark.setImageDrawable(null);
		}

		// The recording flag compares as a byte: -1 shows the record image; any other value, or no
		// status yet, clears it.
		if (deviceModel.getStatusDataModel() != null) {
			// The cast keeps only the low 8 bits of the model value, so an unsigned 255 and a
			// signed -1 both match the byte constant.
			if (((byte) deviceModel.getStatusDataModel().getRecordingOnOff()) == CommandConstants.GetStatusCommand.GET_STATUS_FROM_DEVICE_RECORD_ON_VALUE) {
				viewHolder.ivRecordingOn.setImageResource(R.drawable.record_on);
			} else {
				viewHolder.ivRecordingOn.setImageDrawable(null);
			}
		} else {
			viewHolder.ivRecordingOn.setImageDrawable(null);
		}

		// With no settings data, the settings panel shows, as for a device outside hands-free mode.
		if (deviceModel.getSettingsDataModel() != null) {
			final boolean isHandsFreeProfileMode;

			// The buzzer setting is compared with the first byte of the hands-free-on command
			// after signedByteToInt; when they are equal, the settings panel is hidden and the
			// hands-free panel is shown instead.
			isHandsFreeProfileMode = deviceModel.getSettingsDataModel()
					.getBuzzerOnOff() == CommandUtils
					.signedByteToInt(CommandConstants.HandsFreeProfileCommand.HANDS_FREE_PROFILE_ON[0]);

			if (isHandsFreeProfileMode) {
				viewHolder.llSettingsData.setVisibility(View.GONE);
				viewHolder.rlHandsFreeProfile.setVisibility(View.VISIBLE);
			} else {
				viewHolder.llSettingsData.setVisibility(View.VISIBLE);
				viewHolder.rlHandsFreeProfile.setVisibility(View.GONE);
			}
		} else {
			viewHolder.llSettingsData.setVisibility(View.VISIBLE);
			viewHolder.rlHandsFreeProfile.setVisibility(View.GONE);
		}

		return view;
	}

	private void setSignalStrengthImage(Context context,
			ImageView ivSignalStrength, int btStrength) {
		// Splits the RSSI range into six bands of equal width using integer division; any
		// remainder falls into the top band, because every value at or above RSSI_MIN plus five
		// deltas gets strength 6. Values below RSSI_MIN get strength 0, and values above RSSI_MAX
		// still get strength 6.
		int signalDelta = (Utils.RSSI_MAX - Utils.RSSI_MIN) / 6;

		if (btStrength <= Utils.RSSI_MIN) {
			loadImage(context, R.drawable.bluetooth_strength_0,
					ivSignalStrength);
		}
		if (btStrength >= Utils.RSSI_MIN
				&& btStrength < Utils.RSSI_MIN + signalDelta) {
			loadImage(context, R.drawable.bluetooth_strength_1,
					ivSignalStrength);
		}
		if (btStrength >= Utils.RSSI_MIN + signalDelta
				&& btStrength < Utils.RSSI_MIN + signalDelta * 2) {
			loadImage(context, R.drawable.bluetooth_strength_2,
					ivSignalStrength);
		}
		if (btStrength >= Utils.RSSI_MIN + signalDelta * 2
				&& btStrength < Utils.RSSI_MIN + signalDelta * 3) {
			loadImage(context, R.drawable.bluetooth_strength_3,
					ivSignalStrength);
		}
		if (btStrength >= Utils.RSSI_MIN + signalDelta * 3
				&& btStrength < Utils.RSSI_MIN + signalDelta * 4) {
			loadImage(context, R.drawable.bluetooth_strength_4,
					ivSignalStrength);
		}
		if (btStrength >= Utils.RSSI_MIN + signalDelta * 4
				&& btStrength < Utils.RSSI_MIN + signalDelta * 5) {
			loadImage(context, R.drawable.bluetooth_strength_5,
					ivSignalStrength);
		}
		if (btStrength >= Utils.RSSI_MIN + signalDelta * 5) {
			loadImage(context, R.drawable.bluetooth_strength_6,
					ivSignalStrength);
		}
	}

	private void setBatteryLevelImage(Context context,
			ImageView ivBatteryLevel, DeviceModel deviceModel) {
		// Stays 0 when the device has sent no status yet, which picks the empty battery image. For
		// example, a level of 50 is at least 40 and under 55, so battery_level_3 loads.
		int batteryLevel = 0;

		if (deviceModel.getStatusDataModel() != null) {
			batteryLevel = deviceModel.getStatusDataModel().getBatteryLevel();
		}

		if (batteryLevel <= BATTERY_LEVEL_THRESHOLDS[0]) {
			loadImage(context, R.drawable.battery_level_0, ivBatteryLevel);
		}
		if (batteryLevel >= BATTERY_LEVEL_THRESHOLDS[0]
				&& batteryLevel < BATTERY_LEVEL_THRESHOLDS[1]) {
			loadImage(context, R.drawable.battery_level_1, ivBatteryLevel);
		}
		if (batteryLevel >= BATTERY_LEVEL_THRESHOLDS[1]
				&& batteryLevel < BATTERY_LEVEL_THRESHOLDS[2]) {
			loadImage(context, R.drawable.battery_level_2, ivBatteryLevel);
		}
		if (batteryLevel >= BATTERY_LEVEL_THRESHOLDS[2]
				&& batteryLevel < BATTERY_LEVEL_THRESHOLDS[3]) {
			loadImage(context, R.drawable.battery_level_3, ivBatteryLevel);
		}
		if (batteryLevel >= BATTERY_LEVEL_THRESHOLDS[3]
				&& batteryLevel < BATTERY_LEVEL_THRESHOLDS[4]) {
			loadImage(context, R.drawable.battery_level_4, ivBatteryLevel);
		}
		if (batteryLevel >= BATTERY_LEVEL_THRESHOLDS[4]
				&& batteryLevel < BATTERY_LEVEL_THRESHOLDS[5]) {
			loadImage(context, R.drawable.battery_level_5, ivBatteryLevel);
		}
		if (batteryLevel >= BATTERY_LEVEL_THRESHOLDS[5]) {
			loadImage(context, R.drawable.battery_level_6, ivBatteryLevel);
		}
	}

	/**
	 * Load the defined image from drawables to the defined ImageView control
	 */
	private void loadImage(Context context, int drawableResource,
			ImageView imageView) {
		// fit() waits until the ImageView has been measured and scales the drawable to its bounds;
		// centerCrop then fills those bounds and crops any overflow.
		Picasso.with(context).load(drawableResource).fit().centerCrop()
				.into(imageView);
	}

	private String constructRecModeAndSampleRateText(SettingsDataModel settingsDataModel) {
		// The value in result is returned only when settingsDataModel is null.
		String result = "";

		if (settingsDataModel != null) {
			String recordingModeStr = "";
			String sampleRateStr = "";
			int recordingMode;
			int sampleRate;

			// Each known mode is matched against the first byte of its command constant after
			// signedByteToInt; a mode matching none of them leaves the mode part empty.
			recordingMode = settingsDataModel.getRecordingMode();

			if (recordingMode == CommandUtils
					.signedByteToInt(CommandConstants.RecModeCommand.REC_MODE_DATA_MONO[0]))
				recordingModeStr = searchActivity.getResources().getString(R.string.rec_mode_mono);
			else if (recordingMode == CommandUtils
					.signedByteToInt(CommandConstants.RecModeCommand.REC_MODE_DATA_STEREO[0]))
				recordingModeStr = searchActivity.getResources().getString(R.string.rec_mode_stereo);
			else if (recordingMode == CommandUtils
					.signedByteToInt(CommandConstants.RecModeCommand.REC_MODE_DATA_DUAL_MONO_6DB[0]))
				recordingModeStr = searchActivity.getResources().getString(R.string.rec_mode_dual_mono_6db);
			else if (recordingMode == CommandUtils
					.signedByteToInt(CommandConstants.RecModeCommand.REC_MODE_DATA_DUAL_MONO_9DB[0]))
				recordingModeStr = searchActivity.getResources().getString(R.string.rec_mode_dual_mono_9db);
			else if (recordingMode == CommandUtils
					.signedByteToInt(CommandConstants.RecModeCommand.REC_MODE_DATA_DUAL_MONO_12DB[0]))
				recordingModeStr = searchActivity.getResources().getString(R.string.rec_mode_dual_mono_12db);
			else if (recordingMode == CommandUtils
					.signedByteToInt(CommandConstants.RecModeCommand.REC_MODE_DATA_MS[0]))
				recordingModeStr = searchActivity.getResources().getString(R.string.rec_mode_MS);

			// Only the 48 and 96 kHz codes have labels, and any other rate leaves this part empty.
			// For example, mono at 48 kHz gives the mono label, " / " and the 48 label, while an
			// unknown mode at 96 kHz gives only the 96 label.
			sampleRate = settingsDataModel.getSampleRate();

			if (sampleRate == CommandUtils
					.signedByteToInt(CommandConstants.SampleRateCommand.SAMPLE_RATE_DATA_48KHZ[0]))
				sampleRateStr = searchActivity.getResources().getString(R.string.sample_rate_48);
			else if (sampleRate == CommandUtils
					.signedByteToInt(CommandConstants.SampleRateCommand.SAMPLE_RATE_DATA_96KHZ[0]))
				sampleRateStr = searchActivity.getResources().getString(R.string.sample_rate_96);

			// Separator only when both parts are present
			return recordingModeStr
					+ (!recordingModeStr.isEmpty() && !sampleRateStr.isEmpty() ? " / " : "")
					+ sampleRateStr;
		}

		return result;
	}

	private String constructInputGainText(SettingsDataModel settingsDataModel) {
		String result = "";

		if (settingsDataModel != null) {
			String inputGainTypeStr = "";
			String inputGainStr = "";
			boolean isGainModeAuto = false;
			double inputGain;
			int inputGainType, inputGainManualValue;

			// A type matching neither constant leaves the type part empty and isGainModeAuto
			// false, so the dB value still shows on its own.
			inputGainType = settingsDataModel.getInputGainType();
			if (inputGainType == CommandUtils.signedByteToInt(CommandConstants.AutoGainCommand.INPUT_GAIN_AUTO_VALUE_OFF)){
				inputGainTypeStr = searchActivity.getResources().getString(R.string.input_level_manual);
				isGainModeAuto = false;
			}
			else if (inputGainType == CommandUtils.signedByteToInt(CommandConstants.AutoGainCommand.INPUT_GAIN_AUTO_VALUE_ON)){
				isGainModeAuto = true;
				inputGainTypeStr = searchActivity.getResources().getString(R.string.input_level_automatic);
			}

			inputGainManualValue = settingsDataModel.getInputGainManualValue();
			// The stored manual value passes through reverseInputGainValue and then
			// convertInputGainValueToShowingValue; it is computed even in automatic mode, where
			// the next step discards it.
			inputGain = MathUtils
					.convertInputGainValueToShowingValue(MathUtils
							.reverseInputGainValue(inputGainManualValue));

			// The ternary wraps only the value-plus-unit text, so automatic mode yields no gain
			// text. String.valueOf on a double always includes a decimal point, so a gain of 6
			// shows as 6.0dB.
			inputGainStr = isGainModeAuto ? "" : String.valueOf(inputGain)
					+ "dB";

			// Separator only when both parts are present
			return inputGainTypeStr
					+ (!inputGainTypeStr.isEmpty() && !inputGainStr.isEmpty() ? " / " : "")
					+ inputGainStr;
		}

		return result;
	}

	/**
	 * Holds a row's child views, found once at inflation and reused on every later bind of that
	 * recycled row.
	 */
	static class ViewHolder {
		private LinearLayout row;
		ImageView ivLanretixImage;
		ImageView ivSignalStrength;
		ImageView ivBatteryLevel;
		TextView deviceName;
		TextView deviceSettings1;
		TextView deviceSettings2;
		ImageView ivConnectedCheckMark;
		ImageView ivRecordingOn;
		LinearLayout llSettingsData;
		RelativeLayout rlHandsFreeProfile;
	}

}
