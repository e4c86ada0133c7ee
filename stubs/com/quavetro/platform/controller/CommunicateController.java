// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.quavetro.platform.kr.model.MacroPoint;
import com.quavetro.platform.kr.model.MacroRockerLinear;
import com.quavetro.platform.kr.response.BaseRsp;
import com.quavetro.platform.kr.response.BurstSupportRsp;
import com.quavetro.platform.kr.response.MacroHandleConfigRsp;
import com.quavetro.platform.kr.response.MacroMappingKeyRsp;
import com.quavetro.platform.kr.response.MacroSubConfigRsp;
import com.quavetro.platform.kr.response.MacroSupportRsp;
import com.quavetro.platform.kr.response.MapperSettingRsp;
import com.quavetro.platform.kr.response.MapperSupportRsp;
import com.quavetro.platform.kr.response.QueryHandleInfoRsp;
import com.quavetro.platform.kr.response.QueryHandleModeRsp;
import com.quavetro.platform.kr.response.QueryHandleTimeRsp;
import com.quavetro.platform.kr.response.RecordSupportRsp;
import com.quavetro.platform.listener.BluetoothStateListener;
import com.quavetro.platform.listener.CommunicateCallback;
import com.quavetro.platform.listener.OnModeListener;
import com.quavetro.platform.listener.UpgradeCallBack;
import com.quavetro.platform.manager.BLERxManager;
import com.quavetro.platform.simulation.SimulatedGMacroDevice;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Requests to the gamepad. Each request is handled in order on the main looper against the simulated device
 * (SimulatedGMacroDevice): a query reads its state, a set changes it. Without a complete link every request
 * fails with NOT_CONNECTED. Set callbacks are typed CommunicateCallback<?> because the app passes both
 * CommunicateCallback<BaseRsp> and CommunicateCallback<Boolean>: a callback declared over Boolean receives
 * Boolean.TRUE, any other a BaseRsp.
 */
public final class CommunicateController {
    public static final int STATUS_OK = 0;
    public static final int NOT_CONNECTED = -1;
    public static final int REJECTED = 1;
    public static final int NOT_ALLOWED_NOW = 2;

    private static final CommunicateController INSTANCE = new CommunicateController();

    private final SimulatedGMacroDevice device = SimulatedGMacroDevice.getInstance();
    private volatile int connectTimeOut = 10000;
    private volatile BluetoothStateListener stateListener;
    private volatile UpgradeCallBack upgradeCallBack;
    private volatile OnModeListener modeListener;

    private CommunicateController() {
        device.setReportListener(rsp -> post(() -> {
            OnModeListener l = modeListener;
            if (l != null && BLERxManager.getInstance().isConnected()) {
                l.onModeEvent(rsp);
            }
        }));
    }

    public static CommunicateController getInstance() {
        return INSTANCE;
    }

    // ---- link ----

    public void setConnectTimeOut(int timeOutMs) {
        this.connectTimeOut = timeOutMs;
    }

    public void connect(Context context, String mac) {
        BLERxManager.getInstance().connect(context, mac, connectTimeOut, (address, status) -> {
            BluetoothStateListener l = stateListener;
            if (l != null) {
                l.connectStatus(address, status);
            }
        });
    }

    public void registerConnectStateListener(BluetoothStateListener listener) {
        this.stateListener = listener;
    }

    /** Kept for firmware upgrades; the app starts none through this controller. */
    public void registerUpgradeListener(UpgradeCallBack callBack) {
        this.upgradeCallBack = callBack;
    }

    /** Receives the input reports the device sends while in test mode (switchHandleMode(0x82)). */
    public void registerModeListener(OnModeListener listener) {
        this.modeListener = listener;
    }

    public void switchToUsb() {
        post(() -> device.setTransport(SimulatedGMacroDevice.TRANSPORT_USB));
    }

    public void switchToBluetooth() {
        post(() -> device.setTransport(SimulatedGMacroDevice.TRANSPORT_BLUETOOTH));
    }

    // ---- queries ----

    public void queryDeviceInfo(CommunicateCallback<QueryHandleInfoRsp> callback) {
        query("queryDeviceInfo", callback, SimulatedGMacroDevice::readDeviceInfo);
    }

    public void queryHandleMode(CommunicateCallback<QueryHandleModeRsp> callback) {
        query("queryHandleMode", callback, SimulatedGMacroDevice::readMode);
    }

