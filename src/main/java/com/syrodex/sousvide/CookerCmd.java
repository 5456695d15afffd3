/*
 * Builds fixed 20-byte command frames for the cooker and parses its reply frames into
 * StatusResponse objects. Each builder fills a new array with a filler byte, writes the command
 * name at the front and any parameters after it, and for most commands writes a two-byte
 * terminator at indices 18 and 19. Temperature and time share one three-byte field as two 12-bit
 * halves: SettingPreset packs them, and convertToTemperature and convertToTime split them again
 * when GS and GP replies are decoded. Decoders first widen signed bytes to 0..255 ints through
 * convertArray, then slice fixed index ranges and parse each slice as a hex string. Every method
 * is static except decodeResponseFW and decodeResponseGH.
 */
package com.syrodex.sousvide;

import android.util.Log;

import com.syrodex.sousvide.models.StatusResponse;

import java.math.BigInteger;
import java.util.Arrays;

public class CookerCmd {

    /**
     * Log tag for the debug lines written when SP and GP frames are built.
     */
    private static final String TAG = "CookerCmd";


    /**
     * GS
     */
    public static byte[] GetStatus(String address) {
        // The frame has no parameters: only the name bytes at 0-1 and the terminator at 18-19
        // replace the 0x11 filler.
        byte outputCommand[] = new byte[20];
        for (int i = 0; i < outputCommand.length; i++) {
            outputCommand[i] = 0x11;
        }
        outputCommand[0] = 0x47;
        outputCommand[1] = 0x53;
        outputCommand[18] = 0x61;
        outputCommand[19] = 0x61;
        return outputCommand;
    }

    /**
     * SP
     */
    public static byte[] SettingPreset(int preset, int temp, int minutes, String address) {
        Log.d(TAG, "Creating SET PreSet command: preset=" + preset + ", temperature=" + temp + ", minutes=" + minutes + ", uuid=" + address);


        //make sure every byte is set to zero
        byte outputCommand[] = new byte[20];
        // SP frames use 0x00 as filler, unlike the 0x11 filler every other builder here uses.
        for (int i = 0; i < outputCommand.length; i++) {
            outputCommand[i] = (byte) 0x00;
        }

        // %01x gives the shortest hex form, so preset 5 becomes "5", and BigInteger turns it into
        // the single byte 0x05 stored at index 2.
        String strPreset = String.format("%01x", preset);
        String strTemp = String.format("%03x", temp);
        String strMin = String.format("%03x", minutes);
        // Temperature fills the top three hex digits and minutes the lower three, e.g. temp 600
        // (0x258) and 90 minutes (0x05a) give "25805a".
        String strMinTemp = strTemp + strMin;


        outputCommand[0] = 0x53;
        outputCommand[1] = 0x50;
        outputCommand[2] = new BigInteger(strPreset, 16).toByteArray()[0];
        // The three bytes after the preset are constants, the same sequence Start writes after its
        // own preset byte.
        outputCommand[3] = 0x01;

        outputCommand[4] = (byte) 0xe2;
        outputCommand[5] = 0x40;

        // temperature and minutes packed as 3 hex digits each into 3 bytes
        byte[] preTempByte = new BigInteger(strMinTemp, 16).toByteArray();

        // For "25805a" toByteArray returns 0x25, 0x80, 0x5a, which fill indices 6-8;
        // convertToTemperature later reads these back as 60.0 and convertToTime as 90.
        outputCommand[6] = preTempByte[0];
        outputCommand[7] = preTempByte[1];
        outputCommand[8] = preTempByte[2];

        //put terminator
        outputCommand[18] = 0x61;
        outputCommand[19] = 0x61;
        return outputCommand;
    }

    /**
     * GP
     */
    public static byte[] GettingPreset(int preset) {
        Log.d(TAG, "Creating GET PreSet command: preset=" + preset);
        //make sure every byte is set to 0x11
        byte[] outputCommand = new byte[20];
        int cn = outputCommand.length;
        for (int i = 0; i < cn; i++) {
            outputCommand[i] = (byte) 0x11;
        }

        //put command name
        outputCommand[0] = 0x47;
        outputCommand[1] = 0x50;
        // The cast keeps only the low 8 bits, so preset 5 is sent as 0x05 and 256 would wrap to
        // 0x00.
        outputCommand[2] = (byte) preset;
        //put terminator
        outputCommand[18] = 0x61;
        outputCommand[19] = 0x61;

        return outputCommand;
    }

    /**
     * SSON
     */
    public static byte[] Start(int preset) {
        //make sure every byte is set to 0x11
        byte outputCommand[] = new byte[20];
        for (int i = 0; i < outputCommand.length; i++) {
            outputCommand[i] = (byte) 0x11;
        }

        // The preset is encoded as in SettingPreset, but it lands at index 4 because this command
        // name takes four bytes.
        String strPreset = String.format("%01x", preset);

        outputCommand[0] = 0x53;
        outputCommand[1] = 0x53;
        outputCommand[2] = 0x4F;
        outputCommand[3] = 0x4E;

        outputCommand[4] = new BigInteger(strPreset, 16).toByteArray()[0];
        outputCommand[5] = 0x01;

        outputCommand[6] = (byte) 0xe2;
        outputCommand[7] = 0x40;


        //put terminator
        outputCommand[18] = 0x61;
        outputCommand[19] = 0x61;
        return outputCommand;
    }

