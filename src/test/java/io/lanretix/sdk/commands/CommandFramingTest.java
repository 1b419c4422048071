/*
 * Checks the recorder command framing and payload helpers against fixed byte sequences. A built
 * frame is decoded back to its command and data. The settings and status parsers accept replies by
 * length and reject short ones. The remaining tests pin the byte layouts of track numbers, dates
 * and streaming requests, and the advertising records that identify a device.
 */
package io.lanretix.sdk.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import io.lanretix.sdk.model.CommandModel;
import io.lanretix.sdk.model.SettingsDataModel;
import io.lanretix.sdk.model.StatusDataModel;

public class CommandFramingTest {

    /**
     * Narrows each int to a byte so unsigned values such as 0xFF can be written directly.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void framesAreLengthPrefixedCheckedAndCobsEncoded() {
        byte[] recMode = CommandBuilder.buildCommand((byte) 0x2A, bytes(0x01));
        // COBS-decoded, this frame is 02 00 2A 01 D2 after the leading zero: length 2 (low byte
        // first), the command, its data, and a check byte that brings the byte sum to 0xFF (0x02 +
        // 0x2A + 0x01 + 0xD2 = 0x1FF).
        assertArrayEquals(bytes(0x00, 0x02, 0x02, 0x04, 0x2A, 0x01, 0xD2), recMode);
        // The reset payload adds no data bytes, so the length is 1 and the check byte is 0xFF -
        // (0x01 + 0x45) = 0xB9.
        assertArrayEquals(bytes(0x00, 0x02, 0x01, 0x03, 0x45, 0xB9),
                CommandBuilder.buildCommand((byte) 0x45, CommandConstants.TrackNumberingCommand.TRACK_NUMBERING_RESET));

        CommandModel parsed = CommandBuilder.inputCommandParser(recMode);
        assertTrue(parsed.isValidCommand());
        assertEquals(0x2A, parsed.getCmd());
        assertArrayEquals(bytes(0x01), parsed.getData());

        // Zeros inside the payload survive the COBS round trip.
        CommandModel zeros = CommandBuilder.inputCommandParser(CommandBuilder.buildCommand((byte) 60, bytes(0, 5, 0, 0, 7)));
        assertTrue(zeros.isValidCommand());
        assertArrayEquals(bytes(0, 5, 0, 0, 7), zeros.getData());
    }

    @Test
    public void badChecksumsAndShortFramesAreRejected() {
        byte[] frame = CommandBuilder.buildCommand((byte) 0x2A, bytes(0x01));
        // Flipping one bit of the check byte must make the frame invalid.
        frame[frame.length - 1] ^= 0x10;
        CommandModel corrupt = CommandBuilder.inputCommandParser(frame);
        assertFalse(corrupt.isValidCommand());
        assertNull(corrupt.getData());
        // The recMode frame with its check byte cut off.
        assertFalse(CommandBuilder.inputCommandParser(bytes(0x00, 0x02, 0x02, 0x04, 0x2A)).isValidCommand());
        assertFalse(CommandBuilder.inputCommandParser(null).isValidCommand());
    }

    @Test
    public void settingsAndStatusRepliesParseByLength() {
        // Six bytes is the shortest accepted settings reply; fields beyond it, such as the idle
        // timeout, read as 0.
        SettingsDataModel shortSettings = CommandUtils.parseToSettingsDataModel(bytes(0xFF, 80, 3, 0xFF, 0, 2));
        assertEquals(255, shortSettings.getInputGainType());
        assertEquals(3, shortSettings.getRecordingMode());
        assertEquals(0, shortSettings.getIdleTimeout());
        SettingsDataModel full = CommandUtils.parseToSettingsDataModel(bytes(0, 80, 1, 0, 0xFF, 2, 30, 0xFF, 0x2C, 0x01));
        assertEquals(30, full.getIdleTimeout());
        assertEquals(255, full.getLedsAutoOff());
        // Track numbering is read low byte first: 0x2C + 0x01 * 256 = 300.
        assertEquals(300, full.getTrackNumbering());
        assertNull(CommandUtils.parseToSettingsDataModel(bytes(0, 1, 2, 3, 4)));

        StatusDataModel status = CommandUtils.parseToStatusDataModel(bytes(0xFF, 0, 0, 0x7D, 0x00, 0xFF, 0xFF));
        assertEquals(255, status.getRecordingOnOff());
        assertEquals(125, status.getTime());
        assertTrue(status.isButtonLocked());
        // Five status bytes still parse, with the LED field reading as 0; four are rejected.
        assertEquals(0, CommandUtils.parseToStatusDataModel(bytes(0, 0, 0, 1, 0)).getLedsOnOff());
        assertNull(CommandUtils.parseToStatusDataModel(bytes(0, 0, 0, 1)));
    }

    @Test
    public void payloadsForTrackNumbersDatesAndStreaming() {
        assertArrayEquals(bytes(0x2C, 0x01), CommandUtils.getTrackNumberingBytes(300));
        assertArrayEquals(bytes(0x05), CommandUtils.getTrackNumberingBytes(5));
        // The decimal text of 0x01020304 yields its four bytes, low byte first; text that does not
        // parse yields four zeros.
        assertArrayEquals(bytes(0x04, 0x03, 0x02, 0x01), CommandUtils.convertDateToByteArray(String.valueOf(0x01020304)));
        assertArrayEquals(bytes(0, 0, 0, 0), CommandUtils.convertDateToByteArray("not a date"));
        assertArrayEquals(bytes(0xFF, 0xAA, 0xBB, 0xCC, 0x00, 0x11, 0x22),
                CommandUtils.getStreamingEnableBytes(bytes(0xFF), "AA:BB:CC:00:11:22"));
        // Flags, then a complete 16-bit service UUID list; the second record's UUID is not
        // accepted.
        assertTrue(CommandUtils.isThisLanretixDevice(bytes(2, 1, 6, 3, 3, 0x10, 0xFF)));
        assertFalse(CommandUtils.isThisProLanretixDevice(bytes(2, 1, 6, 3, 3, 0x10, 0xFF)));
        assertFalse(CommandUtils.isThisLanretixDevice(bytes(2, 1, 6, 3, 3, 0x0D, 0x18)));
    }
}