    public void queryMapperSettingHandleKey(CommunicateCallback<MapperSettingRsp> callback) {
        query("queryMapperSettingHandleKey", callback, SimulatedGMacroDevice::readRemappableKeys);
    }

    public void queryMapperInfo(CommunicateCallback<MacroMappingKeyRsp> callback) {
        query("queryMapperInfo", callback, SimulatedGMacroDevice::readKeyMappings);
    }

    public void queryHandleInfo(CommunicateCallback<MacroHandleConfigRsp> callback) {
        query("queryHandleInfo", callback, SimulatedGMacroDevice::readHandleConfig);
    }

    public void queryBurstHandleKey(CommunicateCallback<BurstSupportRsp> callback) {
        query("queryBurstHandleKey", callback, SimulatedGMacroDevice::readTurboSupport);
    }

    public void queryMacroHandleKey(CommunicateCallback<MacroSupportRsp> callback) {
        query("queryMacroHandleKey", callback, SimulatedGMacroDevice::readMacroKeys);
    }

    public void queryChildHandleKey(CommunicateCallback<RecordSupportRsp> callback) {
        query("queryChildHandleKey", callback, SimulatedGMacroDevice::readRecordableKeys);
    }

    public void queryHandleTime(CommunicateCallback<QueryHandleTimeRsp> callback) {
        query("queryHandleTime", callback, SimulatedGMacroDevice::readTimeLimits);
    }

    public void queryMacroInfo(CommunicateCallback<MacroSubConfigRsp> callback) {
        query("queryMacroInfo", callback, SimulatedGMacroDevice::readMacros);
    }

    public void queryMapperHandleKey(CommunicateCallback<MapperSupportRsp> callback) {
        query("queryMapperHandleKey", callback, SimulatedGMacroDevice::readTouchMappableKeys);
    }

    // ---- sets ----

    public void setMacroKeyMapping(int originalKey, int mappedKey, CommunicateCallback<?> callback) {
        command("setMacroKeyMapping", callback, d -> d.remapKey(originalKey, mappedKey));
    }

    public void setMacroKey(int value, int index, int cycle, int keepTime, int intervalTime, int[] childKeys,
                            CommunicateCallback<?> callback) {
        int[] keys = childKeys == null ? null : childKeys.clone();
        command("setMacroKey", callback, d -> d.setMacroStep(value, index, cycle, keepTime, intervalTime, keys));
    }

    public void setMacroCycleTime(int keyCode, int cycleTime, CommunicateCallback<?> callback) {
        command("setMacroCycleTime", callback, d -> d.setMacroCycleTime(keyCode, cycleTime));
    }

    public void setMacroBurst(int keyCode, int method, int speed, CommunicateCallback<?> callback) {
        command("setMacroBurst", callback, d -> d.setTurbo(keyCode, method, speed));
    }

    public void setMacroRocker(MacroRockerLinear rocker, CommunicateCallback<?> callback) {
        MacroRockerLinear copy = copyOf(rocker);
        command("setMacroRocker", callback, d -> d.setStickRanges(copy));
    }

    public void setMacroRockerPoint(int method, int maxLength, List<MacroPoint> points, CommunicateCallback<?> callback) {
        List<MacroPoint> copy = copyOf(points);
        command("setMacroRockerPoint", callback, d -> d.setStickCurve(method, maxLength, copy));
    }

    public void setMacroTrigger(int leftStart, int leftEnd, int rightStart, int rightEnd, CommunicateCallback<?> callback) {
        command("setMacroTrigger", callback, d -> d.setTriggerRanges(leftStart, leftEnd, rightStart, rightEnd));
    }

    public void setMacroTriggerPoint(int method, int maxLength, List<MacroPoint> points, CommunicateCallback<?> callback) {
        List<MacroPoint> copy = copyOf(points);
        command("setMacroTriggerPoint", callback, d -> d.setTriggerCurve(method, maxLength, copy));
    }

    public void setMacroVibration(int left, int right, CommunicateCallback<?> callback) {
        command("setMacroVibration", callback, d -> d.setVibration(left, right));
    }

    public void vibrationTest(int left, int right, CommunicateCallback<?> callback) {
        command("vibrationTest", callback, d -> d.vibrate(left, right));
    }

    public void startMacroInfo(CommunicateCallback<?> callback) {
        command("startMacroInfo", callback, SimulatedGMacroDevice::beginConfig);
    }

