/*
 * Manages one Bluetooth LE connection to a device and the encrypted command traffic over it, as a
 * shared singleton. connect opens a GATT client on a Handler after optional timeout arming, and
 * gattCallback drives the rest: it starts service discovery, enables notifications, resets the
 * shared parser state and starts the writeTask polling loop. Outgoing commands go through
 * queueWrite into writeQueue, and writeTask encrypts and writes the head every 20 ms. Incoming
 * notifications are decrypted in onCharacteristicChanged, checked against a trailing checksum and
 * handed to DeviceDataParser. Disconnects either tear the GATT down or schedule reconnectTask
 * until timeoutTask gives up.
 */
package ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.ArrayMap;

import com.dorravo.sdk.interf.OnBleConnectListener;
import com.dorravo.sdk.interf.OnButtonStatusListener;
import com.dorravo.sdk.util.common.BleUtils;

import gamepad.sdk.internal.model.DeviceInfo;
import gamepad.sdk.internal.ble.util.AddressChecker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

public class BleConnectionManager {
    /**
     * Lazily set by getInstance; the callbacks reach the manager through getInstance, so they
     * assume it is this instance.
     */
    public static BleConnectionManager instance = null;
    public BluetoothDevice device;
    public BluetoothAdapter adapter;
    public BluetoothGatt gatt;
    public final String tag = "";
    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that constructs
     * the manager; every timeout, reconnect, connect and write Runnable runs on that thread.
     */
    public final Handler handler = new Handler();
    /**
     * Keyed by MAC address and filled only in onServicesDiscovered, so an entry means services
     * were discovered; isConnected, isGattConnected and disconnectGatt all test this map.
     */
    public final ArrayMap<String, BluetoothGatt> gattMap = new ArrayMap<>();
    public OnBleConnectListener connectListener;//连接状态监听
    /**
     * Address given to the most recent connect call; compared on the next call to decide whether
     * an older GATT must be torn down, or whether a GATT already in connectedGatts should be
     * reused.
     */
    public String lastAddress = "";
    /**
     * Outgoing plaintext commands in FIFO order; byte 0 is the header matched by
     * removeQueuedCommand, byte 2 the code and byte 3 the key used by the cipher in writeTask.
     */
    public ArrayList<byte[]> writeQueue;
    /**
     * GATT clients opened by connect, newest last; timeoutTask and connect tear down the last
     * element.
     */
    public final ArrayList<BluetoothGatt> connectedGatts = new ArrayList<BluetoothGatt>();
    /**
     * Commands handed to the stack, keyed by their code byte; writeTask adds an entry per attempt
     * and onCharacteristicChanged removes the entry whose decoded code byte matches.
     */
    public HashMap<Byte, byte[]> pendingCommands;
    /**
     * Fires when neither service discovery nor cancelTimeouts happened within the configured
     * timeout; it reports the timeout, closes the newest GATT and cancels any pending reconnect,
     * which ends the reconnect loop started in handleDisconnect.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectListener != null) {
                connectListener.connectionTimeOut(device);
            }
            if (connectedGatts.size() > 0) {
                BluetoothGatt lastGatt = connectedGatts.get(connectedGatts.size() - 1);
                if (lastGatt != null) {
                    lastGatt.disconnect();
                    lastGatt.close();
                    removeGatt(lastGatt);
                }
            }
            cancelTimeouts();
            echoFlag(BleConnectionManager.this, false);
        }
    };
    /**
     * Passes false as the last argument, so a reconnect skips timeout rearming and old-GATT
     * teardown and keeps the timeout armed by the first attempt.
     */
    public Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            connect(context, device, false);
        }
    };
    /**
     * Runs on a Bluetooth binder thread, not on handler's thread, yet mutates the same fields that
     * the Handler tasks read.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        /**
         * 连接状态变化
         * @param gatt gatt
         * @param status int
         * @param newState int
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Rearming the timeout here gives service discovery its own full window;
            // onServicesDiscovered cancels it.
            if (gatt != null && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
                restartTimeout();
            } else if (gatt != null && newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect of the current device may lead to a reconnect through
                // handleDisconnect; a disconnect from any other device's GATT only tears that GATT
                // down.
                if (gatt.getDevice().getAddress().equals(device.getAddress())) {
                    BleConnectionManager.handleDisconnect(BleConnectionManager.this, gatt);
                } else {
                    disconnectGatt(gatt, gatt.getDevice());
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                BleConnectionManager.handleDisconnect(BleConnectionManager.this, gatt);
            }

        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Cancels the pending timeout and any reconnect now that the link is usable.
            BleConnectionManager.this.cancelTimeouts();
            // From here on isConnected is true for this device, which lets writeTask start
            // sending.
            gattMap.put(deviceInfo.macAddress, gatt);
            if (connectListener != null) {
                connectListener.connectionSucceeded(device);
            }
            // Iterates over the services of the manager's own gatt field, which connect set to the
            // GATT it opened.
            for (BluetoothGattService service : BleConnectionManager.this.gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if (BleUtils.getInstance().getSERVER_UUID_COMMUNICATION().equalsIgnoreCase(service.getUuid().toString()) &&
                            BleUtils.getInstance().getCHARACTERISTIC_UUID_READ().equalsIgnoreCase(characteristic.getUuid().toString())) {
                        // Notifications arrive only after the client characteristic configuration
                        // descriptor has been written as well; if the characteristic has no such
                        // descriptor it is skipped.
                        if (BleConnectionManager.this.gatt != null && BleConnectionManager.this.gatt.setCharacteristicNotification(characteristic, true)) {
                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleUtils.getInstance().getCLIENT_CHARACTERISTIC_CONFIG()));
                            if (null == descriptor) {
                                continue;
                            }
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            BleConnectionManager.this.gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
            // Before new traffic starts, stale commands and the parser state from any earlier
            // session are cleared so their replies cannot mix with the new session.
            ConnectionState connectionState = ConnectionState.getInstance();
            // 移除队列中尚未发送的查询指令
            BleConnectionManager.getInstance().removeQueuedCommand(152);
            BleConnectionManager.getInstance().removeQueuedCommand(154);
            BleConnectionManager.getInstance().removeQueuedCommand(165);
            BleConnectionManager.getInstance().removeQueuedCommand(164);
            BleConnectionManager.getInstance().removeQueuedCommand(166);
            BleConnectionManager.getInstance().removeQueuedCommand(167);
            BleConnectionManager.getInstance().removeQueuedCommand(176);
            BleConnectionManager.getInstance().removeQueuedCommand(182);
            BleConnectionManager.getInstance().removeQueuedCommand(179);
            BleConnectionManager.getInstance().removeQueuedCommand(183);
            BleConnectionManager.getInstance().removeQueuedCommand(55);
            BleConnectionManager.getInstance().removeQueuedCommand(180);
            BleConnectionManager.getInstance().removeQueuedCommand(52);
            BleConnectionManager.getInstance().removeQueuedCommand(51);
            BleConnectionManager.getInstance().removeQueuedCommand(181);
            BleConnectionManager.getInstance().removeQueuedCommand(53);
            BleConnectionManager.getInstance().removeQueuedCommand(54);
            BleConnectionManager.getInstance().removeQueuedCommand(177);
            BleConnectionManager.getInstance().removeQueuedCommand(49);
            BleConnectionManager.getInstance().removeQueuedCommand(178);
            BleConnectionManager.getInstance().removeQueuedCommand(50);
            BleConnectionManager.getInstance().removeQueuedCommand(147);
            BleConnectionManager.getInstance().removeQueuedCommand(168);
            BleConnectionManager.getInstance().removeQueuedCommand(187);
            BleConnectionManager.getInstance().removeQueuedCommand(59);
            DeviceDataParser dataParser = DeviceDataParser.getInstance();
            // Boxing with Integer.valueOf selects removal by value; on a List, a bare int would
            // call remove(int) and remove by index instead.
            dataParser.pendingResponses.remove(Integer.valueOf(152));
            dataParser.pendingResponses.remove(Integer.valueOf(154));
            dataParser.pendingResponses.remove(Integer.valueOf(165));
            dataParser.pendingResponses.remove(Integer.valueOf(164));
            dataParser.pendingResponses.remove(Integer.valueOf(166));
            dataParser.pendingResponses.remove(Integer.valueOf(167));
            dataParser.pendingResponses.remove(Integer.valueOf(176));
            dataParser.pendingResponses.remove(Integer.valueOf(182));
            dataParser.pendingResponses.remove(Integer.valueOf(179));
            dataParser.pendingResponses.remove(Integer.valueOf(183));
            dataParser.pendingResponses.remove(Integer.valueOf(55));
            dataParser.pendingResponses.remove(Integer.valueOf(180));
            dataParser.pendingResponses.remove(Integer.valueOf(52));
            dataParser.pendingResponses.remove(Integer.valueOf(51));
            dataParser.pendingResponses.remove(Integer.valueOf(181));
            dataParser.pendingResponses.remove(Integer.valueOf(53));
            dataParser.pendingResponses.remove(Integer.valueOf(54));
            dataParser.pendingResponses.remove(Integer.valueOf(177));
            dataParser.pendingResponses.remove(Integer.valueOf(49));
            dataParser.pendingResponses.remove(Integer.valueOf(178));
            dataParser.pendingResponses.remove(Integer.valueOf(50));
            dataParser.pendingResponses.remove(Integer.valueOf(147));
            dataParser.pendingResponses.remove(Integer.valueOf(168));
            dataParser.pendingResponses.remove(Integer.valueOf(187));
            dataParser.pendingResponses.remove(Integer.valueOf(59));
            // Resets every index and counter in ConnectionState together with the DeviceDataParser
            // lists they index into, so each pair starts again from zero and empty.
            connectionState.packetList.clear();
            connectionState.resetState();
            connectionState.canChangeKeyIndex = 0;
            DeviceDataParser.getInstance().canChangeKeyList.clear();
            connectionState.beforeKeyChangeIndex = 0;
            DeviceDataParser.getInstance().beforeKeyChangeList.clear();
            connectionState.afterKeyChangeIndex = 0;
            DeviceDataParser.getInstance().afterKeyChangeList.clear();
            connectionState.buttonInfoIndex = 0;
            connectionState.buttonInfoCount = 0;
            connectionState.turboKeyIndex = 0;
            DeviceDataParser.getInstance().turboKeyList.clear();
            DeviceDataParser.getInstance().turboSecondKeyList.clear();
            DeviceDataParser.getInstance().turboStateFirst.clear();
            DeviceDataParser.getInstance().turboStateSecond.clear();
            connectionState.macroKeyIndex = 0;
            DeviceDataParser.getInstance().supportMacroKeys.clear();
            connectionState.macroStepIndex = 0;
            DeviceDataParser.getInstance().macroHeader.clear();
            DeviceDataParser.getInstance().macroSteps.clear();
            connectionState.sensitivityIndex = 0;
            connectionState.sensitivityCount = 0;
            connectionState.sensitivityValue = 0;
            connectionState.keyListIndex = 0;
            connectionState.keyListCount = 0;
            connectionState.keyMapIndex = 0;
            connectionState.keyMapCount = 0;
            connectionState.keyMapValue = 0;
            DeviceDataParser.getInstance().allKeyList.clear();
            connectionState.stepSupported = false;
            connectionState.stepEnabled = false;
            connectionState.stepIndex = 0;
            DeviceDataParser.getInstance().supportStepList.clear();
            connectionState.extraIndex = 0;
            DeviceDataParser.getInstance().unusedList.clear();

            // Run off the binder thread because it sleeps before posting.
            new Thread(this::initAfterDiscovery).start();

        }

        // Waits 50 ms, then starts the writeTask loop, which reposts itself from then on, and asks
        // BleUtils to read the device name and info.
        private void initAfterDiscovery() {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.postDelayed(writeTask, 20);
            //读取设备名称和信息
            BleUtils.getInstance().readDeviceName();
            BleUtils.getInstance().readDeviceInfo();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            //解密蓝牙返回值
            //这里接收到的命令是未经解密的命令
            byte[] contentByte = characteristic.getValue();
            CommandFactory commandFactory = CommandFactory.getInstance();
            // Packets under 4 bytes lack the code and key bytes the cipher needs and are dropped
            // without touching pendingCommands.
            if (contentByte == null || contentByte.length < 4) {
                return;
            }
            int length = contentByte.length;
            byte[] decoded = new byte[length];
            // Recovers bit 1 of the inner value of byte 3 by XORing with table entry 3, choosing
            // table offset 20 when it is set and 0 otherwise, the same choice writeTask makes with
            // (enValue[3] & 2) * 10.
            int offset = ((contentByte[3] ^ commandFactory.xorTable[3]) & 2) != 0 ? 20 : 0;
            // Drops packets the tables cannot cover: a 20-byte packet at offset 20 needs xorTable
            // of at least 40 entries and keyTable of at least 15, because the body loop reads
            // keyTable up to index length - 6.
            if (offset + length > commandFactory.xorTable.length || length - 5 > commandFactory.keyTable.length) {
                return;
            }
            // First removes the table XOR over every byte, the last cipher step writeTask applied.
            for (int i = 0; i < contentByte.length; i++) {
                decoded[i] = (byte) (contentByte[i] ^ commandFactory.xorTable[offset + i]);
            }
            // Inverts writeTask's byte steps in reverse order: the key comes back from byte 3
            // alone, the code from byte 2 using that key, then bytes 0 and 1 using both, so the
            // order of these lines cannot change.
            byte key = (byte) ((decoded[3] ^ 0xdb) - 191);
            decoded[3] = key;
            byte code = (byte) ((decoded[2] ^ key) + 173);
            decoded[2] = code;
            decoded[1] ^= code + key + 155;
            decoded[0] ^= code + key - 154;
            for (int i = 4; i + 1 < length; i++) {
                decoded[i] ^= decoded[2] + decoded[3] - commandFactory.keyTable[i - 4];
            }
            DeviceDataParser dataParser = DeviceDataParser.getInstance();
            // Unsigned copies of the decoded bytes, used for the checksum and for the parser.
            int[] data = new int[length];
            for (int i = 0; i < length; i++) {
                data[i] = decoded[i] & 0xff;
            }
            // A packet failing the checksum is ignored, but its pendingCommands entry is still
            // removed below.
            int last = length - 1;
            // 最后一个字节为校验值
            if (decoded[last] == (byte) CommandFactory.getInstance().checksum(Arrays.copyOfRange(data, 0, last))) {
                int type = data[0];
                // Type 25 packets go to the parser; of the other types, only type 31 is acted on.
                if (type != 25) {
                    // length < 20 short-circuits before data[6] is read, so packets of 6 to 19
                    // bytes never read past their end; longer ones are reported only when byte 6
                    // is not 92.
                    if (type == 31 && length > 5 && (length < 20 || data[6] != 92)) {
                        ArrayList<Integer> keys = new ArrayList<>();
                        // Bytes between the 5-byte header and the checksum become the key list,
                        // e.g. a 12-byte packet yields data[5] to data[10], six values.
                        int[] payload = Arrays.copyOfRange(data, 5, last);
                        for (int i = 0; i < payload.length; i++) {
                            keys.add(Integer.valueOf(payload[i]));
                        }
                        OnButtonStatusListener listener = dataParser.buttonStatusListener;
                        if (listener != null) {
                            listener.receiveCKDeviceIssuedKey(keys);
                        }
                    }
                } else {
                    dataParser.onPacketReceived(data);
                }
            }
            // decoded[2] is the plaintext code byte, the same value writeTask used as the
            // pendingCommands key.
            pendingCommands.remove(decoded[2]);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        // Write completions are not used to pace the queue; writeTask's 20 ms polling does that.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }
    };
    public DeviceInfo deviceInfo = new DeviceInfo();
    /**
     * Double-checked locking around the first construction; later calls return the stored instance
     * without locking.
     */
    public static BleConnectionManager getInstance() {
        if (instance == null) {
            synchronized (BleConnectionManager.class) {
                if (instance == null) {
                    instance = new BleConnectionManager();
                }
            }
        }
        return instance;
    }
    public Context context;

    /**
     * Creates writeQueue and pendingCommands so queueWrite and writeTask find non-null collections
     * from the start.
     */
    public BleConnectionManager() {

        resetQueues();
    }

    /**
     * Removes gatt from connectedGatts. If services had been discovered for the current device,
     * the session is torn down and reported as failed; otherwise the attempt never completed, so
     * the GATT is closed and a reconnect is scheduled.
     */
    public static void handleDisconnect(BleConnectionManager bleConnectionManager, BluetoothGatt gatt) {
        bleConnectionManager.removeGatt(gatt);
        // The nested check repeats this same condition, so deviceInfo is replaced whenever this
        // branch runs.
        if (bleConnectionManager.isGattConnected(bleConnectionManager.device.getAddress())) {
            if (bleConnectionManager.isGattConnected(bleConnectionManager.device.getAddress())) {
                bleConnectionManager.deviceInfo = new DeviceInfo();
            }
            bleConnectionManager.disconnectGatt(gatt, bleConnectionManager.device);
        } else {
            // The reconnect opens a new gatt, so the failed one is closed.
            if (gatt != null) {
                gatt.close();
            }
            // Removing first keeps at most one reconnectTask pending, so repeated failures push
            // the next attempt 100 ms out instead of stacking attempts.
            if (bleConnectionManager.reconnectTask != null) {
                bleConnectionManager.handler.removeCallbacks(bleConnectionManager.reconnectTask);
            }
            bleConnectionManager.handler.postDelayed(bleConnectionManager.reconnectTask, 100);
        }
    }

    public static boolean echoFlag(BleConnectionManager manager, boolean flag) {
        return flag;
    }

    /**
     * Calls BluetoothGatt's hidden refresh method through reflection to clear the stack's cached
     * services; any exception, including a missing method, yields false.
     */
    public static boolean refreshGattCache(final BluetoothGatt mGatt) {
        try {
            final Method localMethod = BluetoothGatt.class.getMethod("refresh");
            if (localMethod != null) {
                localMethod.setAccessible(true);
                return (boolean) localMethod.invoke(mGatt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes every queued command whose first byte, read unsigned, equals cmdHeader; e.g. a byte
     * of 0x98 reads as 152, so headers above 127 match. Walking backwards keeps the indices of
     * unvisited entries valid after a removal.
     */
    public void removeQueuedCommand(int cmdHeader) {
        if (this.writeQueue.size() > 0) {
            for (int i = this.writeQueue.size() - 1; i >= 0; i--) {
                if (cmdHeader == (this.writeQueue.get(i)[0] & 0xFF)) {
                    this.writeQueue.remove(i);
                }
            }
        }
    }


    /**
     * removeCallbacks drops any pending writeTask before the new post, so calling this repeatedly
     * restarts the 20 ms delay.
     */
    public void queueWrite(byte[] data) {
        handler.removeCallbacks(writeTask);
        handler.postDelayed(writeTask, 20);
        if (writeQueue != null) {
            writeQueue.add(data);
        }
    }

    /**
     * Returns 0 once a connection is scheduled, -1 without an adapter, -2 for a null device, -3
     * for a null address, -4 if deviceInfo is null, -5 when a discovered GATT is reused and -6
     * when a GATT for the same last address is already open.
     */
    public int connect(Context context, BluetoothDevice device, boolean isLog) {
        synchronized (this) {
            // Only a caller-initiated attempt stores the context, clears pending tasks and, when
            // switching to a new address whose previous one never reached discovery, closes the
            // newest GATT.
            if (isLog) {
                this.context = context;
                BleConnectionManager.this.cancelTimeouts();
                if (!lastAddress.equals(device.getAddress())) {
                    if (!AddressChecker.isEmpty(lastAddress)) {
                        if (!isGattConnected(lastAddress)) {
                            if (connectedGatts.size() > 0) {
                                BluetoothGatt lastGatt = connectedGatts.get(connectedGatts.size() - 1);
                                if (lastGatt != null) {
                                    lastGatt.disconnect();
                                    lastGatt.close();
                                    removeGatt(lastGatt);
                                }
                            }
                        }
                    }
                }
            }

            if (adapter == null) {
                adapter = BluetoothAdapter.getDefaultAdapter();
            }
            if (adapter == null) {
                return -1;
            }
            if (device == null) {
                return -2;
            }
            String addr = device.getAddress();
            if (addr == null) {
                return -3;
            }
            // Every attempt discards queued and pending commands.
            resetQueues();
            if (deviceInfo == null) {
                return -4;
            }
            // Takes the adapter's device object for the address rather than the passed one, and
            // rebuilds deviceInfo from the passed device.
            this.device = adapter.getRemoteDevice(addr);
            deviceInfo = new DeviceInfo();
            deviceInfo.deviceName = device.getName();
            deviceInfo.macAddress = device.getAddress();

            // The timeout is armed only for caller-initiated attempts; reconnects reuse it.
            if (isLog) {
                restartTimeout();
            }
            // A GATT that already completed discovery is reused and discovery is rerun, so
            // onServicesDiscovered resets state again without a new connection.
            if (gattMap.get(device.getAddress()) != null) {
                gatt = gattMap.get(device.getAddress());
                Objects.requireNonNull(gattMap.get(device.getAddress())).discoverServices();
                return -5;
            } else if ((!AddressChecker.isEmpty(lastAddress)) && (lastAddress.equals(device.getAddress()))) {
                // Same address and a GATT for it is still in connectedGatts: no second client is
                // opened.
                if (hasGattFor(device)) {
                    return -6;
                }
            }

            int delayTime = 0;
            // Addresses starting with the prefix from getSwitchAddress get a 50 ms delay before
            // connecting; all others connect on the next handler turn.
            if (addr.startsWith(BleUtils.getInstance().getSwitchAddress())) {
                delayTime = 50;
            }
            // Runs later on handler's thread, so gatt is assigned after connect has already
            // returned 0; autoConnect is false and the LE transport is forced.
            handler.postDelayed(() -> {
                gatt = this.device.connectGatt(this.context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                if (gattMap.get(this.device.getAddress()) == null) {
                    connectedGatts.add(gatt);
                }
            }, delayTime);
            // Recorded at scheduling time, before the connection exists.
            lastAddress = device.getAddress();
            return 0;
        }
    }

    /**
     * Only a device that had reached discovery is removed from gattMap and reported as failed;
     * connected is cleared only when a listener is set. The GATT is then refreshed, closed and
     * dropped from connectedGatts whether or not it was in the map.
     */
    public final void disconnectGatt(BluetoothGatt gatt, BluetoothDevice device) {
        if (gattMap.get(device.getAddress()) != null) {
            gattMap.remove(gatt.getDevice().getAddress());
            if (connectListener != null) {
                ConnectionState.getInstance().connected = false;
                connectListener.connectionFailed(device);
            }
        }
        if (gatt != null) {
            try {
                refreshGattCache(gatt);
                gatt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            removeGatt(gatt);
        }
    }

    /**
     * True only after service discovery for the current device and until disconnectGatt removes
     * it; false before any connect.
     */
    public boolean isConnected() {
        return device == null ? false : gattMap.get(device.getAddress()) != null;
    }

    /**
     * Matches by address, so any open client for the device counts, discovered or not.
     */
    public final boolean hasGattFor(BluetoothDevice device) {
        if (connectedGatts.size() > 0) {
            for (BluetoothGatt connectedGatt : connectedGatts) {
                if (connectedGatt.getDevice().getAddress().equals(device.getAddress())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Empty addresses never count as connected.
     */
    public boolean isGattConnected(String macAddress) {
        return !(AddressChecker.isEmpty(macAddress)) && gattMap.get(macAddress) != null;
    }

    public final void removeGatt(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt == null) {
            return;
        }
        connectedGatts.remove(bluetoothGatt);
    }

    /**
     * Replaces both collections instead of clearing them, so a list reference obtained earlier no
     * longer sees new commands.
     */
    public void resetQueues() {
        writeQueue = new ArrayList<>();
        pendingCommands = new HashMap<Byte, byte[]>();
    }

    /**
     * Polls every 20 ms on handler's thread. It sends at most one command per tick and removes it
     * only when writeCharacteristic accepts it, so a rejected write is retried at the next tick.
     */
    public final Runnable writeTask = new Runnable() {
        @Override
        public void run() {
            if (writeQueue.size() > 0 && isConnected()) {
                byte[] value = writeQueue.get(0);
                if (value.length >= 3) {
                    // Recorded on each attempt, so a retried command overwrites its own entry.
                    pendingCommands.put(value[2], value);
                    if (gatt != null) {
                        BluetoothGattService service = gatt.getService(UUID.fromString(BleUtils.getInstance().getSERVER_UUID_COMMUNICATION()));
                        if (service == null) {
                        } else {
                            BluetoothGattCharacteristic mWriteCharacteristic = service.getCharacteristic(UUID.fromString(BleUtils.getInstance().getCHARACTERISTIC_UUID_WRITE()));
                            if (mWriteCharacteristic == null) {
                            } else {
                                // 加密指令
                                CommandFactory commandFactory = CommandFactory.getInstance();
                                int length = value.length;
                                byte[] enValue = new byte[length];
                                // Forward cipher: bytes 0 and 1 are XORed with sums of code, key
                                // and fixed constants, byte 2 is shifted and XORed with the key,
                                // and byte 3 depends on the key alone, which lets the receiver
                                // recover the key first.
                                byte first = value[0];
                                byte code = value[2];
                                byte key = value[3];
                                enValue[0] = (byte) (first ^ code + key - 154);
                                enValue[1] = (byte) (value[1] ^ code + key + 155);
                                enValue[2] = (byte) (code - 173 ^ key);
                                enValue[3] = (byte) (key + 191 ^ 0xdb);
                                // Body bytes 4 to length - 2 use the plaintext code and key with
                                // keyTable, as onCharacteristicChanged expects.
                                for (int i = 4; i + 1 < value.length; i++) {
                                    enValue[i] = (byte) (value[i] ^ value[2] + value[3] - commandFactory.keyTable[i - 4]);
                                }
                                // The checksum byte skips the keyed step and is only masked by the
                                // table XOR below.
                                enValue[value.length - 1] = value[value.length - 1];
                                // Bit 1 of the encrypted byte 3 picks table offset 0 or 20, e.g. a
                                // 10-byte command with the bit set uses xorTable entries 20 to 29.
                                int offset = (enValue[3] & 2) * 10;
                                for (int i = 0; i < length; i++) {
                                    enValue[i] ^= commandFactory.xorTable[offset + i];
                                }
                                mWriteCharacteristic.setValue(enValue);
                                boolean result = gatt.writeCharacteristic(mWriteCharacteristic);
                                if (result) {
                                    if (writeQueue.size() >= 1) {
                                        writeQueue.remove(0);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reposted on every run, even when nothing was sent, so the loop continues for the
            // life of the handler.
            handler.postDelayed(writeTask, 20);
        }
    };

    /**
     * Replaces any pending timeout so only one is ever scheduled, with the delay from BleUtils.
     */
    public final void restartTimeout() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        handler.postDelayed(timeoutTask, BleUtils.getInstance().getConnectTimeOut_time());
    }

    /**
     * Called on success, on a new caller-initiated connect and from timeoutTask itself, stopping
     * both the timeout and any scheduled reconnect.
     */
    public final void cancelTimeouts() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        if (reconnectTask != null) {
            handler.removeCallbacks(reconnectTask);
        }
    }
}
