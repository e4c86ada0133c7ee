/*
 * Decodes response packets from a BLE gamepad into key lists, feature flags, lighting, macro,
 * turbo, stick, trigger, motor and device-info values, and hands them to listener callbacks.
 * onPacketReceived matches the packet's byte at index 2 against
 * BleConnectionManager.pendingCommands to find the sent command, gathers payload fragments in
 * pendingResponses under that command's first byte, and then switches on that code to an inline
 * case or a handle* method. Each handler checks isResponseComplete before decoding, and several
 * raise a retry counter in ConnectionState and ask for a resend when data is still missing.
 * Decoded lists stay in fields for later replies: handleMacroData needs supportMacroKeys,
 * handleTurboData needs both turbo key lists, and the 182 reply needs beforeKeyChangeList, so
 * those must be read first. Battery replies are decoded only after a seven-byte device-info reply
 * has set triggerMode to 2.
 */
package ble.gatt;

import com.dorravo.sdk.interf.OnButtonStatusListener;
import com.dorravo.sdk.interf.OnReadBasicInfoListener;
import com.dorravo.sdk.interf.OnReadCustomDataListener;
import com.dorravo.sdk.interf.OnReadDataListener;
import com.dorravo.sdk.interf.OnReadFeatureListener;
import com.dorravo.sdk.interf.OnReadOtaGuidListener;
import com.dorravo.sdk.interf.OnWriteDataListener;
import com.dorravo.sdk.util.common.BleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import gamepad.core.device.ble.util.AddressChecker;
import gamepad.core.device.model.ResponseBuffer;

/**
 * Reached as a process-wide singleton through getInstance, but the constructor is public, so a
 * separately built instance would hold its own buffers and key lists.
 */
public class DeviceDataParser {
    /**
     * Assigned lazily by getInstance; the field is public, so code elsewhere can also replace it
     * directly.
     */
    public static DeviceDataParser instance;

    /**
     * Keyed by the unsigned first byte of the sent command (0–255), holding one buffer per reply
     * being assembled. It has no initializer here, so it must be assigned before onPacketReceived
     * runs, or the first containsKey call throws a NullPointerException.
     */
    public HashMap<Integer, ResponseBuffer> pendingResponses;
    public final String tag = "c";
    /**
     * Filled by handleSupportMacroList; handleMacroData walks it in order to decide how many bits
     * each key takes in a macro step, so its order must match the device's bit layout.
     */
    public final ArrayList<Integer> supportMacroKeys = new ArrayList();
    /**
     * Filled by handleSupportStepList with one 16-bit value per byte pair of the reply.
     */
    public final ArrayList<Integer> supportStepList = new ArrayList();
    /**
     * The first of the two turbo key lists from handleSupportTurboList; its size caps how many
     * state bits handleTurboData reads from bytes 3–5.
     */
    public final ArrayList<Integer> turboKeyList = new ArrayList();
    /**
     * Second turbo key list; its size caps how many state bits handleTurboData reads from bytes
     * 6–8.
     */
    public final ArrayList<Integer> turboSecondKeyList = new ArrayList();
    /**
     * One list of key states per macro step, rebuilt on each full macro reply; entry i lines up
     * with step i's duration.
     */
    public final ArrayList<ArrayList<Integer>> macroSteps = new ArrayList();
    /**
     * Holds exactly three values after a full macro reply: macro index, cycle time times 5, and
     * the burst flag.
     */
    public final ArrayList<Integer> macroHeader = new ArrayList();
    public final ArrayList<Integer> turboStateFirst = new ArrayList();
    public final ArrayList<Integer> turboStateSecond = new ArrayList();
    /**
     * Built by the 182 case from the reply and beforeKeyChangeList.
     */
    public final ArrayList<Integer> afterKeyChangeList = new ArrayList();
    public final ArrayList<Integer> unusedList = new ArrayList();
    public final ArrayList<Integer> canChangeKeyList = new ArrayList();
    /**
     * Baseline for the 182 reply: a 0 there is replaced by the code at the same index here, and an
     * equal code is turned into 0.
     */
    public final ArrayList<Integer> beforeKeyChangeList = new ArrayList();
    public final ArrayList<Integer> allKeyList = new ArrayList();

    /**
     * Each listener may be null; a null listener only suppresses its callback, while parsing and
     * the ConnectionState updates still run.
     */
    public OnButtonStatusListener buttonStatusListener;
    public OnReadDataListener dataListener;
    public OnReadBasicInfoListener basicInfoListener;
    public OnReadFeatureListener featureListener;
    public OnWriteDataListener writeListener;
    public OnReadCustomDataListener customDataListener;
    public OnReadOtaGuidListener otaGuidListener;


    /**
     * Reports whether the buffer for a code holds all its bytes. If no buffer exists it returns
     * true, and if received bytes have reached the total it removes the entry and returns true;
     * otherwise it keeps the entry and returns false. Callers fetch the buffer before calling,
     * because a true result may already have deleted it. Example: total 12 and received 8 gives
     * false; after four more bytes it gives true and drops the entry.
     */
    public final boolean isResponseComplete(int key) {
        if (pendingResponses.containsKey(key)) {
            ResponseBuffer buffer = pendingResponses.get(key);
            assert buffer != null;
            // Uses <= so a buffer that somehow took in more than its total still counts as
            // complete.
            if (buffer.totalLength <= buffer.receivedLength) {
                pendingResponses.remove(key);
                return true;
            }
            return false;
        }
        // A missing entry also yields true, which is why callers pair this with a null check on
        // the buffer they fetched.
        return true;
    }


    /**
     * Decodes the list of keys that can be used in macros from the reply filed under 176. The
     * first payload byte is skipped and the rest are read as key codes with run markers; on an
     * incomplete reply it bumps macroListRetry and asks ConnectionState to resend.
     */
    public final void handleSupportMacroList() {
        // Read before isResponseComplete, since a complete result removes the entry from the map.
        ResponseBuffer macroBuffer = pendingResponses.get(176);
        if (!isResponseComplete(176) || macroBuffer == null) {
            ConnectionState.getInstance().macroListRetry++;
            // The counter keeps growing across incomplete passes and goes back to 0 only once a
            // complete buffer is parsed below.
            ConnectionState.getInstance().retryMacroList(ConnectionState.getInstance().macroListRetry, 5);
            return;
        }


        int[] data = macroBuffer.data;
        String message = "改键手柄支持宏 键码的解析回调=" + Arrays.toString(macroBuffer.data);
        // Cleared before the length check, so a reply with one byte or none leaves an empty list
        // and sends no callback.
        this.supportMacroKeys.clear();
        ConnectionState.getInstance().macroListRetry = 0;

        if (data == null || data.length <= 1) {
            return;
        }

        ArrayList<Integer> tempData = new ArrayList<>();

        // data[0] is skipped; unlike handleSupportTurboList, this method does not use it.
        for (int i = 1; i < data.length; i++) {
            tempData.add(data[i]);
        }

        // values above 128 extend the previous key code by (value - 129) consecutive codes
        while (tempData.size() > 0) {
            // Example: payload bytes after the first [5, 131, 9] give 5, then 131 adds 131 − 129 =
            // 2 codes (6 and 7), then 9, so the list is [5, 6, 7, 9]. A marker of 129 adds
            // nothing, and a marker arriving while the list is still empty is dropped. A value of
            // exactly 128 is stored as a key code.
            if (tempData.get(0) > 128) {
                int length = tempData.get(0);
                for (int i = 0; i < length - 129 && !supportMacroKeys.isEmpty(); i++) {
                    supportMacroKeys.add(((Integer) supportMacroKeys.get(supportMacroKeys.size() - 1))+1);
                }
            } else {
                supportMacroKeys.add(tempData.get(0));
            }
            tempData.remove(0);
        }

        if (dataListener != null) {
            // The callback only fires for a non-empty list.
            if (supportMacroKeys.size() > 0) {
                dataListener.receiveDeviceSupportMacroList(supportMacroKeys);
            }
        }
    }