    public void completeMacroInfo(CommunicateCallback<?> callback) {
        command("completeMacroInfo", callback, SimulatedGMacroDevice::endConfig);
    }

    public void resetFirmware(CommunicateCallback<?> callback) {
        command("resetFirmware", callback, SimulatedGMacroDevice::restoreDefaults);
    }

    public void switchHandleMode(int mode, CommunicateCallback<?> callback) {
        command("switchHandleMode", callback, d -> d.setMode(mode));
    }

    public void setScreenSize(int orientation, int width, int height, CommunicateCallback<?> callback) {
        command("setScreenSize", callback, d -> d.setScreenSize(orientation, width, height));
    }

    public void setKeyMapping(int type, long keyCode, int x, int y, int range, int sensitivity, int x1, int y1,
                              int attribute, int page, CommunicateCallback<?> callback) {
        SimulatedGMacroDevice.TouchMapping mapping =
                new SimulatedGMacroDevice.TouchMapping(type, keyCode, x, y, range, sensitivity, x1, y1, attribute, page);
        command("setKeyMapping", callback, d -> d.addTouchMapping(mapping));
    }

    public void keyMappingEnd(int page, int packet, CommunicateCallback<?> callback) {
        command("keyMappingEnd", callback, d -> d.commitTouchMappings(page, packet));
    }

    // ---- plumbing ----

    // The arguments are copied when the request is made, as a request frame would be.
    private static List<MacroPoint> copyOf(List<MacroPoint> points) {
        if (points == null) return null;
        List<MacroPoint> out = new ArrayList<>();
        for (MacroPoint p : points) out.add(p == null ? null : p.copy());
        return out;
    }

    private static MacroRockerLinear copyOf(MacroRockerLinear r) {
        if (r == null) return null;
        MacroRockerLinear c = new MacroRockerLinear();
        c.setLeftMin(r.getLeftMin());
        c.setLeftMax(r.getLeftMax());
        c.setRightMin(r.getRightMin());
        c.setRightMax(r.getRightMax());
        c.setExchangeLx(r.getExchangeLx());
        c.setExchangeLy(r.getExchangeLy());
        c.setExchangeRx(r.getExchangeRx());
        c.setExchangeRy(r.getExchangeRy());
        return c;
    }

    private <T> void query(String name, CommunicateCallback<T> callback, Function<SimulatedGMacroDevice, T> read) {
        post(() -> {
            if (!BLERxManager.getInstance().isConnected()) {
                fail(callback, NOT_CONNECTED, name + ": device not connected");
                return;
            }
            T rsp = read.apply(device);
            succeed(callback, rsp);
        });
    }

    private void command(String name, CommunicateCallback<?> callback, Consumer<SimulatedGMacroDevice> action) {
        post(() -> {
            if (!BLERxManager.getInstance().isConnected()) {
                fail(callback, NOT_CONNECTED, name + ": device not connected");
                return;
            }
            try {
                action.accept(device);
            } catch (IllegalArgumentException e) {
                fail(callback, REJECTED, name + ": " + e.getMessage());
                return;
            } catch (IllegalStateException e) {
                fail(callback, NOT_ALLOWED_NOW, name + ": " + e.getMessage());
                return;
            }
            succeed(callback, isBooleanCallback(callback) ? Boolean.TRUE : new BaseRsp(STATUS_OK));
        });
    }

    @SuppressWarnings("unchecked")
    private static void succeed(CommunicateCallback<?> callback, Object value) {
        if (callback == null) return;
        CommunicateCallback<Object> c = (CommunicateCallback<Object>) callback;
        c.response(value);
        c.onSuccess(value);
        c.complete(STATUS_OK);
    }

    private static void fail(CommunicateCallback<?> callback, int code, String msg) {
        if (callback == null) return;
        callback.onFail(code, msg);
        callback.complete(code);
    }

    /** Whether the callback's class implements CommunicateCallback<Boolean> (read from its generic signature). */
    private static boolean isBooleanCallback(CommunicateCallback<?> callback) {
        if (callback == null) return false;
        for (Class<?> k = callback.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            for (Type t : k.getGenericInterfaces()) {
                if (t instanceof ParameterizedType p && p.getRawType() == CommunicateCallback.class) {
                    return p.getActualTypeArguments()[0] == Boolean.class;
                }
            }
        }
        return false;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