    /**
     * SSOFF
     */
    public static byte[] Stop() {
        //make sure every byte is set to 0x11
        byte outputCommand[] = new byte[20];
        for (int i = 0; i < outputCommand.length; i++) {
            outputCommand[i] = (byte) 0x11;
        }
        // The name fills indices 0-4; the rest of the frame, including 18-19, keeps the 0x11
        // filler.
        outputCommand[0] = 0x53;
        outputCommand[1] = 0x53;
        outputCommand[2] = 0x4F;
        outputCommand[3] = 0x46;
        outputCommand[4] = 0x46;
        return outputCommand;
    }

    /**
     * DS
     */
    public static byte[] Disconnect() {
        //make sure every byte is set to 0x11
        byte[] outputCommand = new byte[20];
        int cn = outputCommand.length;
        for (int i = 0; i < cn; i++) {
            outputCommand[i] = (byte) 0x11;
        }

        //put command name
        outputCommand[0] = 0x44;
        outputCommand[1] = 0x53;
        return outputCommand;
    }

    /**
     * GS
     */
    public static StatusResponse decodeResponseGS(byte[] inputArray) {
        // Widening to 0..255 first matters because %02x on a negative int prints eight hex digits
        // and would break the fixed-width parsing.
        return decodeResponseGS(CookerCmd.convertArray(inputArray));
    }

    /**
     * GS
     */
    public static StatusResponse decodeResponseGS(int[] inputArray) {
        // Fixed layout: 0 cmd, 1-4 serial number, 5 a one-character name, 6-8 receipt number, 9
        // preset, 10 step, 11-13 current and 14-16 desired temperature/time. copyOfRange pads with
        // zeros when a range runs past the end and throws ArrayIndexOutOfBoundsException when it
        // starts past it.
        StatusResponse _resp = new StatusResponse();
        _resp.cmd = CookerCmd.decodeString(Arrays.copyOfRange(inputArray, 0, 1));
        _resp.serialNumber = CookerCmd.convertToNumberL(Arrays.copyOfRange(inputArray, 1, 5));
        _resp.bluetoothName = CookerCmd.decodeString(Arrays.copyOfRange(inputArray, 5, 6));
        _resp.receiptNumber = CookerCmd.convertToNumberI(Arrays.copyOfRange(inputArray, 6, 9));
        _resp.preset = CookerCmd.convertToNumberI(Arrays.copyOfRange(inputArray, 9, 10));
        _resp.step = CookerCmd.convertToNumberI(Arrays.copyOfRange(inputArray, 10, 11));
        // Both current fields read the same three bytes: temperature from the high 12 bits, time
        // from the low 12.
        _resp.current_temp = CookerCmd.convertToTemperature(Arrays.copyOfRange(inputArray, 11, 14));
        _resp.current_tm = CookerCmd.convertToTime(Arrays.copyOfRange(inputArray, 11, 14));
        _resp.desired_temp = CookerCmd.convertToTemperature(Arrays.copyOfRange(inputArray, 14, 17));
        _resp.desired_tm = CookerCmd.convertToTime(Arrays.copyOfRange(inputArray, 14, 17));
        return _resp;
    }

    /**
     * FW
     */
    public StatusResponse decodeResponseFW(byte[] inputArray) {
        StatusResponse _resp = new StatusResponse();
        // cmd is taken from the first two bytes, decoded with the platform's default charset.
        _resp.cmd = new String(Arrays.copyOfRange(inputArray, 0, 2));
        Arrays.copyOfRange(inputArray, 2, 4);
        Arrays.copyOfRange(inputArray, 4, 6);
        return _resp;
    }

    /**
     * GH
     */
    public StatusResponse decodeResponseGH(byte[] inputArray) {
        StatusResponse _resp = new StatusResponse();
        _resp.cmd = new String(Arrays.copyOfRange(inputArray, 0, 2));
        Arrays.copyOfRange(inputArray, 2, 4);
        Arrays.copyOfRange(inputArray, 4, 6);
        return _resp;
    }

    /**
     * GP
     */
    public static StatusResponse decodeResponseGP(byte[] inputArray) {
        // Layout: 0 cmd, 1 preset, 2-4 receipt number, 5-7 desired temperature and time packed as
        // SettingPreset writes them.
        int[] conv = CookerCmd.convertArray(inputArray);
        StatusResponse _resp = new StatusResponse();
        _resp.cmd = CookerCmd.decodeString(Arrays.copyOfRange(conv, 0, 1));
        _resp.preset = CookerCmd.convertToNumberI(Arrays.copyOfRange(conv, 1, 2));
        _resp.receiptNumber = CookerCmd.convertToNumberI(Arrays.copyOfRange(conv, 2, 5));
        _resp.desired_temp = CookerCmd.convertToTemperature(Arrays.copyOfRange(conv, 5, 8));
        _resp.desired_tm = CookerCmd.convertToTime(Arrays.copyOfRange(conv, 5, 8));
        return _resp;
    }