    /**
     * Turns the ten feature bytes of the 176 reply into presence flags and per-bit arrays, and
     * also records step-extension support in ConnectionState. Unlike the list readers it does not
     * retry on an incomplete reply. Each array's element 0 says whether its byte was non-zero, and
     * the other elements are single bits of that byte.
     */
    public final void handleFeature() {
        ResponseBuffer featureBuffer = pendingResponses.get(176);
        if (!isResponseComplete(176) || featureBuffer == null) {
            return;
        }



        int[] data = featureBuffer.data;
        String message = "改键手柄的feature解析回调=" + Arrays.toString(data);
        int[] rockerFeature = new int[3];
        int[] triggerFeature = new int[3];
        int[] motorFeature = new int[5];
        int[] macroFeature = new int[9];
        int[] lamplightFeature = new int[5];
        int hasCanChangedList = 0;
        int hasChangeKey = 0;
        int hasTurbo = 0;
        int hasOta = 0;
        int supportStepExtension = 0;
        int hasSensor = 0;

        // With fewer than ten bytes every flag stays 0 and ConnectionState.isStepExtension is left
        // unchanged, but the listener still gets an all-zero report.
        if (data != null && data.length >= 10) {
            // Any non-zero byte 5 sets hasChangeKey; the can-change flag is only the bit at string
            // position 6 of that byte.
            if (data[5] > 0) {
                hasCanChangedList = String.valueOf(AddressChecker.toByteBits(data[5]).charAt(6)).equals("1") ? 1 : 0;
                hasChangeKey = 1;
            }
            // Rocker and trigger arrays take string positions 6 then 7, while the motor, macro and
            // lamplight arrays run from position 7 downward; listeners depend on this order.
            if (data[0] > 0) {
                String s = AddressChecker.toByteBits(data[0]);
                rockerFeature[0] = 1;
                rockerFeature[1] = String.valueOf(s.charAt(6)).equals("1") ? 1 : 0;
                rockerFeature[2] = String.valueOf(s.charAt(7)).equals("1") ? 1 : 0;
            }
            if (data[1] > 0) {
                String s = AddressChecker.toByteBits(data[1]);
                triggerFeature[0] = 1;
                triggerFeature[1] = String.valueOf(s.charAt(6)).equals("1") ? 1 : 0;
                triggerFeature[2] = String.valueOf(s.charAt(7)).equals("1") ? 1 : 0;
            }
            if (data[2] > 0) {
                String s = AddressChecker.toByteBits(data[2]);
                motorFeature[0] = 1;
                motorFeature[1] = String.valueOf(s.charAt(7)).equals("1") ? 1 : 0;
                motorFeature[2] = String.valueOf(s.charAt(6)).equals("1") ? 1 : 0;
                motorFeature[3] = String.valueOf(s.charAt(5)).equals("1") ? 1 : 0;
                motorFeature[4] = String.valueOf(s.charAt(4)).equals("1") ? 1 : 0;
            }
            // Any non-zero byte 3 counts as turbo support; no single bit is tested.
            hasTurbo = data[3] > 0 ? 1 : 0;
            if (data[4] > 0) {
                String s = AddressChecker.toByteBits(data[4]);
                // macroFeature[k] takes string position 8 − k for k from 1 to 8, so all eight bits
                // of byte 4 are reported.
                macroFeature[0] = 1;
                macroFeature[1] = String.valueOf(s.charAt(7)).equals("1") ? 1 : 0;
                macroFeature[2] = String.valueOf(s.charAt(6)).equals("1") ? 1 : 0;
                macroFeature[3] = String.valueOf(s.charAt(5)).equals("1") ? 1 : 0;
                macroFeature[4] = String.valueOf(s.charAt(4)).equals("1") ? 1 : 0;
                macroFeature[5] = String.valueOf(s.charAt(3)).equals("1") ? 1 : 0;
                macroFeature[6] = String.valueOf(s.charAt(2)).equals("1") ? 1 : 0;
                macroFeature[7] = String.valueOf(s.charAt(1)).equals("1") ? 1 : 0;
                macroFeature[8] = String.valueOf(s.charAt(0)).equals("1") ? 1 : 0;
            }
            if (data[6] > 0) {
                String s = AddressChecker.toByteBits(data[6]);
                lamplightFeature[0] = 1;
                lamplightFeature[1] = String.valueOf(s.charAt(7)).equals("1") ? 1 : 0;
                lamplightFeature[2] = String.valueOf(s.charAt(6)).equals("1") ? 1 : 0;
                lamplightFeature[3] = String.valueOf(s.charAt(5)).equals("1") ? 1 : 0;
                lamplightFeature[4] = String.valueOf(s.charAt(4)).equals("1") ? 1 : 0;
            }
            // Bytes 8 and 7 are tested even when zero, unlike the fields above that are guarded by
            // a non-zero check.
            hasOta = String.valueOf(AddressChecker.toByteBits(data[8]).charAt(0)).equals("1") ? 1 : 0;
            supportStepExtension = String.valueOf(AddressChecker.toByteBits(data[7]).charAt(6)).equals("1") ? 1 : 0;
            // onPacketReceived reads this flag when it sizes a 181 macro reply, so the feature
            // reply has to arrive before extended macro replies can be measured correctly.
            ConnectionState.getInstance().isStepExtension = supportStepExtension != 0;
            // Any non-zero byte 9 counts as sensor support.
            if (data[9] > 0) {
                hasSensor = 1;
            }
        }

        // The JSON is built only when a feature listener is registered; the parsed flags are not
        // kept anywhere else except isStepExtension.
        if (featureListener != null) {
            JSONObject jsBean = new JSONObject();
            try {
                JSONArray rockerList2 = new JSONArray();
                JSONArray triggerList2 = new JSONArray();
                JSONArray motorList2 = new JSONArray();
                JSONArray macroList2 = new JSONArray();
                JSONArray lamplightList2 = new JSONArray();
                for (int i = 0; i < rockerFeature.length; i++) {
                    rockerList2.put(rockerFeature[i]);
                }
                for (int i = 0; i < triggerFeature.length; i++) {
                    triggerList2.put(triggerFeature[i]);
                }
                for (int i = 0; i < motorFeature.length; i++) {
                    motorList2.put(motorFeature[i]);
                }
                for (int i = 0; i < macroFeature.length; i++) {
                    macroList2.put(macroFeature[i]);
                }
                for (int i = 0; i < lamplightFeature.length; i++) {
                    lamplightList2.put(lamplightFeature[i]);
                }

                // These key names are the contract with whatever parses the JSON on the listener
                // side, so renaming any of them breaks that consumer.
                jsBean.put("isHasOta", hasOta);
                jsBean.put("isHasChangeKey", hasChangeKey);
                jsBean.put("isHasCanChangedList", hasCanChangedList);
                jsBean.put("rockerArray", rockerList2);
                jsBean.put("triggerArray", triggerList2);
                jsBean.put("motorArray", motorList2);
                jsBean.put("isHasTurbo", hasTurbo);
                jsBean.put("macroArray", macroList2);
                jsBean.put("isSupportStepExtension", supportStepExtension);
                jsBean.put("lamplightArray", lamplightList2);
                jsBean.put("isHasSensor", hasSensor);

            } catch (JSONException e) {
                // A JSONException is only printed; the object built so far is still sent below.
                e.printStackTrace();
            }
            BleUtils.getInstance().setCKDevicePriorityLevel(6);
            featureListener.receiveCKDeviceFeature(jsBean.toString());
        }
    }

