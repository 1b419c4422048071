/*
 * Turns a command byte and payload into a COBS-encoded frame and parses such frames back into a
 * CommandModel. buildCommand lays out a little-endian length, the command byte, the data and a
 * complement checksum. encodeCOBS then adds a zero delimiter and an overhead byte and replaces
 * each zero with the distance to the next. inputCommandParser reads the length through getLenValue
 * before decodeCOBS restores the zeros in place, then checks the checksum.
 */
package io.lanretix.sdk.commands;

import io.lanretix.sdk.model.CommandModel;

import static io.lanretix.sdk.commands.CommandConstants.*;

public class CommandBuilder {

    public static byte[] buildCommand(byte cmd, byte[] data) {

        int dataLength = data.length;

        // Counts the command byte and the data, but not the length field itself or the checksum.
        short lenLength = (short) (dataLength + CMD_LENGTH);

        byte[] command = new byte[dataLength + LEN_LENGTH + CMD_LENGTH + CHECKSUM_LENGTH];

        command[1] = (byte) ((lenLength >> 8) & 0xFF);
        command[0] = (byte) (lenLength & 0xFF);

        command[2] = cmd;

        if (dataLength > 0) {

            for (int i = 0; i < dataLength; i++) {

                int commandIndex = i + LEN_LENGTH + CMD_LENGTH;

                command[commandIndex] = data[i];
            }
        }
        int cmdLength = command.length - 1;
        int checksumInt = 0;

        // The checksum is the complement of the low byte of the signed sum of every byte before
        // it: {02,00,2A,01} sums to 45, giving 0xD2.
        for (int i = 0; i < cmdLength; i++) {

            checksumInt += command[i];
        }

        byte checksumByte = (byte) (~checksumInt & 0xFF);

        command[command.length - 1] = checksumByte;

        return encodeCOBS(command);
    }

    /**
     * Scans backwards so each zero is replaced by the distance to the following zero or to the
     * array end, each distance cast to one byte; {02,00,2A,01,D2} becomes {00,02,02,04,2A,01,D2}.
     */
    public static byte[] encodeCOBS(byte[] command) {
        int overheadBytesLength = LEN_LENGTH;
        byte[] encodedBytes = new byte[command.length + overheadBytesLength];
        int cobsByteIndex = encodedBytes.length;   // Pointer to last items

        for (int i = encodedBytes.length - 1; i >= LEN_LENGTH; i--) {
            int commandIndex = i - overheadBytesLength;

            if(command[(commandIndex)] == 0) { // Store delta to last COBS byte
                int difference = cobsByteIndex - i;
                cobsByteIndex = i;
                encodedBytes[i] = (byte) (difference);
            } else {
                encodedBytes[i] = command[commandIndex];
            }
        }

        encodedBytes[1] = (byte) (cobsByteIndex - 1);

        encodedBytes[0] = COBS_DELIMITER_VALUE;

        return encodedBytes;
    }

    /**
     * A non-null argument that is not a byte[] throws ClassCastException. Short input, a checksum
     * mismatch or a length that overruns the decoded bytes gives an invalid all-zero CommandModel.
     */
    public static CommandModel inputCommandParser(Object obj) {
        CommandModel commandModel = new CommandModel();

        byte[] inputBytes = (byte[]) obj;

        if (inputBytes == null || inputBytes.length < LEN_LENGTH + LEN_LENGTH + CMD_LENGTH + CHECKSUM_LENGTH) {
            return new CommandModel(0, 0, 0, null, 0, false);
        }

        // Must run before decodeCOBS, which overwrites the overhead slots of inputBytes with zero.
        int lenValue = getLenValue(inputBytes);

        byte[] commandBytes = decodeCOBS(inputBytes);

        byte checksumByte = commandBytes[commandBytes.length - 1];

        int checkResultInt = 0;

        for (int i = 0; i < commandBytes.length - 1; i++) {

            checkResultInt += commandBytes[i];
        }

        byte checkResult = (byte) (~checkResultInt & 0xFF);

        int previousByteLengths = LEN_LENGTH + CMD_LENGTH;

        int expectedDataLen = lenValue - CMD_LENGTH;

        if (checksumByte == checkResult
                && expectedDataLen >= 0
                && previousByteLengths + expectedDataLen <= commandBytes.length) {

            commandModel.setLen(lenValue);

            commandModel.setCmd(commandBytes[LEN_LENGTH]);

            int dataLen = commandModel.getLen() - CMD_LENGTH;

            byte[] data = new byte[dataLen];

            for (int i = 0; i < dataLen; i++) {
                int inputDataIndex = previousByteLengths + i;

                data[i] = commandBytes[inputDataIndex];
            }

            commandModel.setData(data);

            commandModel.setChecksum(checksumByte);

            commandModel.setIsValidCommand(true);

        } else {
            commandModel = new CommandModel(0, 0, 0, null, 0, false);
        }

        return commandModel;
    }

    /**
     * Follows the distance chain from index 1, zeroing each visited slot in the caller's array,
     * and drops the two prefix bytes; {00,02,02,04,2A,01,D2} yields {02,00,2A,01,D2}.
     */
    public static byte[] decodeCOBS(byte[] cobsBytes) {

        int overheadBytesLength = LEN_LENGTH;

        byte[] commandBytes = new byte[cobsBytes.length - overheadBytesLength];

        int cobsByteIndex = 1;

        for (int i = 0; i < cobsBytes.length; i++) {
            if (i == cobsByteIndex) {
                cobsByteIndex = i + cobsBytes[i];
                cobsBytes[i] = COBS_DELIMITER_VALUE;
            }

            if ((i - overheadBytesLength) >= 0) {
                commandBytes[i - overheadBytesLength] = cobsBytes[i];
            }
        }

        return commandBytes;
    }


    /**
     * Decodes just the prefix and the two length bytes, then passes the high byte from index 1
     * first.
     */
    public static int getLenValue(byte[] inputBytes) {

        byte[] firstFourBytes = new byte[]{inputBytes[0],
                inputBytes[COBS_DELIMITER_LENGTH],
                inputBytes[COBS_DELIMITER_LENGTH + COBS_OVERHEAD_LENGTH],
                inputBytes[COBS_DELIMITER_LENGTH + COBS_OVERHEAD_LENGTH + 1]
        };

        byte[] lenBytes = decodeCOBS(firstFourBytes);

        return CommandUtils.twoBytesToShort(lenBytes[1], lenBytes[0]);
    }

    private static byte[] trimBytes(byte[] inputBytes, int lenValue) {
        int commandLength = (lenValue + LEN_LENGTH + CHECKSUM_LENGTH);

        byte[] trimmedBytes = new byte[commandLength];

        for (int i = 0; i < commandLength; i++) {
            trimmedBytes[i] = inputBytes[i];
        }

        return trimmedBytes;
    }

    /**
     * Keeps the length value plus three bytes of an unencoded frame, clamped to the array: length
     * 2 in a 10-byte buffer keeps 5.
     */
    public static byte[] getInputBytes (byte[] bytes) {
        int lenValue = CommandUtils.twoBytesToShort(bytes[STX_LENGTH], bytes[0]);

        int lengthOfOtherBytes = LEN_LENGTH + CHECKSUM_LENGTH;

        int realCommandlength = Math.max(0, Math.min(lenValue + lengthOfOtherBytes, bytes.length));

        byte[] result = new byte[realCommandlength];

        for (int i = 0; i < realCommandlength; i++) {
            result[i] = bytes[i];
        }

        return result;
    }

}