    /**
     * Decodes sequence of unsigned bytes into string
     */
    public static String decodeString(int[] inputArray) {
        StringBuilder sb = new StringBuilder();
        // Each value becomes one char with that code point, so 0..255 input maps to
        // U+0000..U+00FF.
        for(int a : inputArray){
            sb.append((char)a);
        }

        return sb.toString();
    }

    /**
     * Convert unsigned bytes structure to Long value
     */
    public static long convertToNumberL(byte[] inputArray) {
        return convertToNumberL(convertArray(inputArray));
    }

    /**
     * Convert unsigned bytes structure to Long value
     */
    public static long convertToNumberL(int inputArray[]) {
        //get hex string from the array
        StringBuilder sb = new StringBuilder();
        // Each value must be 0..255 to give exactly two hex digits, e.g. [0x00,0x01,0x02,0x03]
        // gives "00010203", which is 66051; an empty array parses "" and throws
        // NumberFormatException.
        for (int b : inputArray)
            sb.append(String.format("%02x", b));

        return Long.parseLong(sb.toString(), 16);
    }

    /**
     * Convert unsigned bytes structure to Integer value
     */
    public static int convertToNumberI(int[] inputArray) {
        //get hex string from the array
        StringBuilder sb = new StringBuilder();
        for (int b : inputArray)
            sb.append(String.format("%02x", b));

        // More than four bytes, four with the top one at 0x80 or above, or an empty array make
        // parseInt throw NumberFormatException.
        return Integer.parseInt(sb.toString(), 16);
    }

    /**
     * Convert unsigned bytes structure to Integer value
     */
    public static int convertToNumberI(byte[] inputArray) {
        return convertToNumberI(convertArray(inputArray));
    }

    /**
     * Temperature value converting
     */
    public static float convertToTemperature(int[] inputArray) {
        // Any length other than 3 returns -1 instead of a temperature.
        if (inputArray.length == 3) {
            //get hex string from the array
            StringBuilder sb = new StringBuilder();
            for (int b : inputArray)
                sb.append(String.format("%02x", b));

            // The first three hex digits are the high 12 bits, and dividing by 10 leaves one
            // decimal place, so "25805a" gives 0x258 = 600 and then 60.0.
            float cValue = Integer.parseInt(sb.toString().substring(0, 3), 16);
            return cValue / 10;
        } else return -1;
    }

    /**
     * Time value converting
     */
    public static int convertToTime(int[] inputArray) {
        if (inputArray.length == 3) {
            //get hex string from the array
            StringBuilder sb = new StringBuilder();
            for (int b : inputArray)
                sb.append(String.format("%02x", b));

            // The last three hex digits are the low 12 bits, so "25805a" gives 0x05a = 90.
            return Integer.parseInt(sb.toString().substring(3, 6), 16);
        } else return -1;
    }

    /**
     * Convert unsigned bytes structure to BigInteger value
     */
    public static BigInteger convertToNumberB(int[] inputArray) {
        //get hex string from the array
        StringBuilder sb = new StringBuilder();
        for (int b : inputArray)
            sb.append(String.format("%02x", b));

        // BigInteger has no size limit, so any number of bytes reads as one non-negative value.
        return new BigInteger(sb.toString(), 16);
    }

    /**
     * Convert unsigned bytes structure to BigInteger value
     */
    public static BigInteger convertToNumberB(byte[] inputArray) {
        return convertToNumberB(convertArray(inputArray));
    }


    /**
     * Convert signed bytes array into unsigned
     */
    public static int[] convertArray(byte[] inputArray) {
        // For example (byte) 0xE2, which Java holds as -30, becomes 226.
        int[] out = new int[inputArray.length];
        for (int i = 0; i < inputArray.length; i++)
            out[i] = CookerCmd.unsignedToBytes(inputArray[i]);//convert to unsigned bytes

        return out;
    }

    /**
     * Convert HEX string to unsigned bytes structure
     */
    public static int[] hexStringToArray(String hexString) {
        // Each pair of characters becomes one value; an odd length drops the last character, so
        // "1a2" yields [26], and a non-hex pair throws NumberFormatException.
        int[] res = new int[hexString.length() / 2];
        for (int i = 0; i < hexString.length() / 2; i++) {
            res[i] = Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return res;
    }

    /**
     * Convert single byte from signed to unsigned
     */
    public static int unsignedToBytes(byte b) {
        // b is sign-extended to int before the mask, and & 0xFF keeps only the low 8 bits, so -1
        // becomes 255.
        return b & 0xFF;
    }

}
