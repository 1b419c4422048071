/*
 * Decodes chunked encoded audio with OpusTool into 16-bit little-endian PCM, either from a file
 * into a WAV file or from a stream of byte arrays. Each chunk is a four-byte marker, then a
 * four-byte length field whose first byte gives the payload size, then the payload. Both paths
 * scan for the marker, slice out the payloads and decode each one into frameSize samples. The
 * streaming path keeps unconsumed bytes in encodedInputBuffer between calls and decodes with the
 * shared opusTool, which needs createDecoder first; the file path builds its own decoder. The
 * class is a lazily created singleton, so its parameters and buffer are shared by every caller.
 */
package io.lanretix.sdk.bluetooth_classic;

import android.os.SystemClock;
import android.util.Log;

import io.lanretix.sdk.model.OpusChunkModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import top.oply.opuslib.OpusTool;

public class OpusController {
    public static final String TAG = OpusController.class.getSimpleName();

    private static final boolean FORCE_DISABLING_OPUS = true;
    /**
     * Chunk header layout: a 4-byte marker followed by a 4-byte length field, so each payload
     * starts 8 bytes after its marker.
     */
    private static final int CHUNK_HEADER_DELIMITER_SIZE = 4;
    private static final int CHUNK_HEADER_LENGTH_SIZE = 4;
    private static final int CHUNK_HEADER_SIZE = CHUNK_HEADER_DELIMITER_SIZE + CHUNK_HEADER_LENGTH_SIZE;
    private static final int NUMBER_OF_CHANNELS_1 = 1;
    private static final int FRAME_SIZE_960 = 960;
    private static final int BITS_PER_SAMPLE_16 = 16;
    /**
     * Paths used only by the file-decoding path and set through setParameters.
     */
    private String inputFile;
    private String outputFile;
    private OpusTool opusTool;

    private int samplingRate;
    private int numberOfChannels;
    private int frameSize;
    private int bitsPerSample;
    /**
     * Holds received bytes that decodeOpusByteArray has not consumed yet, including a trailing
     * partial chunk kept for the next call.
     */
    private LinkedList<Byte> encodedInputBuffer = new LinkedList<>();


    private OpusController() {
        setDefaultParameters();
    }

    /**
     * Defaults are 48000 Hz, one channel, 960-sample frames and 16 bits. This also replaces
     * opusTool with a new instance, so a decoder made earlier with createDecoder belongs to the
     * old instance; call createDecoder after this.
     */
    public void setDefaultParameters() {
        opusTool = new OpusTool();
        samplingRate = 48000;
        numberOfChannels = NUMBER_OF_CHANNELS_1;
        frameSize = FRAME_SIZE_960;
        bitsPerSample = BITS_PER_SAMPLE_16;
    }

    /**
     * INSTANCE is built when SingletonHelper is first loaded, which happens on the first
     * getInstance call, and the JVM's class initialisation does this only once.
     */
    public static OpusController getInstance() {
        return OpusController.SingletonHelper.INSTANCE;
    }

    private static class SingletonHelper {
        private static final OpusController INSTANCE = new OpusController();
    }

    /**
     * Only stores the values. createDecoder and the file path read them later, so call this before
     * either of them.
     */
    public void setParameters(String inputFile, String outputFile, int samplingRate,
            int numberOfChannels, int frameSize, int bitsPerSample) {
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.samplingRate = samplingRate;
        this.numberOfChannels = numberOfChannels;
        this.frameSize = frameSize;
        this.bitsPerSample = bitsPerSample;
    }

    /**
     * Sets up the shared opusTool with the current parameters; decodeOpusByteArray decodes with
     * this same instance.
     */
    public void createDecoder() {
        opusTool.createDecoder(samplingRate, numberOfChannels, frameSize, bitsPerSample);
    }

    public void releaseDecoder() {
        opusTool.releaseDecoder();
    }

    /**
     * Uses its own OpusTool, created and released around the file pass, so the shared opusTool
     * used by decodeOpusByteArray is left alone.
     */
    public void decodeOpxToWavFilePartByPart() {
        OpusTool opusTool = new OpusTool();

        opusTool.createDecoder(samplingRate, numberOfChannels, frameSize, bitsPerSample);
        decodeFileByChunks(opusTool);
        opusTool.releaseDecoder();



        Log.d(TAG, "testNativeDecodeBytes: ");
    }

