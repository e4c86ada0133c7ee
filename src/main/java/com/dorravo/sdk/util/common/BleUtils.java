/*
 * Serves as a singleton front end for a BLE controller link: most public methods either change
 * shared fields on ConnectionState and DeviceDataParser, or build an int frame and pass it to
 * BleConnectionManager.queueWrite. Single-frame commands share one layout: command byte, payload
 * checksum, sequence, source id, then payload. That array goes through CommandFactory.addChecksum
 * and toBytes. Read requests first reset their progress counter and clear the matching parser
 * list, so replies fill an empty list. Multi-packet writes prefix a length value, split the data
 * into chunks of at most 15 values numbered from 0, and store the packet count and index in
 * ConnectionState before queueing.
 */
package com.dorravo.sdk.util.common;

import ble.gatt.BleConnectionManager;
import ble.gatt.CommandFactory;
import ble.gatt.ConnectionState;
import ble.gatt.DeviceDataParser;
import sdk.core.internal.ble.util.AddressChecker;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.dorravo.sdk.interf.OnReadFeatureListener;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BleUtils {
    /**
     * Declared volatile so the double-checked locking in getInstance never hands another thread a
     * reference to a partly built object.
     */
    private static volatile BleUtils instance;

    /**
     * directModeAddress - 直连模式地址前缀
     * switchAddress - 切换器地址前缀
     * singleChipAddress - 单芯片切换器地址前缀
     * connectTimeOut_time - 连接超时时间
     */
    private final String directModeAddress = "98:B6:E9:";
    private final String switchAddress = "98:B6:ED:";
    private final String singleChipAddress = "98:B6:EC:";
    private final int connectTimeOut_time = 10000;

    /**
     * SERVER_UUID_COMMUNICATION - 服务UUID
     * CHARACTERISTIC_UUID_WRITE - 写入UUID
     * CHARACTERISTIC_UUID_READ - 读取UUID
     * CLIENT_CHARACTERISTIC_CONFIG - 客户端特征配置UUID（标准值：0x2902）
     */
    private final String SERVER_UUID_COMMUNICATION = "d7f010e0-660d-46e9-96c3-19c4148bdab5";
    private final String CHARACTERISTIC_UUID_WRITE = "d7f010e1-660d-46e9-96c3-19c4148bdab5";
    private final String CHARACTERISTIC_UUID_READ = "d7f010e2-660d-46e9-96c3-19c4148bdab5";
    private final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";


    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private BleUtils() {
    }

    /**
     * 单例工厂 - 线程安全的单例模式
     */
    public static BleUtils getInstance() {
        // The unsynchronized check skips the lock once the instance exists. The check repeated
        // inside the lock stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (BleUtils.class) {
                if (instance == null) instance = new BleUtils();
            }
        }
        return instance;
    }


    /**
     * 直连CK模式进入UI界面时调用
     * @param pri 优先级
     */
    public void UIBecomeActive(int pri) {
        //设置当前优先级, 并进入操作模式
        setCKDevicePriorityLevel(pri);
        // The priority is stored before operation mode is entered, and entering operation mode
        // sends its command at once. Anything read during that send therefore already sees the new
        // level.
        enterCKDeviceOperationMode();
    }

    /**
     * 直连CK退出UI界面时调用
     */
    public void UIBecomeInactive() {
        //设置优先级，退出操作模式
        setCKDevicePriorityLevel(6);
        // Same steps as exitCKDeviceTestMode, except that the ConnectionState queue is not flushed
        // here.
        exitCKDeviceOperationMode();
        ConnectionState.getInstance().setMode(6);
    }

    /**
     * 设备缓存数据
     */
    public void cKDeviceBeforeEffect() {
        //清空队列后，开始进入缓存模式
        ConnectionState.getInstance().flush();
        // The flush runs before the effect is switched to 0, so the caching phase begins with
        // nothing left from an earlier round.
        ConnectionState.getInstance().setEffect(0);
    }

    /**
     * 设备生效数据
     */
    public void cKDeviceAfterEffect() {
        //进入到生效模式
        ConnectionState.getInstance().setEffect(1);
    }

    /**
     * 设置设备优先级
     * @param level 优先级
     */
    public void setCKDevicePriorityLevel(int level) {
        // Plain field write on the shared state with no range check; every priority change in this
        // class goes through here.
        ConnectionState.getInstance().priorityLevel = level;
    }

    /**
     * 开始OTA
     */
    public void startOtaUpgrade() {
        //进入OTA模式，并退出操作模式
        ConnectionState.getInstance().setMode(1);
        // Only the operation flag is cleared; the priority level is left at whatever was set
        // before.
        exitCKDeviceOperationMode();
    }

    /**
     * 设备进入操作模式（如按键映射等）
     */
    public void enterCKDeviceOperationMode() {
        ConnectionState state = ConnectionState.getInstance();
        state.operationMode = true;
        // Cancels any operationRunnable still waiting on the state's handler before sending
        // directly, so an earlier scheduled run does not also fire on top of this send.
        state.handler.removeCallbacks(state.operationRunnable);
        state.sendOperationModeCommand();
    }

    /**
     * 退出操作模式
     */
    public void exitCKDeviceOperationMode() {
        // Only the flag changes. No command is sent and no handler callback is removed, so the
        // effect depends on ConnectionState reading operationMode.
        ConnectionState.getInstance().operationMode = false;
    }

    /**
     * 进入测试模式
     * @param tem 1-生效；0-缓存
     */
    public void enterCKDeviceTestMode(int tem) {
        //进入测试模式
        setCKDevicePriorityLevel(3);
        enterCKDeviceOperationMode();
        // Only the exact value 1 selects the effect mode; any other value, including out-of-range
        // ones, falls through to the cache mode, which also flushes the queue.
        if (tem == 1) {
            cKDeviceAfterEffect();
        } else {
            cKDeviceBeforeEffect();
        }
    }

    /**
     * 退出测试模式
     */
    public void exitCKDeviceTestMode() {
        //退出测试模式
        setCKDevicePriorityLevel(6);
        exitCKDeviceOperationMode();
        ConnectionState.getInstance().setMode(6);
        // The flush comes after the mode change, so the queue is emptied only once the new mode is
        // set.
        ConnectionState.getInstance().flush();
    }

    /**
     * 直连CK连接设备
     * @param context 上下文
     * @param mBluetoothDevice 设备
     */
    public void connectDevice(Context context, BluetoothDevice mBluetoothDevice) {
        // Connection work is left entirely to BleConnectionManager; this method adds no checks of
        // its own.
        BleConnectionManager.getInstance().connect(context, mBluetoothDevice, true);
    }

    /**
     * 直连CK断开连接
     * @param mBluetoothDevice 设备
     */
    public void disConnectDevice(BluetoothDevice mBluetoothDevice) {
        BleConnectionManager connectionManager = BleConnectionManager.getInstance();
        // The GATT handle is looked up by MAC address in gattMap. A null device or an address with
        // no entry makes the call do nothing, with no error.
        if (mBluetoothDevice != null) {
            BluetoothGatt gatt = connectionManager.gattMap.get(mBluetoothDevice.getAddress());
            if (gatt != null) {
                gatt.disconnect();
            }
        }
    }

    /**
     * 当前设备是否连接
     */
    public boolean currentDeviceIsConnected() {
        return BleConnectionManager.getInstance().isConnected();
    }

    /**
     * 直连CK获取设备信息
     */
    public void readDeviceInfo() {
        // The whole info request frame comes from CommandFactory, unlike the calibration and
        // rocker requests below, which are assembled field by field here.
        BleConnectionManager.getInstance().queueWrite(CommandFactory.getInstance().buildInfoRequest());
    }

    /**
     * 直连CK标定
     */
    public void enterCKDeviceSensorCalibration() {
        ConnectionState.getInstance().calibrationState = 0;
        BleConnectionManager connectionManager = BleConnectionManager.getInstance();
        int[] calibrationData = new int[8];
        calibrationData[0] = 0x1d;
        CommandFactory factory = CommandFactory.getInstance();
        // The checksum in slot 1 is computed over the same four literal values written to slots 4
        // to 7. Changing the payload means changing both places, or the checksum no longer
        // matches.
        calibrationData[1] = factory.checksum(new int[]{0x03, 0xdf, 0xab, 0x10});
        calibrationData[2] = factory.nextSequence();
        calibrationData[3] = factory.getSourceId();
        calibrationData[4] = 0x03;
        calibrationData[5] = 0xdf;
        calibrationData[6] = 0xab;
        calibrationData[7] = 0x10;
        // addChecksum runs on the complete eight-slot frame, after the payload checksum and the
        // header are already filled in.
        connectionManager.queueWrite(factory.toBytes(factory.addChecksum(calibrationData)));
    }

    /**
     * 直连CK 功能配置
     */
    public void readCKDeviceFeature() {
        setCKDevicePriorityLevel(2);
        BleConnectionManager connectionManager = BleConnectionManager.getInstance();
        int[] featureData = new int[6];
        featureData[0] = 0xb0;
        CommandFactory factory = CommandFactory.getInstance();
        int[] payload = {0x00, 0x01};
        // The sequence is stored in featureSequence as well as written to slot 2, so the value is
        // still available after this call returns.
        factory.featureSequence = factory.nextSequence();
        featureData[1] = factory.checksum(payload);
        featureData[2] = factory.featureSequence;
        featureData[3] = factory.getSourceId();
        featureData[4] = 0x00;
        featureData[5] = 0x01;
        connectionManager.queueWrite(factory.toBytes(factory.addChecksum(featureData)));
    }

    /**
     * 获取支持连发的按键List
     */
    public void readDeviceSupportTurboList() {
        // Both turbo key lists are cleared and turboListState is reset before the first request,
        // so each reply is added to empty lists.
        setCKDevicePriorityLevel(2);
        ConnectionState.getInstance().turboListState = 0;
        DeviceDataParser parser = DeviceDataParser.getInstance();
        parser.turboKeyList.clear();
        parser.turboSecondKeyList.clear();
        ConnectionState.getInstance().requestTurboList(0, 4);
    }

    /**
     * 获取支持宏的按键List
     */
    public void readDeviceSupportMacroList() {
        setCKDevicePriorityLevel(2);
        ConnectionState.getInstance().supportMacroState = 0;
        DeviceDataParser.getInstance().supportMacroKeys.clear();
        ConnectionState.getInstance().requestMacroList(0, 5);
    }

    /**
     * 获取支持宏步骤的按键List
     */
    public void readDeviceSupportStepList() {
        // When the device reports step-list support, the list is requested over BLE and
        // stepListFlag is set. Otherwise no BLE traffic is sent and a default list is built and
        // reported synchronously.
        if (ConnectionState.getInstance().supportStepFlag) {
            ConnectionState.getInstance().stepState = 0;
            DeviceDataParser.getInstance().supportStepList.clear();
            ConnectionState.getInstance().requestStepList(0, 6);
            ConnectionState.getInstance().stepListFlag = true;
        } else {
            //设备不支持读取时，使用默认步骤数
            DeviceDataParser parser = DeviceDataParser.getInstance();
            parser.supportStepList.clear();
            ConnectionState.getInstance().stepState = 0;
            // The default is eight entries, each 0x2a. If no featureListener is registered, the
            // list is still filled but nobody is told.
            for (int i = 0; i < 8; i++) {
                parser.supportStepList.add(0x2a);
            }
            OnReadFeatureListener featureListener = parser.featureListener;
            if (featureListener != null) {
                featureListener.receiveDeviceSupportStepList(parser.supportStepList);
            }
        }
    }

    /**
     * 获取设备光效
     */
    public void readDeviceLamplightData() {
        setCKDevicePriorityLevel(2);
        ConnectionState.getInstance().lamplightState = 0;
        ConnectionState.getInstance().requestLamplight(0);
    }

    /**
     * 获取设备摇杆数据
     */
    public void readDeviceRockerData() {
        setCKDevicePriorityLevel(2);
        // Drops any still-queued 0xB1 command and its pending-response entry, so repeated calls do
        // not stack duplicate requests. The Integer.valueOf boxing makes remove match by value; a
        // plain int passed to a List would be taken as an index.
        BleConnectionManager.getInstance().removeQueuedCommand(0xB1);
        DeviceDataParser.getInstance().pendingResponses.remove(Integer.valueOf(0xB1));
        BleConnectionManager connectionManager = BleConnectionManager.getInstance();
        int[] rockerData = new int[5];
        rockerData[0] = 0xb1;
        CommandFactory factory = CommandFactory.getInstance();
        // The payload is the single byte 0x00, so the frame is five slots: command, checksum,
        // sequence, source id, payload.
        rockerData[1] = factory.checksum(new int[]{0x00});
        rockerData[2] = factory.nextSequence();
        rockerData[3] = factory.getSourceId();
        rockerData[4] = 0x00;
        connectionManager.queueWrite(factory.toBytes(factory.addChecksum(rockerData)));
    }

    /**
     * 获取设备扳机数据
     */
    public void readDeviceTriggerData() {
        setCKDevicePriorityLevel(2);
        // Same purge-then-queue pattern as the rocker read, keyed on 0xB2.
        BleConnectionManager.getInstance().removeQueuedCommand(0xB2);
        DeviceDataParser.getInstance().pendingResponses.remove(Integer.valueOf(0xB2));
        BleConnectionManager connectionManager = BleConnectionManager.getInstance();
        int[] triggerData = new int[5];
        triggerData[0] = 0xb2;
        CommandFactory factory = CommandFactory.getInstance();
        triggerData[1] = factory.checksum(new int[]{0x00});
        triggerData[2] = factory.nextSequence();
        triggerData[3] = factory.getSourceId();
        triggerData[4] = 0x00;
        connectionManager.queueWrite(factory.toBytes(factory.addChecksum(triggerData)));
    }

    /**
     * 获取电机数据
     */
    public void readDeviceMotorData() {
        setCKDevicePriorityLevel(2);
        // Same purge-then-queue pattern, keyed on 0xB3.
        BleConnectionManager.getInstance().removeQueuedCommand(0xB3);
        DeviceDataParser.getInstance().pendingResponses.remove(Integer.valueOf(0xB3));
        BleConnectionManager connectionManager = BleConnectionManager.getInstance();
        int[] motorData = new int[5];
        motorData[0] = 0xb3;
        CommandFactory factory = CommandFactory.getInstance();
        motorData[1] = factory.checksum(new int[]{0x00});
        motorData[2] = factory.nextSequence();
        motorData[3] = factory.getSourceId();
        motorData[4] = 0x00;
        connectionManager.queueWrite(factory.toBytes(factory.addChecksum(motorData)));
    }

    /**
     * 获取连发数据
     */
    public void readDeviceTurboData() {
        setCKDevicePriorityLevel(2);
        DeviceDataParser parser = DeviceDataParser.getInstance();
        // Unlike the rocker, trigger and motor reads, this one also clears the two turbo state
        // lists before purging and requesting 0xB4.
        parser.turboStateFirst.clear();
        parser.turboStateSecond.clear();
        BleConnectionManager.getInstance().removeQueuedCommand(0xB4);
        DeviceDataParser.getInstance().pendingResponses.remove(Integer.valueOf(0xB4));
        BleConnectionManager connectionManager = BleConnectionManager.getInstance();
        int[] turboData = new int[5];
        turboData[0] = 0xb4;
        CommandFactory factory = CommandFactory.getInstance();
        turboData[1] = factory.checksum(new int[]{0x00});
        turboData[2] = factory.nextSequence();
        turboData[3] = factory.getSourceId();
        turboData[4] = 0x00;
        connectionManager.queueWrite(factory.toBytes(factory.addChecksum(turboData)));
    }

    /**
     * 获取设备GUID
     */
    public void readCKDeviceGuid() {
        // Unlike most other reads, the priority level is not changed here; the request simply
        // restarts at chunk 0.
        ConnectionState.getInstance().guidState = 0;
        ConnectionState.getInstance().requestGuid(0);
    }

    /**
     * 获取名字
     */
    public void readDeviceName() {
        // Restarts name reading from chunk 0 after resetting its counter; the priority level is
        // left unchanged.
        ConnectionState.getInstance().nameState = 0;
        ConnectionState.getInstance().requestName(0);
    }

    /**
     * 获取可变按键List
     */
    public void readCanChangedList() {
        ConnectionState.getInstance().canChangeState = 0;
        DeviceDataParser.getInstance().canChangeKeyList.clear();

        int i = ConnectionState.getInstance().canChangeState;
        // Uses the same 0xb0 command byte as readCKDeviceFeature but with payload {0x00, 0x07}
        // instead of {0x00, 0x01}. Its sequence is kept separately in canChangedListSequence.
        BleConnectionManager.getInstance().removeQueuedCommand(0xB0);
        DeviceDataParser.getInstance().pendingResponses.remove(Integer.valueOf(0xB0));
        BleConnectionManager connectionManager = BleConnectionManager.getInstance();
        int[] canChangedList = new int[6];
        canChangedList[0] = 0xb0;
        CommandFactory factory = CommandFactory.getInstance();
        int[] payload = {0x00, 0x07};
        factory.canChangedListSequence = factory.nextSequence();
        canChangedList[1] = factory.checksum(payload);
        canChangedList[2] = factory.canChangedListSequence;
        canChangedList[3] = factory.getSourceId();
        canChangedList[4] = 0x00;
        canChangedList[5] = 0x07;
        connectionManager.queueWrite(factory.toBytes(factory.addChecksum(canChangedList)));
    }

    /**
     * 获取全按键List
     */
    public void readDeviceAllKeyList() {
        ConnectionState.getInstance().allKeyState = 0;
        DeviceDataParser.getInstance().allKeyList.clear();
        // Clears allKeyList and restarts at chunk 0; no priority change here.
        ConnectionState.getInstance().requestAllKeys(0, 2);
    }

    /**
     * 获取自定义数据
     */
    public void readDeviceCustomData() {
        ConnectionState.getInstance().customDataState = 0;
        // Only the counter is reset and chunk 0 requested; no parser list is cleared here.
        ConnectionState.getInstance().requestCustomData(0);
    }

    /**
     * 获取生效前的按键交换数据List
     */
    public void readDeviceBeforeKeyChangeList() {
        setCKDevicePriorityLevel(2);
        ConnectionState.getInstance().beforeKeyState = 0;
        DeviceDataParser.getInstance().beforeKeyChangeList.clear();
        // Priority is set to 2, the list is cleared, and the request starts at chunk 0.
        ConnectionState.getInstance().requestBeforeKeyChange(0, 3);
    }

    /**
     * 获取生效后的按键交换数据List
     */
    public void readDeviceAfterKeyChangeList() {
        setCKDevicePriorityLevel(2);
        ConnectionState.getInstance().afterKeyState = 0;
        DeviceDataParser.getInstance().afterKeyChangeList.clear();
        // Same pattern as the before-effect list, but requestAfterKeyChange takes only the start
        // chunk.
        ConnectionState.getInstance().requestAfterKeyChange(0);
    }

    /**
     * 获取宏数据
     */
    public void readDeviceMacroData(int macroIndex) {
        setCKDevicePriorityLevel(2);
        ConnectionState.getInstance().macroState = 0;
        DeviceDataParser parser = DeviceDataParser.getInstance();
        parser.macroSteps.clear();
        parser.macroHeader.clear();
        ConnectionState state = ConnectionState.getInstance();
        // macroIndex is kept on ConnectionState so that later chunk requests for the same macro
        // can use it. The purge of 0xB5 stops a previous macro read from still being queued.
        state.macroIndex = macroIndex;
        state.macroState = 0;
        BleConnectionManager.getInstance().removeQueuedCommand(0xB5);
        DeviceDataParser.getInstance().pendingResponses.remove(Integer.valueOf(0xB5));
        // Asks for chunk 0, which is state.macroState after the reset above, of the chosen macro.
        BleConnectionManager.getInstance().queueWrite(CommandFactory.getInstance().buildMacroRequest(state.macroState, macroIndex));
    }


    /**
     * 写入交换字典, 并生成数据包
     */
    public void writeDeviceKeyChangeData(ArrayList<Integer> changeList, ArrayList<Integer> defaultList) {
        ConnectionState state = ConnectionState.getInstance();
        state.keyChangePackets = 0;
        state.keyChangeIndex = 0;

        //判断数据是否为空或相同
        boolean keyChange = false;
        // Lists are compared only when both are non-empty. The loop runs over defaultList's
        // length, so changeList must be at least that long or get(i) throws
        // IndexOutOfBoundsException.
        if (changeList.size() > 0 && defaultList.size() > 0) {
            for (int i = 0; i < defaultList.size(); i++) {
                if (!Objects.equals(changeList.get(i), defaultList.get(i))) {
                    keyChange = true;
                    break;
                }
            }
        }
        // Packet count is ceil((n + 1) / 15), the +1 being the length value added below. For
        // example, 14 keys give 29 / 15 = 1 packet holding 15 values, and 15 keys give 30 / 15 = 2
        // packets.
        state.keyChangePackets = (defaultList.size() + 15) / 15;
        state.keyChangeIndex = 0;
        //非空且不同
        if (keyChange) {
            ArrayList<Integer> tempList = new ArrayList<>();
            tempList.add(defaultList.size());
            for (int i = 0; i < defaultList.size(); i++) {
                // Per key: equal entries send 0; a default of 0 sends the changed value; any other
                // mismatch sends the default value. For example, default [3, 5, 0] and change [3,
                // 7, 9] give [3, 0, 5, 9], with the leading 3 being the list length.
                if (Objects.equals(defaultList.get(i), changeList.get(i))) {
                    tempList.add(0x00);
                } else if (defaultList.get(i) == 0x00) {
                    tempList.add(changeList.get(i));
                } else {
                    tempList.add(defaultList.get(i));
                }
            }

            // Starts at -1 so the first ++index yields packet 0. Each pass takes up to 15 values
            // from the front and removes them, so 20 values go out as packets 0 (15 values) and 1
            // (5 values).
            int index = -1;
            while (tempList.size() > 0) {
                if (tempList.size() >= 15) {
                    int[] tempData = new int[15];
                    for (int i = 0; i < 15; i++) {
                        tempData[i] = (tempList.get(i));
                    }
                    BleConnectionManager.getInstance().queueWrite(CommandFactory.getInstance().buildKeyChangePacket(tempData, ++index));
                    tempList.subList(0, 15).clear();
                } else {
                    int[] tempData = new int[tempList.size()];
                    for (int i = 0; i < tempList.size(); i++) {
                        tempData[i] = (tempList.get(i));
                    }
                    BleConnectionManager.getInstance().queueWrite(CommandFactory.getInstance().buildKeyChangePacket(tempData, ++index));
                    tempList.subList(0, tempData.length).clear();
                }
            }
        } else {
            //空或相同，则发空包
            state.keyChangePackets = 1;
            // Empty, identical or never-compared lists all lead to a single packet holding one
            // value 0, with the packet count forced to 1.
            BleConnectionManager.getInstance().queueWrite(CommandFactory.getInstance().buildKeyChangePacket(new int[1], 0));
        }
    }


    /**
     * 写入自定义数据, 并生成数据包
     */
    public void writeDeviceCustomData(ArrayList<Integer> userDefinedList) {
        ConnectionState state = ConnectionState.getInstance();
        state.customDataPackets = 0;
        state.customDataIndex = 0;
        // A null or empty list leaves both counters at 0 and queues nothing.
        if (userDefinedList != null && userDefinedList.size() != 0) {
            //首字节为数据长度，之后每包15字节
            ArrayList<Integer> tempList = new ArrayList<>();
            tempList.add(userDefinedList.size());
            tempList.addAll(userDefinedList);
            state.customDataIndex = 0;
            // Ceiling division over the list including its length prefix. For example, 29 items
            // make 30 values and 2 packets, and 30 items make 31 values and 3 packets. The length
            // prefix is the raw size, with no masking to a byte.
            state.customDataPackets = tempList.size() % 15 == 0 ? tempList.size() / 15 : tempList.size() / 15 + 1;
            int index = -1;
            while (tempList.size() > 0) {
                if (tempList.size() >= 15) {
                    int[] tempData = new int[15];
                    for (int i = 0; i < 15; i++) {
                        tempData[i] = tempList.get(i);
                    }
                    BleConnectionManager.getInstance().queueWrite(CommandFactory.getInstance().buildCustomDataPacket(tempData, ++index));
                    tempList.subList(0, 15).clear();
                } else {
                    int[] tempData = new int[tempList.size()];
                    for (int i = 0; i < tempData.length; i++) {
                        tempData[i] = tempList.get(i);
                    }
                    BleConnectionManager.getInstance().queueWrite(CommandFactory.getInstance().buildCustomDataPacket(tempData, ++index));
                    tempList.subList(0, tempData.length).clear();
                }
            }
        }
    }

    /**
     * 写入宏数据, 并生成数据包
     */
    public void writeDeviceMacroData(String macroData) {
        ConnectionState state = ConnectionState.getInstance();
        state.macroPackets = 0;
        state.macroPacketIndex = 0;
        ArrayList<ArrayList<Integer>> stepStateLists = new ArrayList<>();
        ArrayList<Integer> stepTimeList = new ArrayList<>();
        int macroIndex = 0;
        int cycleTime = 0;
        int burstMode = 0;
        int stepNumber = 0;
        try {
            // Expected keys are macroIndex, cycleTime, burstMode, stepNumber and a macroData array
            // whose objects carry stepStateList and stepTime. Missing numeric keys read as 0
            // through optInt.
            JSONObject macroJson = new JSONObject(macroData);
            JSONArray macroArray = macroJson.optJSONArray("macroData");
            macroIndex = macroJson.optInt("macroIndex");
            cycleTime = macroJson.optInt("cycleTime");
            burstMode = macroJson.optInt("burstMode");
            stepNumber = macroJson.optInt("stepNumber");
            if (macroArray != null) {
                for (int i = 0; i < macroArray.length(); i++) {
                    ArrayList<Integer> stepStates = new ArrayList<>();
                    // A macroData element that is not an object throws ClassCastException, and a
                    // step without stepStateList throws NullPointerException from requireNonNull.
                    // Neither is caught by the JSONException handler.
                    JSONObject step = (JSONObject) macroArray.get(i);
                    JSONArray stepStateArray = step.optJSONArray("stepStateList");
                    for (int j = 0; j < Objects.requireNonNull(stepStateArray).length(); j++) {
                        // The cast needs each state to be parsed as an Integer; a number parsed as
                        // Long or Double would throw ClassCastException here.
                        stepStates.add((Integer) stepStateArray.get(j));
                    }
                    stepStateLists.add(stepStates);
                    stepTimeList.add(step.optInt("stepTime"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On malformed JSON the method returns after only zeroing the packet counters, so
            // nothing is queued.
            return;
        }
        state.macroPacketIndex = 0;
        ArrayList<Integer> supportMacroKeys = DeviceDataParser.getInstance().supportMacroKeys;
        ArrayList<Integer> tempList = new ArrayList<>();
        //头部: 步骤数, 循环时间低8位, 连发模式+循环时间高4位
        int stepByte = stepNumber * 5 + 2;
        String cycleBinary = AddressChecker.toPaddedBinary(cycleTime / 5, 12);
        int cycleLow = Integer.parseInt(cycleBinary.substring(4, 12), 2);
        String burstPrefix = burstMode + "000";
        // burstMode is joined as decimal text, so only 0 or 1 parses as binary; any other digit
        // makes Integer.parseInt throw NumberFormatException.
        int cycleHigh = Integer.parseInt(burstPrefix + cycleBinary.substring(0, 4), 2);
        if (ConnectionState.instance.supportStepFlag) {
            String stepBinary = AddressChecker.toPaddedBinary(stepNumber, 9);
            // With step-list support, stepNumber is written as 9 bits. The low 8 bits replace
            // stepByte, and bit 8 goes into cycleHigh just after the burst bit. For example, 300 =
            // 100101100 gives stepByte 44 and sets that extra bit to 1.
            stepByte = Integer.parseInt(stepBinary.substring(1, 9), 2);
            String stepPrefix = burstMode + stepBinary.substring(0, 1) + "00";
            cycleHigh = Integer.parseInt(stepPrefix + cycleBinary.substring(0, 4), 2);
        }
        tempList.add(stepByte);
        tempList.add(cycleLow);
        tempList.add(cycleHigh);
        //每个步骤: 3字节按键状态 + 2字节步骤时间
        for (int i = 0; i < stepStateLists.size(); i++) {
            ArrayList<Integer> stepStates = stepStateLists.get(i);
            StringBuilder builder = new StringBuilder();
            for (int j = 0; j < supportMacroKeys.size(); j++) {
                int key = supportMacroKeys.get(j);
                String bits = "0";
                // Every supported key prepends its bits, so key 0 ends up least significant. Keys
                // 18 and 19 take 4 bits: state 0 gives 1000, and state s gives 0 followed by s - 1
                // in 3 bits, so 3 gives 0010. Other keys take one bit, set only for state 1.
                // stepStates needs at least as many entries as supportMacroKeys.
                if (key != 18 && key != 19) {
                    if (stepStates.get(j) == 1) {
                        bits = "1";
                    }
                } else {
                    bits = stepStates.get(j) == 0 ? "1000"
                            : "0" + AddressChecker.padBinary(Integer.toBinaryString(stepStates.get(j) - 1), 3);
                }
                builder.insert(0, bits);
            }
            // A bit string shorter than 24 is padded to 24, then split into three bytes with the
            // lowest byte sent first.
            if (builder.length() < 24) {
                builder = new StringBuilder(AddressChecker.padBinary(builder.toString(), 24));
            }
            int stateByte1 = Integer.parseInt(builder.substring(16, 24), 2);
            int stateByte2 = Integer.parseInt(builder.substring(8, 16), 2);
            int stateByte3 = Integer.parseInt(builder.substring(0, 8), 2);
            // stepTime / 5 as 16 bits, sent low byte first. For example, 500 gives 100, so timeLow
            // is 100 and timeHigh is 0.
            String timeBinary = AddressChecker.padBinary(Integer.toBinaryString(stepTimeList.get(i) / 5), 16);
            int timeLow = Integer.parseInt(timeBinary.substring(8, 16), 2);
            int timeHigh = Integer.parseInt(timeBinary.substring(0, 8), 2);
            tempList.add(stateByte1);
            tempList.add(stateByte2);
            tempList.add(stateByte3);
            tempList.add(timeLow);
            tempList.add(timeHigh);
        }
        state.macroPackets = tempList.size() % 15 == 0 ? tempList.size() / 15 : tempList.size() / 15 + 1;
        // With stepNumber 0 the assembled list is discarded and one packet is sent: [0, 0, 0] with
        // step support, [0] without.
        if (stepNumber == 0) {
            state.macroPackets = 1;
            int[] emptyData = {0};
            int[] packetData = ConnectionState.instance.supportStepFlag ? new int[]{0, 0, 0} : emptyData;
            BleConnectionManager.getInstance().queueWrite(CommandFactory.getInstance().buildMacroPacket(packetData, 0, macroIndex));
        } else {
            // Same chunking as the other multi-packet writes: packets numbered from 0, each
            // carrying macroIndex, with 15 values apart from the last.
            int index = -1;
            while (tempList.size() > 0) {
                if (tempList.size() >= 15) {
                    int[] tempData = new int[15];
                    for (int i = 0; i < 15; i++) {
                        tempData[i] = tempList.get(i);
                    }
                    BleConnectionManager.getInstance().queueWrite(CommandFactory.getInstance().buildMacroPacket(tempData, ++index, macroIndex));
                    tempList.subList(0, 15).clear();
                } else {
                    int[] tempData = new int[tempList.size()];
                    for (int i = 0; i < tempData.length; i++) {
                        tempData[i] = tempList.get(i);
                    }
                    BleConnectionManager.getInstance().queueWrite(CommandFactory.getInstance().buildMacroPacket(tempData, ++index, macroIndex));
                    tempList.subList(0, tempData.length).clear();
                }
            }
        }
    }

    /**
     * 写入摇杆数据, 并生成数据包
     */
    public void writeDeviceRockerData(String rockerData) {
        int length = 14;
        int[] rockerDataInt = new int[length + 1];
        // Slot 0 holds 14, the number of payload bytes that follow. A JSON parse error is only
        // printed; the remaining slots stay 0 and the frame is still sent.
        rockerDataInt[0] = 0x0e;
        try {
            JSONObject rockerDataJson = new JSONObject(rockerData);
            rockerDataInt[1] = rockerDataJson.optInt("leftRockerMidpointDeadZone");
            rockerDataInt[2] = rockerDataJson.optInt("leftRockerEdgeDeadZone");
            rockerDataInt[3] = rockerDataJson.optInt("leftRockerX1");
            rockerDataInt[4] = rockerDataJson.optInt("leftRockerY1");
            rockerDataInt[5] = rockerDataJson.optInt("leftRockerX2");
            rockerDataInt[6] = rockerDataJson.optInt("leftRockerY2");
            String exchange = rockerDataJson.optInt("rockerExchange") == 1 ? "1" : "0";
            String yReverse = rockerDataJson.optInt("leftRockerYReverse") == 1 ? "1" : "0";
            String xReverse = rockerDataJson.optInt("leftRockerXReverse") == 1 ? "1" : "0";
            // Flag byte: bit 2 is rockerExchange, bit 1 is Y reverse and bit 0 is X reverse. Each
            // is set only when the JSON value is exactly 1.
            rockerDataInt[7] = Integer.parseInt("00000" + exchange + yReverse + xReverse, 2);

            rockerDataInt[8] = rockerDataJson.optInt("rightRockerMidpointDeadZone");
            rockerDataInt[9] = rockerDataJson.optInt("rightRockerEdgeDeadZone");
            rockerDataInt[10] = rockerDataJson.optInt("rightRockerX1");
            rockerDataInt[11] = rockerDataJson.optInt("rightRockerY1");
            rockerDataInt[12] = rockerDataJson.optInt("rightRockerX2");
            rockerDataInt[13] = rockerDataJson.optInt("rightRockerY2");
            // rockerExchange is read again, so both flag bytes carry the same exchange bit.
            String exchange2 = rockerDataJson.optInt("rockerExchange") == 1 ? "1" : "0";
            String yReverse2 = rockerDataJson.optInt("rightRockerYReverse") == 1 ? "1" : "0";
            String xReverse2 = rockerDataJson.optInt("rightRockerXReverse") == 1 ? "1" : "0";
            rockerDataInt[14] = Integer.parseInt("00000" + exchange2 + yReverse2 + xReverse2, 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BleConnectionManager connectionManager = BleConnectionManager.getInstance();
        CommandFactory factory = CommandFactory.getInstance();
        // Sequence bits come from a fixed 0 rather than nextSequence, unlike the read requests.
        String sequenceBinary = AddressChecker.toPaddedBinary(0, 4);
        int[] packet = new int[19];
        packet[0] = 0x31;
        // The payload checksum covers all 15 slots, including the leading length byte. The frame
        // is 4 header slots plus 15 payload slots, 19 in all.
        packet[1] = factory.payloadChecksum(rockerDataInt);
        packet[2] = factory.packSequence(sequenceBinary);
        packet[3] = factory.getSourceId();
        for (int i = 0; i < 15; i++) {
            packet[i + 4] = rockerDataInt[i];
        }
        connectionManager.queueWrite(factory.toBytes(factory.addChecksum(packet)));
    }

    /**
     * 写入扳机数据, 并生成数据包
     */
    public void writeDeviceTriggerData(String triggerData) {
        int length = 14;
        int[] triggerDataInt = new int[length + 1];
        triggerDataInt[0] = 0x0e;
        try {
            JSONObject triggerDataJson = new JSONObject(triggerData);
            triggerDataInt[1] = triggerDataJson.optInt("leftTriggerMinDeadZone");
            triggerDataInt[2] = triggerDataJson.optInt("leftTriggerMaxDeadZone");
            triggerDataInt[3] = triggerDataJson.optInt("leftTriggerX1");
            triggerDataInt[4] = triggerDataJson.optInt("leftTriggerY1");
            triggerDataInt[5] = triggerDataJson.optInt("leftTriggerX2");
            triggerDataInt[6] = triggerDataJson.optInt("leftTriggerY2");
            String exchange = triggerDataJson.optInt("triggerExchange") == 1 ? "1" : "0";
            // The left flag byte carries only the exchange bit (bit 2); bits 1 and 0 stay 0.
            triggerDataInt[7] = Integer.parseInt("00000" + exchange + "00", 2);

            triggerDataInt[8] = triggerDataJson.optInt("rightTriggerMinDeadZone");
            triggerDataInt[9] = triggerDataJson.optInt("rightTriggerMaxDeadZone");
            triggerDataInt[10] = triggerDataJson.optInt("rightTriggerX1");
            triggerDataInt[11] = triggerDataJson.optInt("rightTriggerY1");
            triggerDataInt[12] = triggerDataJson.optInt("rightTriggerX2");
            triggerDataInt[13] = triggerDataJson.optInt("rightTriggerY2");
            String exchange2 = triggerDataJson.optInt("triggerExchange") == 1 ? "1" : "0";
            // The right flag byte takes its reverse bits from the keys rightRockerYReverse and
            // rightRockerXReverse, as the rocker write does.
            String yReverse2 = triggerDataJson.optInt("rightRockerYReverse") == 1 ? "1" : "0";
            String xReverse2 = triggerDataJson.optInt("rightRockerXReverse") == 1 ? "1" : "0";
            triggerDataInt[14] = Integer.parseInt("00000" + exchange2 + yReverse2 + xReverse2, 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BleConnectionManager connectionManager = BleConnectionManager.getInstance();
        CommandFactory factory = CommandFactory.getInstance();
        String sequenceBinary = AddressChecker.toPaddedBinary(0, 4);
        int[] packet = new int[19];
        // Same 19-slot frame layout as the rocker write, with command 0x32 and a fixed zero
        // sequence.
        packet[0] = 0x32;
        packet[1] = factory.payloadChecksum(triggerDataInt);
        packet[2] = factory.packSequence(sequenceBinary);
        packet[3] = factory.getSourceId();
        for (int i = 0; i < 15; i++) {
            packet[i + 4] = triggerDataInt[i];
        }
        connectionManager.queueWrite(factory.toBytes(factory.addChecksum(packet)));
    }

    /**
     * 写入电机数据, 并生成数据包
     */
    public void writeDeviceMotorData(String motorData) {
        int[] motorDataInt = new int[9];
        // Slot 0 holds 8, the count of following payload bytes: four motor values, then four
        // auto-shutdown bytes.
        motorDataInt[0] = 0x08;
        try {
            JSONObject motorDataJson = new JSONObject(motorData);
            motorDataInt[1] = motorDataJson.optInt("motor1");
            motorDataInt[2] = motorDataJson.optInt("motor2");
            motorDataInt[3] = motorDataJson.optInt("motor3");
            motorDataInt[4] = motorDataJson.optInt("motor4");

            // Values of 357913 or more saturate to four 255 bytes. Below that, minutes * 60000 / 5
            // is computed in long, so it cannot overflow, and the int cast keeps the low 32 bits.
            // Results above Integer.MAX_VALUE become negative ints but still yield the same
            // unsigned bytes from the bit loop.
            if (motorDataJson.optInt("autoShutdownTime") >= 357913) {
                motorDataInt[5] = 255;
                motorDataInt[6] = 255;
                motorDataInt[7] = 255;
                motorDataInt[8] = 255;
            } else {
                int autoSleep = (int) (motorDataJson.optInt("autoShutdownTime") * 60000L / 5);
                char[] binaryChar = new char[32];
                for (int i = 0; i < 32; i++) {
                    // Builds a 32-character binary string with bit i at position 31 - i. For
                    // example, 10 minutes gives 120000 = 0x0001D4C0, sent as 192, 212, 1, 0.
                    binaryChar[31 - i] = (char) (((autoSleep >> i) & 1) + '0');
                }
                String binaryString = new String(binaryChar);
                //低字节在前
                motorDataInt[5] = Integer.parseInt(binaryString.substring(24, 32), 2);
                motorDataInt[6] = Integer.parseInt(binaryString.substring(16, 24), 2);
                motorDataInt[7] = Integer.parseInt(binaryString.substring(8, 16), 2);
                motorDataInt[8] = Integer.parseInt(binaryString.substring(0, 8), 2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BleConnectionManager connectionManager = BleConnectionManager.getInstance();
        CommandFactory factory = CommandFactory.getInstance();
        String sequenceBinary = AddressChecker.toPaddedBinary(0, 4);
        int[] packet = new int[13];
        // 13-slot frame: 4 header slots plus 9 payload slots, with the checksum taken over the
        // payload including its length byte.
        packet[0] = 0x33;
        packet[1] = factory.payloadChecksum(motorDataInt);
        packet[2] = factory.packSequence(sequenceBinary);
        packet[3] = factory.getSourceId();
        for (int i = 0; i < 9; i++) {
            packet[i + 4] = motorDataInt[i];
        }
        connectionManager.queueWrite(factory.toBytes(factory.addChecksum(packet)));
    }

    /**
     * 写入光效数据, 并生成数据包
     */
    public void writeDeviceLamplightData(String lamplightData) {
        ConnectionState state = ConnectionState.getInstance();
        state.lamplightPackets = 0;
        state.lamplightIndex = 0;
        ArrayList<Integer> tempList = new ArrayList<>();
        state.lamplightIndex = 0;
        try {
            JSONArray lamplightArray = new JSONObject(lamplightData).optJSONArray("lamplight");
            // Each lamplight object adds six values: R, G, B, breathSpeed, breathSwitch and
            // brightness. A missing lamplight array throws NullPointerException, which the
            // JSONException handler does not catch.
            for (int i = 0; i < Objects.requireNonNull(lamplightArray).length(); i++) {
                JSONObject lamplight = (JSONObject) lamplightArray.get(i);
                tempList.add(lamplight.optInt("R"));
                tempList.add(lamplight.optInt("G"));
                tempList.add(lamplight.optInt("B"));
                tempList.add(lamplight.optInt("breathSpeed"));
                tempList.add(lamplight.optInt("breathSwitch"));
                tempList.add(lamplight.optInt("brightness"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //呼吸速度拆为低8位和(呼吸开关+高4位)
        for (int i = 0; i < tempList.size() / 6; i++) {
            int base = i * 6;
            int speedIndex = base + 3;
            // Speed is written as 12 bits. Slot 3 receives the low 8 bits, and slot 4 receives the
            // switch bit as bit 7 followed by the top 4 speed bits. For example, speed 300 with
            // the switch on gives 44 and 129.
            String speedBinary = AddressChecker.padBinary(Integer.toBinaryString(tempList.get(speedIndex)), 12);
            int speedLow = Integer.parseInt(speedBinary.substring(4, 12), 2);
            int switchIndex = base + 4;
            int speedHigh = Integer.parseInt((tempList.get(switchIndex) == 1 ? "1000" : "0000")
                    + speedBinary.substring(0, 4), 2);
            tempList.set(speedIndex, speedLow);
            tempList.set(switchIndex, speedHigh);
        }
        // The length prefix is the value count before insertion, so an empty array still sends one
        // packet holding 0.
        tempList.add(0, tempList.size());
        // size / 15 + 1 matches the real packet count because 6k + 1 values can never be a
        // multiple of 15. For example, 2 lights give 13 values and 1 packet.
        state.lamplightPackets = tempList.size() / 15 + 1;
        int index = -1;
        while (tempList.size() > 0) {
            if (tempList.size() >= 15) {
                int[] tempData = new int[15];
                for (int i = 0; i < 15; i++) {
                    tempData[i] = tempList.get(i);
                }
                BleConnectionManager.getInstance().queueWrite(CommandFactory.getInstance().buildLamplightPacket(tempData, ++index));
                tempList.subList(0, 15).clear();
            } else {
                int[] tempData = new int[tempList.size()];
                for (int i = 0; i < tempData.length; i++) {
                    tempData[i] = tempList.get(i);
                }
                BleConnectionManager.getInstance().queueWrite(CommandFactory.getInstance().buildLamplightPacket(tempData, ++index));
                tempList.subList(0, tempData.length).clear();
            }
        }
    }

    /**
     * 写入连发数据, 并生成数据包
     */
    public void writeDeviceTurboData(ArrayList<Integer> editComboList, ArrayList<Integer> turboDataList, int turboDuration) {
        // A null list returns without queueing anything; empty lists encode as all-zero bytes.
        if (editComboList == null || turboDataList == null) {
            return;
        }

        // Integer division, so a turboDuration of 100 gives 10 and 105 also gives 10.
        int time = turboDuration / 10;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < editComboList.size(); i++) {
            // Items are joined as decimal text with later items prepended, so item 0 ends up as
            // the least significant bit. Every item must be 0 or 1, or the binary parse throws
            // NumberFormatException. For example, [1, 0, 1] gives 101, so the first byte is 5.
            sb.insert(0, String.valueOf(editComboList.get(i)));
        }
        String s = sb.toString();
        StringBuilder buffer2 = new StringBuilder(AddressChecker.padBinary(s, 24));
        String substring2 = buffer2.substring(16, 24);
        String substring3 = buffer2.substring(8, 16);
        String substring4 = buffer2.substring(0, 8);
        int featureByte1 = Integer.parseInt(substring2, 2);
        int featureByte2 = Integer.parseInt(substring3, 2);
        int featureByte3 = Integer.parseInt(substring4, 2);

        StringBuilder sb2 = new StringBuilder();
        for (int i = 0; i < turboDataList.size(); i++) {
            sb2.insert(0, turboDataList.get(i));
        }
        String s2 = sb2.toString();
        // The second list is padded and split the same way, lowest byte first.
        String substring5 = AddressChecker.padBinary(s2, 24).substring(16, 24);
        String substring6 = AddressChecker.padBinary(s2, 24).substring(8, 16);
        String substring7 = AddressChecker.padBinary(s2, 24).substring(0, 8);
        int featureByte4 = Integer.parseInt(substring5, 2);
        int featureByte5 = Integer.parseInt(substring6, 2);
        int featureByte6 = Integer.parseInt(substring7, 2);

        // Slot 0 holds 13, the count of following values. The last four values are fixed
        // constants, not inputs.
        int[] turboDataInt = new int[]{
                0x0d, time, 0x00, 0x00,
                featureByte1, featureByte2, featureByte3,
                featureByte4, featureByte5, featureByte6,
                0x58, 0x02, 0x58, 0x02
        };
        BleConnectionManager connectionManager = BleConnectionManager.getInstance();
        CommandFactory factory = CommandFactory.getInstance();
        String sequenceBinary = AddressChecker.toPaddedBinary(0, 4);
        // 18-slot frame: 4 header slots plus the 14-value payload, with command 0x34 and a fixed
        // zero sequence.
        int[] packet = new int[18];
        packet[0] = 0x34;
        packet[1] = factory.payloadChecksum(turboDataInt);
        packet[2] = factory.packSequence(sequenceBinary);
        packet[3] = factory.getSourceId();
        for (int i = 0; i < 14; i++) {
            packet[i + 4] = turboDataInt[i];
        }
        connectionManager.queueWrite(factory.toBytes(factory.addChecksum(packet)));
    }

    /**
     * 重置出厂并生成数据包
     */
    public void writeCKDeviceResetFactory() {
        BleConnectionManager connectionManager = BleConnectionManager.getInstance();
        int[] tempResetData = new int[8];
        tempResetData[0] = 0x16;
        tempResetData[4] = 0x03;
        tempResetData[5] = 0xdf;
        tempResetData[6] = 0xa9;
        tempResetData[7] = 0x02;
        CommandFactory factory = CommandFactory.getInstance();
        // The checksum is computed from the payload slots themselves rather than from literals, so
        // slots 4 to 7 and slot 1 stay consistent if those values are edited.
        tempResetData[1] = factory.checksum(new int[]{
                tempResetData[4], tempResetData[5], tempResetData[6], tempResetData[7]});
        tempResetData[2] = factory.nextSequence();
        tempResetData[3] = factory.getSourceId();
        connectionManager.queueWrite(factory.toBytes(factory.addChecksum(tempResetData)));
    }

    /**
     * These getters expose the fixed address prefixes, timeout value and UUID strings; there are
     * no setters, so the values cannot change after construction.
     */
    public String getDirectModeAddress() {
        return directModeAddress;
    }

    public String getSwitchAddress() {
        return switchAddress;
    }

    public String getSingleChipAddress() {
        return singleChipAddress;
    }

    public int getConnectTimeOut_time() {
        return connectTimeOut_time;
    }

    public String getSERVER_UUID_COMMUNICATION() {
        return SERVER_UUID_COMMUNICATION;
    }

    public String getCHARACTERISTIC_UUID_WRITE() {
        return CHARACTERISTIC_UUID_WRITE;
    }

    public String getCHARACTERISTIC_UUID_READ() {
        return CHARACTERISTIC_UUID_READ;
    }

    public String getCLIENT_CHARACTERISTIC_CONFIG() {
        return CLIENT_CHARACTERISTIC_CONFIG;
    }
}