    /**
     * Decodes lamplight settings from the 183 reply as groups of six bytes, each becoming one JSON
     * entry with colour, breath speed, breath switch and brightness. On an incomplete reply it
     * bumps lamplightRetry and asks ConnectionState to resend.
     */
    public final void handleLamplight() {
        ResponseBuffer lightBuffer = pendingResponses.get(183);
        if (!isResponseComplete(183) || lightBuffer == null) {
            ConnectionState.getInstance().lamplightRetry++;
            ConnectionState.getInstance().retryLamplight(ConnectionState.getInstance().lamplightRetry);
            return;
        }

        int[] data = lightBuffer.data;
        String message = "收到灯光的回复了temp=" + Arrays.toString(data);
        // One scratch array is reused for every group; this is safe because each value is copied
        // into that group's JSONObject before the next pass.
        int[] lamplightData = new int[6];
        ConnectionState.getInstance().lamplightRetry = 0;
        JSONObject messageObject = new JSONObject();
        JSONArray messageArray = new JSONArray();
        try {

            // Only whole six-byte groups are read, so 14 bytes give two entries and the last two
            // bytes are ignored.
            for (int i = 0; i < data.length / 6; i++) {
                JSONObject dataObject = new JSONObject();
                lamplightData[0] = data[i * 6];
                lamplightData[1] = data[1 + i * 6];
                lamplightData[2] = data[2 + i * 6];
                String s1 = AddressChecker.toByteBits(data[3 + i * 6]);
                String s2 = AddressChecker.toByteBits(data[4 + i * 6]);
                // Builds a 12-bit speed with the low four bits of byte 4 above all eight bits of
                // byte 3. Example, with toByteBits giving eight bits high first as this base-2
                // parsing assumes: byte 3 = 0x34 and byte 4 = 0x82 give "0010" + "00110100" =
                // 0x234 = 564.
                int temp2 = Integer.parseInt(s2.substring(4, 8) + s1, 2);
                lamplightData[3] = temp2;
                // The breath switch is string position 0 of byte 4, so in the example above 0x82
                // gives 1; bits at positions 1–3 of that byte are not used.
                lamplightData[4] = (String.valueOf(s2.charAt(0))).equals("1") ? 1 : 0;
                lamplightData[5] = data[5 + i * 6];
                try {
                    dataObject.put("R", lamplightData[0]);
                    dataObject.put("G", lamplightData[1]);
                    dataObject.put("B", lamplightData[2]);
                    dataObject.put("breathSpeed", lamplightData[3]);
                    dataObject.put("breathSwitch", lamplightData[4]);
                    dataObject.put("brightness", lamplightData[5]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // put(i, …) fills the array index by index, so entries keep the device's group
                // order.
                messageArray.put(i, dataObject);
            }
            messageObject.put("lamplight", messageArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (dataListener != null) {
            // Sets a priority level on BleUtils before each lamplight callback, as the feature,
            // macro, turbo, stick, trigger and motor paths do with their own values.
            BleUtils.getInstance().setCKDevicePriorityLevel(5);
            dataListener.receiveDeviceLamplightData(messageObject.toString());
        }
    }

    /**
     * Maps the status byte at payload index 3 of the 29 reply to a battery code 1–8 and records a
     * sensor calibration key once. It is only called from case 29 when device info has set
     * triggerMode to 2.
     */
    public final void handleBattery() {
        ResponseBuffer batteryBuffer = pendingResponses.get(29);
        if (!isResponseComplete(29) || batteryBuffer == null) {
            return;
        }

        int[] data = batteryBuffer.data;
        // Fewer than four bytes give no battery callback and no sensor key.
        if (data == null || data.length < 4) {
            return;
        }
        String battery = AddressChecker.toByteBits(data[3]);
        // String position 3 picks the range: set gives codes 1–4, clear gives 5–8. Within a range,
        // positions 0–2 all clear give the lowest code; otherwise position 2 is tested first, then
        // 1, then 0. Example: "01010000" has position 3 set and position 1 set, so it gives 3.
        if (basicInfoListener != null && battery.substring(3, 4).equals("1")) {
            if ("0".equals(battery.substring(2, 3)) && battery.substring(1, 2).equals("0") && battery.substring(0, 1).equals("0")) {
                basicInfoListener.receiveDeviceBattery(1);
            } else if ("1".equals(battery.substring(2, 3))) {
                basicInfoListener.receiveDeviceBattery(2);
            } else if ("1".equals(battery.substring(1, 2))) {
                basicInfoListener.receiveDeviceBattery(3);
            } else if ("1".equals(battery.substring(0, 1))) {
                basicInfoListener.receiveDeviceBattery(4);
            }
        } else if (basicInfoListener != null) {
            // Same bit tests as above, moved up by four codes.
            if ("0".equals(battery.substring(2, 3)) && battery.substring(1, 2).equals("0") && battery.substring(0, 1).equals("0")) {
                basicInfoListener.receiveDeviceBattery(5);
            } else if ("1".equals(battery.substring(2, 3))) {
                basicInfoListener.receiveDeviceBattery(6);
            } else if ("1".equals(battery.substring(1, 2))) {
                basicInfoListener.receiveDeviceBattery(7);
            } else if ("1".equals(battery.substring(0, 1))) {
                basicInfoListener.receiveDeviceBattery(8);
            }
        }
        // The key is captured only while ConnectionState.sensorKey is still 0, so the callback
        // fires once per stored key; a device that reports 0 leaves it open for a later packet.
        if (data.length >= 9 && ConnectionState.getInstance().sensorKey == 0) {
            ConnectionState.getInstance().sensorKey = data[8];
            if (basicInfoListener != null) {
                basicInfoListener.receiveCKDeviceSensorCalibrationKey(data[8]);
            }
        }
    }


    /**
     * Decodes one macro from the 181 reply into a header (cycle time and burst flag) and a list of
     * steps, each with per-key states and a duration. On an incomplete reply it bumps macroRetry
     * and queues a fresh macro command for ConnectionState.macroIndex directly, without going
     * through a ConnectionState retry method.
     */
    public final void handleMacroData() {
        ResponseBuffer macroBuffer = pendingResponses.get(181);
        // A null buffer here means no 181 reply was started for this packet, which also triggers a
        // resend.
        if (!isResponseComplete(181) || macroBuffer == null) {
            ConnectionState.getInstance().macroRetry++;
            BleConnectionManager.getInstance().queueWrite(CommandFactory.getInstance().buildMacroCommand(ConnectionState.getInstance().macroRetry, ConnectionState.getInstance().macroIndex));
            return;
        }

        int[] data = macroBuffer.data;
        String message = "改键手柄宏数据=" + Arrays.toString(macroBuffer.data);
        JSONObject jsBean = new JSONObject();

        // A reply of six bytes or fewer is reported as a macro with zero steps. This path leaves
        // macroRetry, macroSteps and macroHeader as they were.
        if (data.length <= 6) {
                try {
                    jsBean.put("macroIndex", ConnectionState.getInstance().macroIndex);
                    jsBean.put("stepNumber", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        } else {

            // Drops the two header bytes, so temp1 holds only the five-byte steps.
            int[] temp1 = new int[data.length - 2];
            System.arraycopy(data, 2, temp1, 0, data.length - 2);

            ConnectionState.getInstance().macroRetry = 0;
            macroSteps.clear();
            macroHeader.clear();
            int[] temp2 = new int[2];
            // Example, with toByteBits giving eight bits high first: data[0] = 0x10 and data[1] =
            // 0x80 give a burst flag of 1 from position 0 of data[1], and a 12-bit value of 0x010
            // = 16 from data[1]'s low four bits above data[0].
            String s1 = AddressChecker.toByteBits(data[0]);
            String s2 = AddressChecker.toByteBits(data[1]);
            temp2[1] = (String.valueOf(s2.charAt(0))).equals("1") ? 1 : 0;
            s2 = s2.substring(4, 8) + s1;
            int temp3 = Integer.parseInt(s2, 2);
            // The 12-bit value is scaled by 5, so 16 becomes a cycle time of 80.
            temp2[0] = temp3 * 5;
            macroHeader.add(ConnectionState.getInstance().macroIndex);
            macroHeader.add(temp2[0]);
            macroHeader.add(temp2[1]);

            ArrayList<Integer> stepTime = new ArrayList<>();
            // each step is 5 bytes: 3 bytes of key states followed by a 2-byte duration
            for (int i = 0; i < temp1.length / 5; i++) {
                ArrayList<Integer> stepState = new ArrayList<>();
                // Step duration puts byte 4 of the step above byte 3, then scales by 5: bytes 0x02
                // and 0x01 give 0x0102 = 258, stored as 1290.
                temp3 = temp1[3 + i * 5];
                s1 = AddressChecker.toByteBits(temp3);
                temp3 = temp1[4 + i * 5];
                s2 = AddressChecker.toByteBits(temp3);
                s1 = s2 + s1;
                temp3 = Integer.parseInt(s1, 2);
                stepTime.add(temp3 * 5);
                // Each of the three state bytes is reversed before it is appended, so the
                // 24-character string runs from the lowest bit of the first byte upward, matching
                // the order of supportMacroKeys.
                int temp4 = temp1[0 + i * 5];
                s2 = AddressChecker.toByteBits(temp4);
                s1 = new StringBuilder(s2).reverse().toString();
                temp4 = temp1[1 + i * 5];
                s2 = AddressChecker.toByteBits(temp4);
                s1 += new StringBuilder(s2).reverse().toString();
                temp4 = temp1[2 + i * 5];
                s2 = AddressChecker.toByteBits(temp4);
                s1 += new StringBuilder(s2).reverse().toString();
                StringBuilder temp5 = new StringBuilder(s1);
                // key codes 18 and 19 take 4 bits, all other keys a single bit
                for (int j = 0; j < supportMacroKeys.size(); j++) {
                    if (supportMacroKeys.get(j) == 18 || supportMacroKeys.get(j) == 19) {
                        // Once the 24 bits run out, the remaining keys get no entry, so a step
                        // list can be shorter than supportMacroKeys.
                        if (temp5.length() < 4) {
                            break;
                        }
                        // The four-bit group is reversed back to normal order. A value of 8 or
                        // more is stored as 0, and 0–7 become 1–8: the stream bits "1100" read
                        // back as 3 and are stored as 4.
                        String temp6 = temp5.substring(0, 4);
                        s1 = new StringBuilder(temp6).reverse().toString();
                        int temp7 = Integer.parseInt(s1, 2);
                        if (temp7 >= 8) {
                            stepState.add(0);
                        } else {
                            stepState.add(temp7 + 1);
                        }
                        temp5.delete(0, 4);
                    } else {
                        if (temp5.length() == 0) {
                            break;
                        }
                        stepState.add((String.valueOf(temp5.charAt(0))).equals("1") ? 1 : 0);
                        temp5.deleteCharAt(0);
                    }
                }
                // One entry per full five-byte group; a trailing partial group is ignored.
                macroSteps.add(stepState);
            }

            JSONArray arrayBean2 = new JSONArray();
            try {
                for (int i = 0; i < macroSteps.size(); i++) {
                    JSONObject jsBean2 = new JSONObject();
                    JSONArray array2 = new JSONArray();
                    for (int j = 0; j < macroSteps.get(i).size(); j++) {
                        array2.put(macroSteps.get(i).get(j));
                    }
                    jsBean2.put("stepStateList", array2);
                    // stepTime and macroSteps both grow once per step, so index i lines up in
                    // both.
                    jsBean2.put("stepTime", stepTime.get(i));

                    arrayBean2.put(i, jsBean2);
                }
                jsBean.put("macroData", arrayBean2);
                // The index sent back comes from ConnectionState.macroIndex when the reply was
                // parsed, not from the payload.
                jsBean.put("macroIndex", macroHeader.get(0));
                jsBean.put("cycleTime", macroHeader.get(1));
                jsBean.put("burstMode", macroHeader.get(2));
                jsBean.put("stepNumber", macroSteps.size());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (dataListener != null) {
            BleUtils.getInstance().setCKDevicePriorityLevel(3);
            dataListener.receiveDeviceMacroData(jsBean.toString());
        }
    }

    /**
     * Reads the supported macro step counts from the 176 reply as byte pairs with the second byte
     * high. On an incomplete reply it bumps stepRetry and asks ConnectionState to resend.
     */
    public final void handleSupportStepList() {
        ResponseBuffer stepBuffer = pendingResponses.get(176);
        if (!isResponseComplete(176) || stepBuffer == null) {
            ConnectionState.getInstance().stepRetry++;
            ConnectionState.getInstance().retryStepList(ConnectionState.getInstance().stepRetry, 6);
            return;
        }

        String message = "改键手柄支持宏步数的解析回调=" + Arrays.toString(stepBuffer.data);
        supportStepList.clear();
        ConnectionState.getInstance().stepRetry = 0;
        int[] data = stepBuffer.data;

        if (data == null || data.length <= 0) {
            return;
        }

        ArrayList<Integer> temp1 = new ArrayList<>();
        for (int item : data) temp1.add(item);

        // Unlike the key-list readers, this uses every byte from index 0. Example: [0x10, 0x00,
        // 0x20, 0x01] gives 16 and 0x0120 = 288; an odd last byte is ignored.
        for (int i = 0; i < temp1.size() / 2; i++) {
            int temp2 = temp1.get(0 + i * 2);
            String s1 = AddressChecker.toByteBits(temp2);
            temp2 = temp1.get(1 + i * 2);
            String s2 = AddressChecker.toByteBits(temp2);
            s2 += s1;
            supportStepList.add(Integer.parseInt(s2, 2));
        }

        if (featureListener != null) {
            featureListener.receiveDeviceSupportStepList(supportStepList);
        }
    }

    /**
     * Splits the 176 turbo reply into two key lists. data[0] is how many keys go to the first
     * list, then one byte is a separator, and all bytes after it go to the second list; run
     * markers above 128 extend either list. On an incomplete reply it bumps turboRetry and asks
     * ConnectionState to resend.
     */
    public final void handleSupportTurboList() {
        ResponseBuffer turboBuffer = pendingResponses.get(176);
        if (!isResponseComplete(176) || turboBuffer == null) {
            ConnectionState.getInstance().turboRetry++;
            ConnectionState.getInstance().retryTurboList(ConnectionState.getInstance().turboRetry, 4);
            return;
        }

        String message = "改键手柄支持turbo 键码的解析回调=" + Arrays.toString(turboBuffer.data);
        int[] data = turboBuffer.data;

        ConnectionState.getInstance().turboRetry = 0;
        turboKeyList.clear();
        turboSecondKeyList.clear();

        if (data == null || data.length <= 1) {
            return;
        }


        int isAble = data[0];

        ArrayList<Integer> temp1 = new ArrayList<>();

        for (int i = 1; i < data.length; i++) {
            temp1.add(data[i]);
        }

        // the first data[0] keys belong to the first list; after one separator the rest go to the second
        int temp2 = 0;
        while (temp1.size() > 0) {
            // The count is taken after run expansion, so a marker can push the first list past
            // data[0]. Example: [3, 10, 131, 20, 30] gives 10, then 131 adds 11 and 12 (size 3);
            // 20 is then taken as the separator and 30 goes to the second list.
            if (turboKeyList.size() < isAble) {
                if (temp1.get(0) > 128) {
                    int length = temp1.get(0);
                    for (int i = 0; i < length - 129 && !turboKeyList.isEmpty(); i++) {
                        turboKeyList.add((Integer) turboKeyList.get(turboKeyList.size() - 1)+1);
                    }
                } else {
                    turboKeyList.add(temp1.get(0));
                }
            } else {
                temp2++;
                // Only the first byte after the first list fills up is skipped, whatever its
                // value, even a run marker.
                if (temp2 != 1) {
                    if (temp1.get(0) > 128) {
                        int length = temp1.get(0);
                        for (int i = 0; i < length - 129 && !turboSecondKeyList.isEmpty(); i++) {
                            turboSecondKeyList.add((Integer) turboSecondKeyList.get(turboSecondKeyList.size() - 1)+1);
                        }
                    } else {
                        turboSecondKeyList.add(temp1.get(0));
                    }
                }
            }
            temp1.remove(0);
        }

        if (dataListener != null) {
            // The callback needs a non-empty first list; a reply with only second-list keys sends
            // nothing.
            if (turboKeyList.size() > 0) {
                dataListener.receiveDeviceSupportTurboList(turboKeyList, turboSecondKeyList);
            }
        }
    }

    /**
     * Reads every key code of the device from the 176 reply, skipping data[0], and reports it
     * through basicInfoListener. On an incomplete reply it bumps allKeyRetry and asks
     * ConnectionState to resend.
     */
    public final void handleAllKeyList() {
        ResponseBuffer allKeysBuffer = pendingResponses.get(176);
        if (!isResponseComplete(176) || allKeysBuffer == null) {
            ConnectionState.getInstance().allKeyRetry++;
            ConnectionState.getInstance().retryAllKeyList(ConnectionState.getInstance().allKeyRetry, 2);
            return;
        }

        allKeyList.clear();
        int[] data = allKeysBuffer.data;

        ConnectionState.getInstance().allKeyRetry = 0;

        if (data == null || data.length <= 1) {
            return;
        }

        ArrayList<Integer> temp1 = new ArrayList<>();

        for (int i = 1; i < data.length; i++) {
            temp1.add(data[i]);
        }

        while (temp1.size() > 0) {
            // Only values 129–136 are run markers here, so 131 adds two codes while 140 is stored
            // as key 140; handleSupportMacroList and handleSupportTurboList treat every value
            // above 128 as a marker.
            if (temp1.get(0) > 128 && temp1.get(0) <= 136) {
                int length = temp1.get(0);
                for (int i = 0; i < length - 129 && !allKeyList.isEmpty(); i++) {
                    allKeyList.add((Integer) allKeyList.get(allKeyList.size() - 1)+1);
                }
            } else {
                allKeyList.add(temp1.get(0));
            }
            temp1.remove(0);
        }

        // Unlike the dataListener readers, this calls back even when all bytes after the first are
        // decoded into an empty list.
        if (basicInfoListener != null) {
            String message = "改键手柄 所有的按键解析回调=" + String.valueOf(Collections.singletonList(allKeyList));
            basicInfoListener.receiveDeviceAllKeyList(allKeyList);
        }
    }

    /**
     * Reads which keys can be remapped from the 176 reply, decoded the same way as
     * handleAllKeyList, including the 129–136 marker range. The callback needs a non-empty list.
     * On an incomplete reply it bumps canChangeRetry and asks retryKeyList to resend.
     */
    public final void handleCanChangeKeyList() {
        ResponseBuffer canChangeBuffer = pendingResponses.get(176);
        if (!isResponseComplete(176) || canChangeBuffer == null) {
            ConnectionState.getInstance().canChangeRetry++;
            ConnectionState.getInstance().retryKeyList(ConnectionState.getInstance().canChangeRetry, 7);
            return;
        }

        canChangeKeyList.clear();
        int[] data = canChangeBuffer.data;
        ConnectionState.getInstance().canChangeRetry = 0;

        if (data == null || data.length <= 1) {
            return;
        }

        ArrayList<Integer> temp1 = new ArrayList<>();

        for (int i = 1; i < data.length; i++) {
            temp1.add(data[i]);
        }

        while (temp1.size() > 0) {
            if (temp1.get(0) > 128 && temp1.get(0) <= 136) {
                int length = temp1.get(0);
                for (int i = 0; i < length - 129 && !canChangeKeyList.isEmpty(); i++) {
                    canChangeKeyList.add((Integer) canChangeKeyList.get(canChangeKeyList.size() - 1)+1);
                }
            } else {
                canChangeKeyList.add(temp1.get(0));
            }
            temp1.remove(0);
        }

        if (dataListener != null) {
            if (canChangeKeyList.size() > 0) {
                String message = "改键手柄可改键码的解析回调=" + String.valueOf(Collections.singletonList(canChangeKeyList));
                dataListener.receiveDeviceCanChangedList(canChangeKeyList);
            }
        }
    }

    /**
     * Reads the original key codes of remappable keys from the 176 reply, decoded like
     * handleAllKeyList. The result is the baseline the 182 reply is compared against, so this
     * reply has to come first.
     */
    public final void handleBeforeKeyChangeList() {
        ResponseBuffer beforeKeyBuffer = pendingResponses.get(176);
        if (!isResponseComplete(176) || beforeKeyBuffer == null) {
            ConnectionState.getInstance().beforeKeyRetry++;
            ConnectionState.getInstance().retryKeyList(ConnectionState.getInstance().beforeKeyRetry, 3);
            return;
        }

        beforeKeyChangeList.clear();
        int[] data = beforeKeyBuffer.data;
        ConnectionState.getInstance().beforeKeyRetry = 0;

        if (data == null || data.length <= 1) {
            return;
        }

        ArrayList<Integer> temp1 = new ArrayList<>();

        for (int i = 1; i < data.length; i++) {
            temp1.add(data[i]);
        }

        // Values 129–136 extend the last code; other values, including those above 136, are stored
        // as they are.
        while (temp1.size() > 0) {
            if (temp1.get(0) > 128 && temp1.get(0) <= 136) {
                int length = temp1.get(0);
                for (int i = 0; i < length - 129 && !beforeKeyChangeList.isEmpty(); i++) {
                    beforeKeyChangeList.add((Integer) beforeKeyChangeList.get(beforeKeyChangeList.size() - 1)+1);
                }
            } else {
                beforeKeyChangeList.add(temp1.get(0));
            }
            temp1.remove(0);
        }

        if (dataListener != null) {
            if (beforeKeyChangeList.size() > 0) {
                String message = "改键手柄支持改键 键码的解析回调=" + String.valueOf(Collections.singletonList(beforeKeyChangeList));
                dataListener.receiveDeviceBeforeKeyChangeList(beforeKeyChangeList);
            }
        }
    }

    /**
     * Passes the whole 187 payload unchanged as a list of ints to customDataListener. On an
     * incomplete reply it bumps customDataRetry and asks ConnectionState to resend.
     */
    public final void handleCustomData() {
        ResponseBuffer customBuffer = pendingResponses.get(187);
        if (!isResponseComplete(187) || customBuffer == null) {
            ConnectionState.getInstance().customDataRetry++;
            ConnectionState.getInstance().retryCustomData(ConnectionState.getInstance().customDataRetry);
            return;
        }

        int[] data = customBuffer.data;
        ConnectionState.getInstance().customDataRetry = 0;
        if (customDataListener != null) {
            ArrayList<Integer> tempList = new ArrayList<>();
            for (int item : data) {
                tempList.add(item);
            }
            customDataListener.receiveDeviceCustomData(tempList);
        }
    }

    /**
     * Turns bytes 3–5 and 6–8 of the 180 reply into per-key on/off states for the two turbo key
     * lists, and reports data[0] times 10 along with them. It needs at least nine bytes and does
     * not retry.
     */
    public final void handleTurboData() {
        ResponseBuffer turboDataBuffer = pendingResponses.get(180);
        if (!isResponseComplete(180) || turboDataBuffer == null) {
            return;
        }

        // The first state list is cleared before the length check, while the second is cleared
        // only after it, so a short reply empties the first and keeps the previous second.
        turboStateFirst.clear();
        int[] data = turboDataBuffer.data;
        if (data == null || data.length < 9) {
            return;
        }
        String message = "收到turbo的数据了temp==" + Arrays.toString(turboDataBuffer.data);

        // Each byte is reversed so the string starts at the byte's lowest bit. Example, with
        // toByteBits giving bits high first: a four-key first list and data[3] = 0b00000101 give
        // "10100000", then states [1, 0, 1, 0].
        String s1 = AddressChecker.toByteBits(data[3]);
        s1 = new StringBuilder(s1).reverse().toString();
        String s2 = AddressChecker.toByteBits(data[4]);
        s2 = new StringBuilder(s2).reverse().toString();
        s1 += s2;
        String s3 = AddressChecker.toByteBits(data[5]);
        s3 = new StringBuilder(s3).reverse().toString();
        s1 += s3;
        // At most 24 states are read; if the turbo key list is still empty, no states are
        // produced.
        String value = s1.substring(0, Math.min(turboKeyList.size(), s1.length()));
        for (int i = 0; i < value.length(); i++) {
            boolean isChecked = (String.valueOf(value.charAt(i))).equals("1");
            turboStateFirst.add(isChecked ? 1 : 0);
        }

        turboStateSecond.clear();

        s1 = AddressChecker.toByteBits(data[6]);
        s1 = new StringBuilder(s1).reverse().toString();
        s2 = AddressChecker.toByteBits(data[7]);
        s2 = new StringBuilder(s2).reverse().toString();
        s1 += s2;
        s3 = AddressChecker.toByteBits(data[8]);
        s3 = new StringBuilder(s3).reverse().toString();
        s1 += s3;
        value = s1.substring(0, Math.min(turboSecondKeyList.size(), s1.length()));
        for (int i = 0; i < value.length(); i++) {
            boolean isChecked = (String.valueOf(value.charAt(i))).equals("1");
            turboStateSecond.add(isChecked ? 1 : 0);
        }

        if (dataListener != null) {
            BleUtils.getInstance().setCKDevicePriorityLevel(5);
            // The third argument is byte 0 scaled by 10: a byte of 12 is reported as 120.
            dataListener.receiveDeviceTurboData(turboStateFirst, turboStateSecond, data[0] * 10);
        }
    }

    /**
     * Double-checked locking on the class object, so only the first callers can meet in the
     * synchronized block.
     */
    public static DeviceDataParser getInstance() {
        if (instance == null) {
            synchronized (DeviceDataParser.class) {
                if (instance == null) {
                    instance = new DeviceDataParser();
                }
            }
        }
        return instance;
    }

    /**
     * Packets shorter than five ints are dropped. Byte 2 is looked up, as a byte, in
     * BleConnectionManager.pendingCommands; a packet with no matching entry is ignored. The
     * payload is byte 4 up to but not including the last byte.
     */
    public void onPacketReceived(int[] data) {
        if (data == null || data.length < 5) {
            return;
        }
        if (BleConnectionManager.getInstance().pendingCommands.containsKey((byte) data[2])) {
            byte[] command = BleConnectionManager.getInstance().pendingCommands.get((byte) data[2]);
            // A five-byte packet yields an empty payload.
            int[] realData = Arrays.copyOfRange(data, 4, data.length - 1);
            assert command != null;
            // The sent command's first byte, read unsigned, is both the buffer key and the switch
            // value, so two outstanding commands sharing that byte would mix their fragments.
            int temp1 = command[0] & 255;
            if (pendingResponses.containsKey(temp1)) {
                ResponseBuffer responseBuffer = pendingResponses.get(temp1);
                try {
                    assert responseBuffer != null;
                    int received = responseBuffer.receivedLength;
                    // A fragment that would overrun the total is dropped whole, so the buffer
                    // stays incomplete and the handler's retry path runs. Example: total 20 and 16
                    // received, so a 6-byte fragment is skipped.
                    if (realData.length + received <= responseBuffer.totalLength) {
                        responseBuffer.append(received, realData);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            } else {
                ResponseBuffer responseBuffer = new ResponseBuffer();
                // these commands carry the payload as is; all others start with a length byte
                if (((165 == temp1 || 167 == temp1 || 164 == temp1 || 166 == temp1 || 152 == temp1 || 154 == temp1) && 2 < realData.length) || 168 == temp1) {
                    // For those six codes this path needs more than two bytes; a shorter payload
                    // falls through to the length-byte path. Code 168 takes this path at any
                    // length.
                    responseBuffer.setTotalLength(realData.length);
                    responseBuffer.append(0, Arrays.copyOfRange(realData, 0, realData.length));
                } else {
                    if (realData.length == 0) {
                        return;
                    }
                    // Example: payload [10, a, b, c] sets a total of 10 and stores three bytes, so
                    // seven more are expected.
                    responseBuffer.setTotalLength(realData[0]);
                    // Extended macro replies get a 9-bit step count: string position 1 of payload
                    // byte 2 above the eight bits of byte 0, times 5 for the step size, plus 2
                    // header bytes. Example: byte 0 = 4 with that bit set gives "1" + "00000100" =
                    // 260 steps, so the total is 1302.
                    if (181 == temp1 && realData.length > 2 && ConnectionState.getInstance().isStepExtension && ConnectionState.getInstance().hasExtendedMacro) {
                        String s1 = AddressChecker.toByteBits(realData[0]);
                        String s2 = AddressChecker.toByteBits(realData[2]);
                        String len = String.valueOf(s2.charAt(1)) + s1;
                        responseBuffer.setTotalLength(Integer.parseInt(len, 2) * 5 + 2);
                    }
                    // Byte 0 is left out because it held the length; payload byte 2 becomes buffer
                    // index 1, where handleMacroData reads the burst flag.
                    responseBuffer.append(0, Arrays.copyOfRange(realData, 1, realData.length));
                }
                // The buffer is stored even when this first fragment already fills it; the handler
                // below then finds it complete and removes it.
                pendingResponses.put(temp1, responseBuffer);
            }

            byte userCmdSource = command[0];
            // Dispatch runs on every matched packet, complete or not; the cases that read a buffer
            // check completeness first.
            switch (userCmdSource & 255) {
                // The reset acknowledgement carries no data; the entry is dropped and success is
                // reported at once.
                case 22:
                    pendingResponses.remove(22);
                    if (this.basicInfoListener != null) {
                        this.basicInfoListener.receiveCKDeviceResetFactorySuccess();
                    }
                    return;
                // Reads the device name, retrying through retryDeviceName while the buffer is
                // incomplete.
                case 144: {
                    ResponseBuffer deviceNameBuffer = pendingResponses.get(144);
                    if (!isResponseComplete(144) || deviceNameBuffer == null) {
                        ConnectionState.getInstance().nameRetry++;
                        ConnectionState.getInstance().retryDeviceName(ConnectionState.getInstance().nameRetry);
                        return;
                    }
                    int[] nameData = deviceNameBuffer.data;
                    char[] nameChars = new char[nameData.length];
                    int j = 0;

                    for (int item : nameData) {
                        nameChars[j] = (char) item;
                        j++;
                    }
                    String deviceName = "";
                    // Passing through char then byte keeps only the low 8 bits of each value, so
                    // the decoded bytes are treated as UTF-8.
                    byte[] tempStr = new byte[nameChars.length];
                    for (int i = 0; i < tempStr.length; i++) {
                        tempStr[i] = (byte) nameChars[i];
                    }

                    try {
                        // If decoding throws, the name stays the empty string and is still
                        // reported.
                        deviceName = new String(tempStr, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ConnectionState.getInstance().nameRetry = 0;
                    if (this.basicInfoListener != null) {
                        this.basicInfoListener.receiveDeviceName(deviceName);
                        return;
                    }
                    return;
                }
                // Fills BleConnectionManager.deviceInfo from at least six bytes: product id (bytes
                // 0–1), hardware version (2–3) and firmware version (4–5), plus mode bits from a
                // seventh byte when present. An incomplete reply queues the device-info command
                // again with no counter.
                case 145: {
                    ResponseBuffer deviceInfoBuffer = pendingResponses.get(145);
                    if (isResponseComplete(145) && deviceInfoBuffer != null) {
                        int[] data1 = deviceInfoBuffer.data;
                        if (data1 == null || data1.length < 6) {
                            return;
                        }
                        // Each byte becomes hex text, padded by AddressChecker.padLeft to length
                        // 2, so bytes 0x12 and 0x03 give "1203".
                        BleConnectionManager.getInstance().deviceInfo.productId = AddressChecker.padLeft(Integer.toHexString(data1[0]), 2) + AddressChecker.padLeft(Integer.toHexString(data1[1]), 2);
                        BleConnectionManager.getInstance().deviceInfo.hardwareVersion = AddressChecker.padLeft(Integer.toHexString(data1[2]), 2) + AddressChecker.padLeft(Integer.toHexString(data1[3]), 2);
                        // The device type is the top four of the 16 hardware bits: hardware
                        // version "2105" gives 2.
                        String hardwareBits = AddressChecker.toBits(Integer.parseInt(BleConnectionManager.getInstance().deviceInfo.hardwareVersion, 16), 16);
                        BleConnectionManager.getInstance().deviceInfo.deviceType = Integer.parseInt(hardwareBits.substring(0, 4), 2);
                        // The major part is unpadded hex and the minor part padded, so bytes 1 and
                        // 0x05 give firmware "1.05".
                        String s1 = Integer.toHexString(data1[4]);
                        String s2 = AddressChecker.padLeft(Integer.toHexString(data1[5]), 2);
                        BleConnectionManager.getInstance().deviceInfo.firmwareVersion = s1 + "." + s2;
                        String temp3 = AddressChecker.padLeft(Integer.toHexString(data1[4]), 2);
                        temp3 += AddressChecker.padLeft(Integer.toHexString(data1[5]), 2);
                        String s3;
                        String modeBits = "";

                        // Only a payload of exactly seven bytes sets the modes: string positions
                        // 4–7 of byte 6 give rockerMode and positions 0–2 give triggerMode.
                        if (data1.length == 7) {
                            String temp4 = AddressChecker.toByteBits(data1[6]);
                            s3 = temp4.substring(4, 8);
                            modeBits = temp4.substring(0, 3);
                            BleConnectionManager.getInstance().deviceInfo.rockerMode = Integer.parseInt(s3, 2);
                            BleConnectionManager.getInstance().deviceInfo.triggerMode = Integer.parseInt(modeBits, 2);
                            // When triggerMode is 2, turboMode becomes 2 unless the rocker value
                            // is 0, 7 or 8, which give 1; any other triggerMode is copied into
                            // turboMode.
                            if (Integer.parseInt(modeBits, 2) == 2) {
                                int rockerValue = Integer.parseInt(s3, 2);
                                if (rockerValue != 0 && rockerValue != 7 && rockerValue != 8) {
                                    BleConnectionManager.getInstance().deviceInfo.turboMode = 2;
                                } else {
                                    BleConnectionManager.getInstance().deviceInfo.turboMode = 1;
                                }
                            } else {
                                BleConnectionManager.getInstance().deviceInfo.turboMode = Integer.parseInt(modeBits, 2);
                            }
                        } else {
                            // Without the seventh byte, turbo and trigger modes fall to 0 while
                            // rockerMode keeps its earlier value; triggerMode 0 also means case 29
                            // will skip battery parsing.
                            BleConnectionManager.getInstance().deviceInfo.turboMode = 0;
                            BleConnectionManager.getInstance().deviceInfo.triggerMode = 0;
                            s3 = "";
                        }

                        if (!s3.isEmpty() && Integer.parseInt(modeBits, 2) == 2 && Integer.parseInt(s3, 2) == 7) {
                            int deviceType = BleConnectionManager.getInstance().deviceInfo.deviceType;
                        }

                        if (this.basicInfoListener != null) {
                            this.basicInfoListener.receiveDeviceInfo(BleConnectionManager.getInstance().deviceInfo.productId, BleConnectionManager.getInstance().deviceInfo.hardwareVersion, BleConnectionManager.getInstance().deviceInfo.firmwareVersion, BleConnectionManager.getInstance().deviceInfo.rockerMode);
                            return;
                        }
                        return;
                    }
                    BleConnectionManager.getInstance().queueWrite(CommandFactory.getInstance().buildDeviceInfoCommand());
                    return;
                }
                // The battery payload is decoded only when device info set triggerMode to 2;
                // either way the buffer is dropped, so the next report starts a new one.
                case 29:
                    if (BleConnectionManager.getInstance().deviceInfo.triggerMode == 2) {
                        handleBattery();
                    }
                    pendingResponses.remove(29);
                    return;
                // Codes 49–52 are single write acknowledgements, each reported with its own
                // success value (2, 3, 4, 5) before its buffer is removed.
                case 49:
                    if (writeListener != null) {
                        writeListener.writeDeviceFunctionDataSuccess(2);
                    }
                    pendingResponses.remove(49);
                    return;
                case 50:
                    if (writeListener != null) {
                        writeListener.writeDeviceFunctionDataSuccess(3);
                    }
                    pendingResponses.remove(50);
                    return;
                case 51:
                    if (writeListener != null) {
                        writeListener.writeDeviceFunctionDataSuccess(4);
                    }
                    pendingResponses.remove(51);
                    return;
                case 52:
                    if (writeListener != null) {
                        writeListener.writeDeviceFunctionDataSuccess(5);
                    }
                    pendingResponses.remove(52);
                    return;
                // Codes 53, 54, 55 and 59 count acknowledgements and report success only when a
                // count equals its expected value in ConnectionState. Both must be reset or set
                // there before each multi-packet write, since equality is checked only as each ack
                // arrives.
                case 53:
                    ConnectionState.getInstance().ack53++;
                    if (ConnectionState.getInstance().ack53 == ConnectionState.getInstance().expected53) {
                        if (writeListener != null) {
                            writeListener.writeDeviceFunctionDataSuccess(7);
                        }
                        pendingResponses.remove(53);
                        return;
                    }
                    return;
                case 54:
                    ConnectionState.getInstance().ack54++;
                    if (ConnectionState.getInstance().ack54 == ConnectionState.getInstance().expected54) {
                        if (writeListener != null) {
                            writeListener.writeDeviceFunctionDataSuccess(1);
                        }
                        pendingResponses.remove(54);
                        return;
                    }
                    return;
                case 55:
                    ConnectionState.getInstance().ack55++;
                    if (ConnectionState.getInstance().ack55 == ConnectionState.getInstance().expected55) {
                        if (writeListener != null) {
                            writeListener.writeDeviceFunctionDataSuccess(6);
                        }
                        pendingResponses.remove(55);
                        return;
                    }
                    return;
                case 59:
                    ConnectionState.getInstance().ack59++;
                    if (ConnectionState.getInstance().ack59 == ConnectionState.getInstance().expected59) {
                        if (writeListener != null) {
                            writeListener.writeDeviceFunctionDataSuccess(8);
                        }
                        pendingResponses.remove(59);
                        return;
                    }
                    return;
                // Reads a 16-byte GUID, retrying through retryGuid while incomplete; bytes beyond
                // 16 are ignored.
                case 147: {
                    ResponseBuffer guidBuffer = pendingResponses.get(147);
                    if (!isResponseComplete(147) || guidBuffer == null) {
                        ConnectionState.getInstance().guidRetry++;
                        ConnectionState.getInstance().retryGuid(ConnectionState.getInstance().guidRetry);
                        return;
                    }
                    int[] data2 = guidBuffer.data;
                    // A complete reply with fewer than 16 bytes is dropped without a callback and
                    // without resetting guidRetry.
                    if (data2 == null || data2.length < 16) {
                        return;
                    }
                    int[] arr = new int[16];
                    System.arraycopy(data2, 0, arr, 0, 16);
                    String message = "收到guid的回复了temp=" + Arrays.toString(arr);
                    ConnectionState.getInstance().guidRetry = 0;
                    if (otaGuidListener != null) {
                        StringBuilder builder = new StringBuilder();
                        // Each byte is written as unpadded hex, so 0x0A then 0x1F give "a1f"; the
                        // string length therefore varies with the byte values.
                        for (int value : arr) {
                            builder.append(Integer.toHexString(value));
                        }
                        otaGuidListener.receiveCKDeviceGuid(builder.toString());
                    }
                    return;
                }
                // Every 176 reply shares one buffer key, so only one of these reads may be
                // outstanding at a time. The packet's byte 2 is compared with the command ids held
                // in CommandFactory to pick the decoder; a packet matching none is left in the
                // buffer.
                case 176:
                    if (data[2] == CommandFactory.getInstance().featureCommand) {
                        handleFeature();
                    } else if (data[2] == CommandFactory.getInstance().allKeyCommand) {
                        handleAllKeyList();
                    } else if (data[2] == CommandFactory.getInstance().beforeKeyChangeCommand) {
                        handleBeforeKeyChangeList();
                    } else if (data[2] == CommandFactory.getInstance().turboKeyCommand) {
                        handleSupportTurboList();
                    } else if (data[2] == CommandFactory.getInstance().supportMacroCommand) {
                        handleSupportMacroList();
                    } else if (data[2] == CommandFactory.getInstance().supportStepCommand) {
                        handleSupportStepList();
                    } else if (data[2] == CommandFactory.getInstance().canChangeCommand) {
                        handleCanChangeKeyList();
                    }
                    return;
                // Reads stick settings as two seven-byte groups: six values each, then a flag
                // byte. The left flags are positions 7, 6 and 5 of byte 6, the right flags
                // positions 7 and 6 of byte 13.
                case 177: {
                    ResponseBuffer joystickBuffer = pendingResponses.get(177);
                    if (!isResponseComplete(177) || joystickBuffer == null) {
                        return;
                    }
                    int[] data1 = joystickBuffer.data;
                    String message = "读取摇杆数据==" + Arrays.toString(joystickBuffer.data);
                    // Fewer than 14 bytes give no callback; the buffer was already removed by
                    // isResponseComplete.
                    if (data1.length < 14) {
                        return;
                    }
                    int[] leftJoystick = new int[9];
                    int[] rightJoystick = new int[8];
                    leftJoystick[0] = data1[0];
                    leftJoystick[1] = data1[1];
                    leftJoystick[2] = data1[2];
                    leftJoystick[3] = data1[3];
                    leftJoystick[4] = data1[4];
                    leftJoystick[5] = data1[5];
                    leftJoystick[6] = String.valueOf(AddressChecker.toByteBits(data1[6]).charAt(7)).equals("0") ? 0 : 1;
                    leftJoystick[7] = String.valueOf(AddressChecker.toByteBits(data1[6]).charAt(6)).equals("0") ? 0 : 1;
                    leftJoystick[8] = String.valueOf(AddressChecker.toByteBits(data1[6]).charAt(5)).equals("0") ? 0 : 1;
                    rightJoystick[0] = data1[7];
                    rightJoystick[1] = data1[8];
                    rightJoystick[2] = data1[9];
                    rightJoystick[3] = data1[10];
                    rightJoystick[4] = data1[11];
                    rightJoystick[5] = data1[12];
                    rightJoystick[6] = String.valueOf(AddressChecker.toByteBits(data1[13]).charAt(7)).equals("0") ? 0 : 1;
                    rightJoystick[7] = String.valueOf(AddressChecker.toByteBits(data1[13]).charAt(6)).equals("0") ? 0 : 1;
                    if (dataListener != null) {
                        BleUtils.getInstance().setCKDevicePriorityLevel(4);
                        JSONObject jsBean = new JSONObject();
                        try {
                            jsBean.put("leftRockerMidpointDeadZone", leftJoystick[0]);
                            jsBean.put("leftRockerEdgeDeadZone", leftJoystick[1]);
                            jsBean.put("leftRockerX1", leftJoystick[2]);
                            jsBean.put("leftRockerY1", leftJoystick[3]);
                            jsBean.put("leftRockerX2", leftJoystick[4]);
                            jsBean.put("leftRockerY2", leftJoystick[5]);
                            jsBean.put("leftRockerXReverse", leftJoystick[6]);
                            jsBean.put("leftRockerYReverse", leftJoystick[7]);
                            jsBean.put("rockerExchange", leftJoystick[8]);
                            jsBean.put("rightRockerMidpointDeadZone", rightJoystick[0]);
                            jsBean.put("rightRockerEdgeDeadZone", rightJoystick[1]);
                            jsBean.put("rightRockerX1", rightJoystick[2]);
                            jsBean.put("rightRockerY1", rightJoystick[3]);
                            jsBean.put("rightRockerX2", rightJoystick[4]);
                            jsBean.put("rightRockerY2", rightJoystick[5]);
                            jsBean.put("rightRockerXReverse", rightJoystick[6]);
                            jsBean.put("rightRockerYReverse", rightJoystick[7]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dataListener.receiveDeviceRockerData(jsBean.toString());
                        return;
                    }
                    return;
                }
                // Reads trigger settings as six left values, a flag at string position 5 of byte
                // 6, then six right values. Fourteen bytes are required, although byte 13 is not
                // read.
                case 178: {
                    ResponseBuffer triggerBuffer = pendingResponses.get(178);
                    if (!isResponseComplete(178) || triggerBuffer == null) {
                        return;
                    }
                    int[] data1 = triggerBuffer.data;
                    String message = "收到扳机的回复了temp=" + Arrays.toString(triggerBuffer.data);
                    if (data1.length < 14) {
                        return;
                    }
                    int[] leftTrigger = new int[7];
                    int[] rightTrigger = new int[6];
                    leftTrigger[0] = data1[0];
                    leftTrigger[1] = data1[1];
                    leftTrigger[2] = data1[2];
                    leftTrigger[3] = data1[3];
                    leftTrigger[4] = data1[4];
                    leftTrigger[5] = data1[5];
                    leftTrigger[6] = String.valueOf(AddressChecker.toByteBits(data1[6]).charAt(5)).equals("0") ? 0 : 1;
                    rightTrigger[0] = data1[7];
                    rightTrigger[1] = data1[8];
                    rightTrigger[2] = data1[9];
                    rightTrigger[3] = data1[10];
                    rightTrigger[4] = data1[11];
                    rightTrigger[5] = data1[12];
                    if (dataListener != null) {
                        BleUtils.getInstance().setCKDevicePriorityLevel(4);
                        JSONObject jsBean = new JSONObject();
                        try {
                            jsBean.put("leftTriggerMinDeadZone", leftTrigger[0]);
                            jsBean.put("leftTriggerMaxDeadZone", leftTrigger[1]);
                            jsBean.put("leftTriggerX1", leftTrigger[2]);
                            jsBean.put("leftTriggerY1", leftTrigger[3]);
                            jsBean.put("leftTriggerX2", leftTrigger[4]);
                            jsBean.put("leftTriggerY2", leftTrigger[5]);
                            jsBean.put("triggerExchange", leftTrigger[6]);

                            jsBean.put("rightTriggerMinDeadZone", rightTrigger[0]);
                            jsBean.put("rightTriggerMaxDeadZone", rightTrigger[1]);
                            jsBean.put("rightTriggerX1", rightTrigger[2]);
                            jsBean.put("rightTriggerY1", rightTrigger[3]);
                            jsBean.put("rightTriggerX2", rightTrigger[4]);
                            jsBean.put("rightTriggerY2", rightTrigger[5]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dataListener.receiveDeviceTriggerData(jsBean.toString());
                        return;
                    }
                    return;
                }
                case 179: {
                    ResponseBuffer motorBuffer = pendingResponses.get(179);
                    if (!isResponseComplete(179) || motorBuffer == null) {
                        return;
                    }
                    int[] data1 = motorBuffer.data;
                    String message = "收到马达的回复了temp=" + Arrays.toString(motorBuffer.data);
                    if (data1 == null || data1.length < 8) {
                        return;
                    }
                    int[] motor = new int[5];
                    motor[0] = data1[0];
                    motor[1] = data1[1];
                    motor[2] = data1[2];
                    motor[3] = data1[3];
                    // Byte 7 comes first, so the four bytes form a 32-bit value with byte 4
                    // lowest; Long is needed because 32 bits can pass the int range. Example:
                    // 720000 × 5 / 60000 gives 60 minutes, and any value below 12000 gives 0.
                    long temp5 = Long.parseLong(AddressChecker.toByteBits(data1[7]) + AddressChecker.toByteBits(data1[6]) + AddressChecker.toByteBits(data1[5]) + AddressChecker.toByteBits(data1[4]), 2);
                    // stored in 5 ms units, reported in minutes
                    motor[4] = (int) (temp5 * 5 / 60000);
                    if (dataListener != null) {
                        BleUtils.getInstance().setCKDevicePriorityLevel(5);
                        JSONObject jsBean = new JSONObject();
                        try {
                            jsBean.put("motor1", motor[0]);
                            jsBean.put("motor2", motor[1]);
                            jsBean.put("motor3", motor[2]);
                            jsBean.put("motor4", motor[3]);
                            jsBean.put("autoShutdownTime", motor[4]);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dataListener.receiveDeviceMotorData(jsBean.toString());
                        return;
                    }
                    return;
                }
                case 180:
                    handleTurboData();
                    return;
                case 181:
                    handleMacroData();
                    return;
                // Builds the remapped key list by comparing the 182 reply with
                // beforeKeyChangeList; on an incomplete reply it bumps afterKeyRetry and asks
                // ConnectionState to resend.
                case 182: {
                    ResponseBuffer afterChangeBuffer = pendingResponses.get(182);
                    if (!isResponseComplete(182) || afterChangeBuffer == null) {
                        ConnectionState.getInstance().afterKeyRetry++;
                        ConnectionState.getInstance().retryAfterKeyChangeList(ConnectionState.getInstance().afterKeyRetry);
                        return;
                    }

                    afterKeyChangeList.clear();
                    int[] data1 = afterChangeBuffer.data;
                    ConnectionState.getInstance().afterKeyRetry = 0;

                    // An empty reply is reported as a copy of the original list, meaning nothing
                    // was remapped.
                    if (data1.length == 0) {
                        afterKeyChangeList.addAll(beforeKeyChangeList);
                    } else {
                        for (int item : data1) {
                            afterKeyChangeList.add(item);
                        }
                        // 0 means unchanged, a code equal to the original means reset
                        if (beforeKeyChangeList.size() > 0) {
                            // Example: before [1, 2, 3] and reply [0, 5, 3] give [1, 5, 0].
                            // Entries past the end of the before list are kept as received.
                            for (int i = 0; i < afterKeyChangeList.size() && i < beforeKeyChangeList.size(); i++) {
                                if (afterKeyChangeList.get(i) == 0) {
                                    afterKeyChangeList.set(i, beforeKeyChangeList.get(i));
                                } else if (afterKeyChangeList.get(i).equals(beforeKeyChangeList.get(i))) {
                                    afterKeyChangeList.set(i, 0);
                                }
                            }
                        }
                    }

                    if (dataListener != null) {
                        BleUtils.getInstance().setCKDevicePriorityLevel(5);
                        String message = "改键手柄支持改键 改键之后的键码解析回调=" + String.valueOf(Collections.singletonList(afterKeyChangeList));
                        dataListener.receiveDeviceAfterKeyChangeList(afterKeyChangeList);
                    }
                    return;
                }
                case 183:
                    handleLamplight();
                    return;
                case 187:
                    handleCustomData();
                    return;
                default:
                    return;
            }
        }
    }
    /**
     * Does not assign pendingResponses; that field has to be set before packets are passed in.
     */
    public DeviceDataParser() {
    }
}