    /**
     * Reads the whole input file and writes a header with data length 0. It then appends the
     * decoded PCM of each chunk, seeks back to the start and rewrites the header with the real
     * length. If the output file cannot be opened, decoding still runs but nothing is written,
     * because writeToOutputFile skips a null stream.
     */
    private void decodeFileByChunks(OpusTool opusTool) {

        byte[] inputFileBytes = getInputFileBytes();
        // getInputFileBytes returns an empty array for a read error as well as for an empty file,
        // and both cases end here before any output file is created.
        if (inputFileBytes.length == 0) {
            return;
        }

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(outputFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();

        // Written again at the end, when the data length is known.
        byte[] headerBytes = getWavHeaderBytes(0);
        writeToOutputFile(fileOutputStream, headerBytes);
        sb.append(BluetoothCommandControllerClassic.bytesToHexString(headerBytes));
        int dataLength = 0;

        // iterate over the byte array: find MID, extract block size
        for (int i = 0; i < inputFileBytes.length; i++) {
            if (isDelimiterByte(inputFileBytes, i)) {

                // if at the end of buffer just quit
                if (i + CHUNK_HEADER_SIZE >= inputFileBytes.length) {
                    break;
                }

                // Only the first byte of the length field is read, as an unsigned value, so
                // payloads are 0 to 255 bytes long; for example, 0xC8 gives 200.
                int chunkPayloadLength = getUnsignedByteValue(inputFileBytes[i + CHUNK_HEADER_DELIMITER_SIZE]);

                byte[] chunkPayloadBytes = new byte[chunkPayloadLength];
                // Each chunk decodes into frameSize samples, so it adds frameSize * 2 bytes, which
                // is 1920 with the defaults.
                short[] chunkOutputShort = new short[frameSize];

                // copy the chunk to different buffer
                for (int j = 0, payloadStartIndex = i + CHUNK_HEADER_SIZE;
                        j < chunkPayloadLength && payloadStartIndex < inputFileBytes.length;
                        j++, payloadStartIndex++) {

                    // The copy stops at the end of the file, so a truncated last payload keeps
                    // zeros in its missing bytes.
                    chunkPayloadBytes[j] = inputFileBytes[payloadStartIndex];
                }

                opusTool.decodeBytes(chunkPayloadBytes, chunkOutputShort);
                byte[] outputChunkBytes = shortArrayToByteArray(chunkOutputShort);
                writeToOutputFile(fileOutputStream, outputChunkBytes);
                sb.append(BluetoothCommandControllerClassic.bytesToHexString(outputChunkBytes));
                // dataLength totals the PCM bytes for the final header. For a 200-byte payload at
                // i, the skip below lands the next check at i + 208, just past the chunk.
                dataLength += outputChunkBytes.length;
                // The scan goes on after this chunk, so payload bytes are never read as a delimiter.
                i += CHUNK_HEADER_SIZE + chunkPayloadLength - 1;
            }
        }

        if (fileOutputStream != null) {
            try {
                // Rewinding the channel moves the stream's write position back, so the 44-byte
                // header overwrites the placeholder without touching the PCM after it.
                fileOutputStream.getChannel().position(0);
                writeToOutputFile(fileOutputStream, getWavHeaderBytes(dataLength));
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "decodeFileByChunks: ");
    }


    /**
     * Appends inputBytes to encodedInputBuffer, decodes every complete chunk found, and returns
     * their PCM joined together at frameSize * 2 bytes per chunk. An incomplete trailing chunk
     * stays buffered for the next call. Call createDecoder first. If no complete chunk is found,
     * the result is an empty array.
     */
    public byte[] decodeOpusByteArray(byte[] inputBytes) {

        long startTime = SystemClock.uptimeMillis();

        for (int i = 0; i < inputBytes.length; i++) {
            encodedInputBuffer.add(inputBytes[i]);
        }

        List<OpusChunkModel> opusChunkModelList = getOpusChunks(encodedInputBuffer);

        // Configure the byte array size for the decoding
        int completeChunkCounter = 0;
        // Sums the encoded bytes, header plus payload, of the complete chunks; this is the count
        // later removed from the head of the buffer.
        int completeChunkDecodedBytesCounter = 0;
        for (int i = 0; i < opusChunkModelList.size(); i++) {
            if (opusChunkModelList.get(i).isCompleteChunk()) {
                completeChunkCounter++;
                completeChunkDecodedBytesCounter += opusChunkModelList.get(i).getChunkLengthActual();
            }
        }
        int decodedChunkSize = frameSize * 2; // frameSize samples * 2 bytes per sample
        // For example, three complete chunks with the defaults give 3 * 1920 = 5760 output bytes.
        int outputBytesLength = completeChunkCounter * decodedChunkSize;
        byte[] outputBytes = new byte[outputBytesLength];
        int currentIndexOutputBytes = 0;
        short[] chunkOutputShort = new short[frameSize];

        for (int i = 0; i < opusChunkModelList.size(); i++) {

            OpusChunkModel opusChunkModel = opusChunkModelList.get(i);
            if (opusChunkModel.isCompleteChunk()) {

                // chunkOutputShort is reused for every chunk, and its contents are copied out
                // after each decodeBytes call before the next one.
                opusTool.decodeBytes(opusChunkModel.getPayloadBytes(), chunkOutputShort);
                byte[] chunkBytes = shortArrayToByteArrayObject(chunkOutputShort);

                for (int j = 0; j < chunkBytes.length; j++) {
                    outputBytes[currentIndexOutputBytes] = chunkBytes[j];
                    currentIndexOutputBytes++;
                }

            } else {
                Log.d(TAG, "List is not complete chunk, leave it for next pass");
            }

        }

        Log.d(TAG, "decodeOpusByteArray: ");

        // Removes as many bytes from the head of the buffer as the complete chunks took. If the
        // buffer runs out first, the NoSuchElementException is printed and the loop keeps going.
        for (int i = 0; i < completeChunkDecodedBytesCounter; i++) {
            try {
                encodedInputBuffer.remove();
            } catch (NoSuchElementException e) {
                e.printStackTrace();
            }
        }

        // If more than 500 bytes remain after removal, the whole remainder, partial chunk
        // included, is discarded so the buffer cannot keep growing.
        int failSafeBufferFlushLength = 500;
        // Leftover data past this size is dropped
        if (encodedInputBuffer.size() > failSafeBufferFlushLength) {
            encodedInputBuffer.clear();
            Log.d(TAG, "encodedInputBuffer FLUSHED");
        }

        long endTime = SystemClock.uptimeMillis();
        Log.d(TAG, "OPUS decode chunk delay: " + (endTime - startTime) + "ms");
        return outputBytes;

    }


    /**
     * Scans the buffer for markers and returns one OpusChunkModel per marker found, in order. A
     * chunk is complete when all its header and payload bytes are present. Otherwise it holds only
     * the payload bytes that are present, and the scan ends after it.
     */
    private List<OpusChunkModel> getOpusChunks(LinkedList<Byte> encodedLinkedList) {
        List<OpusChunkModel> opusChunkModelList = new ArrayList<>();

        // Get the list of Opus chunk positions
        for (int i = 0; i < encodedLinkedList.size(); i++) {
            if (isDelimiterByte(encodedLinkedList, i)) {

                // if at the end of buffer just quit
                if (i + CHUNK_HEADER_SIZE >= encodedLinkedList.size()) {
                    break;
                }

                OpusChunkModel opusChunkModel = new OpusChunkModel();

                opusChunkModel.setDelimiterBytes(getDelimiterBytes(encodedLinkedList, i));
                opusChunkModel.setLenBytes(getLenBytes(encodedLinkedList, i));

                // get the chunk length for calculation
                int payloadLength = getUnsignedByteValue(opusChunkModel.getLenBytes()[0]);
                opusChunkModel.setPayloadLength(payloadLength);

                int chunkStartIndex = i;
                int payloadStartIndex = chunkStartIndex + CHUNK_HEADER_SIZE;


                int calculatedChunkSize = CHUNK_HEADER_SIZE + payloadLength;
                opusChunkModel.setChunkLengthCalculated(calculatedChunkSize);

                // check if buffer is long enough to make a complete chunk
                boolean isCompleteChunk = chunkStartIndex + calculatedChunkSize <= encodedLinkedList.size();
                opusChunkModel.setCompleteChunk(isCompleteChunk);


                // In that incomplete case, the actual size is 99 - 90 = 9, which leaves a 1-byte
                // partial payload.
                int actualChunkSize = isCompleteChunk ? calculatedChunkSize :
                        (encodedLinkedList.size() - 1) - chunkStartIndex;
                opusChunkModel.setChunkLengthActual(actualChunkSize);

                // Get the chunk payload, by copying the chunk content
                int actualPayloadSize = actualChunkSize - CHUNK_HEADER_SIZE;
                byte[] payloadBytes = new byte[actualPayloadSize];

                for (int j = 0; j < actualPayloadSize; j++) {
                    payloadBytes[j] = encodedLinkedList.get(payloadStartIndex + j);
                }
                opusChunkModel.setPayloadBytes(payloadBytes);

                opusChunkModelList.add(opusChunkModel);
                // The scan goes on after this chunk, so payload bytes are never read as a delimiter.
                i = chunkStartIndex + calculatedChunkSize - 1;
            }
        }
        return opusChunkModelList;
    }

    /**
     * Returns bytes 4 to 7 from the marker start. Callers have already checked that i + 8 < size,
     * so these indexes exist.
     */
    private byte[] getLenBytes(LinkedList<Byte> encodedLinkedList, int i) {

        return new byte[]{
                encodedLinkedList.get(i + 4),
                encodedLinkedList.get(i + 5),
                encodedLinkedList.get(i + 6),
                encodedLinkedList.get(i + 7),
        };

    }

    /**
     * Returns the four bytes at the marker position. isDelimiterByte compares only the first
     * three, so the fourth is copied as found.
     */
    private byte[] getDelimiterBytes(LinkedList<Byte> encodedLinkedList, int i) {

        return new byte[]{
                encodedLinkedList.get(i + 0),
                encodedLinkedList.get(i + 1),
                encodedLinkedList.get(i + 2),
                encodedLinkedList.get(i + 3),
        };

    }

    /**
     * Adds six bytes to the shared encodedInputBuffer and polls the first three back out. The
     * other three stay in the buffer, where the next decodeOpusByteArray call will see them.
     */
    public void testQueue() {
        List<Byte> byteList = new ArrayList<>();
        byteList.add((byte) 0xAA);
        byteList.add((byte) 0xAB);
        byteList.add((byte) 0xAC);

        encodedInputBuffer.addAll(byteList);


        encodedInputBuffer.add((byte) 0x01);
        encodedInputBuffer.add((byte) 0x03);
        encodedInputBuffer.add((byte) 0x09);

        byte[] outputBytes = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            outputBytes[i] = encodedInputBuffer.poll();
        }


    }

    /**
     * Does nothing for a null stream; write errors are printed and not rethrown.
     */
    private void writeToOutputFile(FileOutputStream fileOutputStream, byte[] bytes) {
        if (fileOutputStream != null) {
            try {
                fileOutputStream.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the file with a single read call into an array sized by the file length. A missing
     * file or a read error gives an empty array.
     */
    private byte[] getInputFileBytes() {

        File file = new File(inputFile);
        int size = (int) file.length();
        byte[] inputFileBytes = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(inputFileBytes, 0, inputFileBytes.length);
            buf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return new byte[0];
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
        return inputFileBytes;
    }

    /**
     * A 44-byte PCM WAV header whose sizes, channels, rate and bits follow the data length and the
     * current parameters.
     */
    private byte[] getWavHeaderBytes(int dataLength) {
        // The size, channel, rate, byte-rate, block-align and bit fields of this template are
        // overwritten below; the other bytes are kept as they are.
        byte[] header = new byte[]{
                (byte) 0x52, (byte) 0x49, (byte) 0x46, (byte) 0x46, (byte) 0xa4, (byte) 0xe0, (byte) 0x53, (byte) 0x00,
                (byte) 0x57, (byte) 0x41, (byte) 0x56, (byte) 0x45, (byte) 0x66, (byte) 0x6d, (byte) 0x74, (byte) 0x20,
                (byte) 0x10, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x01, (byte) 0x00,
                (byte) 0x80, (byte) 0xbb, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x77, (byte) 0x01, (byte) 0x00,
                (byte) 0x02, (byte) 0x00, (byte) 0x10, (byte) 0x00, (byte) 0x64, (byte) 0x61, (byte) 0x74, (byte) 0x61,
                (byte) 0x80, (byte) 0xe0, (byte) 0x53, (byte) 0x00
        };
        int blockAlign = numberOfChannels * bitsPerSample / 8;
        // These writes are little-endian: offset 4 gets 36 + dataLength, offset 24 the rate, and
        // offset 28 rate * blockAlign. With the defaults, blockAlign is 1 * 16 / 8 = 2 and the
        // byte rate is 96000. For ten 1920-byte chunks, offset 4 gets 19236 and offset 40 gets
        // 19200.
        ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, 36 + dataLength)
                .putShort(22, (short) numberOfChannels).putInt(24, samplingRate)
                .putInt(28, samplingRate * blockAlign).putShort(32, (short) blockAlign)
                .putShort(34, (short) bitsPerSample).putInt(40, dataLength);
        return header;
    }

    /**
     * Tests three bytes starting at currentIndex, and only when all three lie inside the list; the
     * fourth header byte is not tested.
     */
    private boolean isDelimiterByte(LinkedList<Byte> encodedLinkedList, int currentIndex) {
        boolean isDelimiter = false;
        if (currentIndex + 2 < encodedLinkedList.size() &&
                encodedLinkedList.get(currentIndex) == 0x4D &&
                encodedLinkedList.get(currentIndex + 1) == 0x69 &&
                encodedLinkedList.get(currentIndex + 2) == 0x64) {
            isDelimiter = true;
        }
        return isDelimiter;
    }

    /**
     * Performs the same test on a plain array, for the file path.
     */
    private boolean isDelimiterByte(byte[] bytes, int currentIndex) {
        boolean isDelimiter = false;
        if (currentIndex + 2 < bytes.length &&
                bytes[currentIndex] == 0x4D &&
                bytes[currentIndex + 1] == 0x69 &&
                bytes[currentIndex + 2] == 0x64) {
            isDelimiter = true;
        }
        return isDelimiter;
    }

    /**
     * Masks off sign extension, so bytes 0x80 to 0xFF read as 128 to 255 instead of negative
     * values.
     */
    private int getUnsignedByteValue(byte input) {
        return input & 0xFF;
    }

    /**
     * Writes each sample low byte first. For example, 0x1234 becomes 0x34, 0x12, and -2 (0xFFFE)
     * becomes 0xFE, 0xFF.
     */
    private byte[] shortArrayToByteArrayObject(short[] input) {
        // Pretty straightforward buffer copy approach
        final int iterations = input.length;
        byte[] buffer = new byte[input.length * 2];
        for (int short_index = 0, byte_index = 0; short_index != iterations; short_index++, byte_index += 2) {
            buffer[byte_index] = (byte) (input[short_index] & 0xFF);
            buffer[byte_index + 1] = (byte) ((input[short_index] & 0xFF00) >> 8);
        }

        return buffer;
    }

    /**
     * Does the same little-endian conversion, for the file path.
     */
    private byte[] shortArrayToByteArray(short[] input) {
        // Pretty straightforward buffer copy approach
        final int iterations = input.length;
        byte[] buffer = new byte[input.length * 2];
        for (int short_index = 0, byte_index = 0; short_index != iterations; short_index++, byte_index += 2) {
            buffer[byte_index] = (byte) (input[short_index] & 0xFF);
            buffer[byte_index + 1] = (byte) ((input[short_index] & 0xFF00) >> 8);
        }

        return buffer;
    }

    /**
     * Returns false whatever the firmware.
     */
    public boolean doesFirmwareVersionSupportOpusEncoding() {
        return false;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    public void setSamplingRate(int samplingRate) {
        this.samplingRate = samplingRate;
    }

    public int getNumberOfChannels() {
        return numberOfChannels;
    }

    public void setNumberOfChannels(int numberOfChannels) {
        this.numberOfChannels = numberOfChannels;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public void setBitsPerSample(int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }

    public OpusTool getOpusTool() {
        return opusTool;
    }

    public void setOpusTool(OpusTool opusTool) {
        this.opusTool = opusTool;
    }
}
