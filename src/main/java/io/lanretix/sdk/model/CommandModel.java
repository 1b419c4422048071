/*
 * Holds one command as separate fields (stx, cmd, len, data bytes, checksum and a validity flag)
 * and can be passed through an Android Parcel. writeToParcel and the Parcel constructor must write
 * and read the fields in the same order, or every field after the first mismatch is read wrongly.
 */
package io.lanretix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CommandModel implements Parcelable {

    private int stx;
    private int cmd;
    private int len;
    private byte[] data;
    private int checksum;
    private boolean isValidCommand;

    public CommandModel() {
    }

    /**
     * Stores the given array reference as is, so the caller's later changes to that array show
     * through getData.
     */
    public CommandModel(int stx, int cmd, int len, byte[] data, int checksum, boolean isValidCommand) {
        this.stx = stx;
        this.cmd = cmd;
        this.len = len;
        this.data = data;
        this.checksum = checksum;
        this.isValidCommand = isValidCommand;
    }

    public int getStx() {
        return stx;
    }

    public void setStx(int stx) {
        this.stx = stx;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getChecksum() {
        return checksum;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public boolean isValidCommand() {
        return isValidCommand;
    }

    public void setIsValidCommand(boolean isValidCommand) {
        this.isValidCommand = isValidCommand;
    }

    /**
     * Reads in the order writeToParcel wrote. createByteArray returns null when a null data array
     * was written, and any non-zero flag byte reads back as true.
     */
    protected CommandModel(Parcel in) {
        stx = in.readInt();
        cmd = in.readInt();
        len = in.readInt();
        data = in.createByteArray();
        checksum = in.readInt();
        isValidCommand = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(stx);
        dest.writeInt(cmd);
        dest.writeInt(len);
        dest.writeByteArray(data);
        dest.writeInt(checksum);
        // The flag travels as a single byte, 1 or 0.
        dest.writeByte((byte) (isValidCommand ? 1 : 0));
    }

    /**
     * Android reads this field when rebuilding the object from a Parcel.
     */
    public static final Creator<CommandModel> CREATOR = new Creator<CommandModel>() {
        @Override
        public CommandModel createFromParcel(Parcel in) {
            return new CommandModel(in);
        }

        @Override
        public CommandModel[] newArray(int size) {
            return new CommandModel[size];
        }
    };
}
