// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.simulation;

import com.quavetro.platform.kr.model.BurstSupportEvent;
import com.quavetro.platform.kr.model.HandleTime;
import com.quavetro.platform.kr.model.MacroMapping;
import com.quavetro.platform.kr.model.MacroPoint;
import com.quavetro.platform.kr.model.MacroRocker2;
import com.quavetro.platform.kr.model.MacroRockerLinear;
import com.quavetro.platform.kr.model.MacroSubEvent;
import com.quavetro.platform.kr.model.MacroTouchEvent;
import com.quavetro.platform.kr.model.MacroTrigger2;
import com.quavetro.platform.kr.model.MacroVibrate;
import com.quavetro.platform.kr.model.SupportEvent;
import com.quavetro.platform.kr.model.TestModeEvent;
import com.quavetro.platform.kr.model.TorrentHair;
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
import com.quavetro.platform.kr.response.TestModeEventRsp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * The simulated GMACRO gamepad behind CommunicateController: its settings live in memory, every set changes
 * them and every query reads them back. A rejected set throws IllegalArgumentException (bad value) or
 * IllegalStateException (not allowed now); the controller turns that into onFail/complete(code).
 * Tests feed input with pressKey/releaseKey/setKeysDown/setSticks/setTriggers; in test mode (0x82) every
 * change is sent as a TestModeEventRsp.
 */
public final class SimulatedGMacroDevice {
    public static final int MODE_TOUCH = 0x80;
    public static final int MODE_TOUCH_SETUP = 0x81;
    public static final int MODE_TEST = 0x82;
    public static final int MODE_GAMEPAD = 0x84;
    public static final String TRANSPORT_BLUETOOTH = "bluetooth";
    public static final String TRANSPORT_USB = "usb";
    public static final String DEFAULT_FIRMWARE_VERSION = "1.0.0";

    // Fixed by the hardware.
    private static final int[] REMAPPABLE_KEYS = {0xA0, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6, 0xA7, 0xA8, 0xA9, 0xAA, 0xAB, 0xD1, 0xD2, 0xD3, 0xD4};
    private static final int[] TURBO_KEYS = {0xA0, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0xA7, 0xA8};
    private static final int TURBO_MIN_RATE = 5;
    private static final int TURBO_MAX_RATE = 30;
    private static final int[] MACRO_KEYS = {0x01, 0x02, 0x03, 0x04};
    /** 0xD0 stands for the whole D-pad, 0xE0/0xF0 for all directions of a stick. */
    private static final int[] RECORDABLE_KEYS = {0xA0, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6, 0xA7, 0xA8, 0xA9, 0xAA, 0xAB, 0xD0, 0xE0, 0xF0};
    private static final int[] TOUCH_MAPPABLE_KEYS = {0xA0, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6, 0xA7, 0xA8, 0xA9, 0xAA, 0xAB, 0xD1, 0xD2, 0xD3, 0xD4, 0xE0, 0xF0};
    private static final int[] PHYSICAL_KEYS = {0xA0, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6, 0xA7, 0xA8, 0xA9, 0xAA, 0xAB, 0xAD, 0xD1, 0xD2, 0xD3, 0xD4, 0x01, 0x02, 0x03, 0x04};
    private static final int MAX_KEEP_TIME = 60000;
    private static final int MAX_INTERVAL_TIME = 60000;
    private static final int MAX_CYCLE_TIME = 20475;
    private static final int MAX_MACRO_STEPS = 60;
    private static final int STICK_LEFT = 0x0D;
    private static final int STICK_RIGHT = 0x0E;
    private static final int TRIGGER_LEFT = 3;
    private static final int TRIGGER_RIGHT = 4;

    private static final SimulatedGMacroDevice INSTANCE = new SimulatedGMacroDevice();

    public static SimulatedGMacroDevice getInstance() {
        return INSTANCE;
    }

    /** One screen-mapping entry as sent by setKeyMapping. */
    public record TouchMapping(int type, long keyCode, int x, int y, int range, int sensitivity,
                               int x1, int y1, int attribute, int page) {
    }

    private static final class Macro {
        int cycle;
        int cycleTime;
        final TreeMap<Integer, MacroSubEvent> steps = new TreeMap<>();
    }

    private static final class Stick {
        int start;
        int termination;
        boolean exchangeX;
        boolean exchangeY;
        List<MacroPoint> points;
    }

    // Settings (restoreDefaults)
    private final Map<Integer, Integer> keyMappings = new LinkedHashMap<>();
    private final Map<Integer, TorrentHair> torrents = new LinkedHashMap<>();
    private final Stick leftStick = new Stick();
    private final Stick rightStick = new Stick();
    private final Stick leftTrigger = new Stick();
    private final Stick rightTrigger = new Stick();
    private int vibrationLeft;
    private int vibrationRight;
    private final TreeMap<Integer, Macro> macros = new TreeMap<>();
    private int screenOrientation;
    private int screenWidth;
    private int screenHeight;
    private final Map<Integer, List<TouchMapping>> touchPages = new TreeMap<>();

    // Runtime state
    private String firmwareVersion = DEFAULT_FIRMWARE_VERSION;
    private int mode = MODE_GAMEPAD;
    private String transport = TRANSPORT_BLUETOOTH;
    private boolean configSession;
    private final Set<Integer> keysWrittenInSession = new LinkedHashSet<>();
    private final List<TouchMapping> pendingTouchMappings = new ArrayList<>();
    private int[] lastVibrationTest = {0, 0};
    private final Set<Integer> keysDown = new LinkedHashSet<>();
    private int lx = 128, ly = 128, rx = 128, ry = 128, lt = 0, rt = 0;
    private Consumer<TestModeEventRsp> reportListener;

    private SimulatedGMacroDevice() {
        restoreDefaults();
    }

    /** Back to the state of a new device: default settings, gamepad mode, Bluetooth, nothing held. */
    public synchronized void reset() {
        restoreDefaults();
        firmwareVersion = DEFAULT_FIRMWARE_VERSION;
        mode = MODE_GAMEPAD;
        transport = TRANSPORT_BLUETOOTH;
        configSession = false;
        keysWrittenInSession.clear();
        pendingTouchMappings.clear();
        lastVibrationTest = new int[]{0, 0};
        keysDown.clear();
        lx = ly = rx = ry = 128;
        lt = rt = 0;
    }

    /** Factory settings (resetFirmware). The handle mode and the link are kept. */
    public synchronized void restoreDefaults() {
        keyMappings.clear();
        torrents.clear();
        initStick(leftStick, 5, 95);
        initStick(rightStick, 5, 95);
        initStick(leftTrigger, 5, 95);
        initStick(rightTrigger, 5, 95);
        vibrationLeft = 70;
        vibrationRight = 70;
        macros.clear();
        screenOrientation = 0;
        screenWidth = 0;
        screenHeight = 0;
        touchPages.clear();
    }

    private static void initStick(Stick s, int start, int termination) {
        s.start = start;
        s.termination = termination;
        s.exchangeX = false;
        s.exchangeY = false;
        s.points = new ArrayList<>(List.of(new MacroPoint(33, 33), new MacroPoint(66, 66)));
    }

    /** The link to the app dropped: the device leaves app-driven modes and drops unfinished transfers. */
    public synchronized void onLinkLost() {
        mode = MODE_GAMEPAD;
        configSession = false;
        keysWrittenInSession.clear();
        pendingTouchMappings.clear();
    }

    public synchronized void setReportListener(Consumer<TestModeEventRsp> listener) {
        this.reportListener = listener;
    }

    // ---- queries ----

    public synchronized QueryHandleInfoRsp readDeviceInfo() {
        return new QueryHandleInfoRsp(firmwareVersion);
    }

    public synchronized QueryHandleModeRsp readMode() {
        return new QueryHandleModeRsp(mode);
    }

    public synchronized MapperSettingRsp readRemappableKeys() {
        return new MapperSettingRsp(REMAPPABLE_KEYS);
    }

    public synchronized MacroMappingKeyRsp readKeyMappings() {
        List<MacroMapping> list = new ArrayList<>();
        keyMappings.forEach((from, to) -> list.add(new MacroMapping(from, to)));
        return new MacroMappingKeyRsp(list);
    }

    public synchronized MacroHandleConfigRsp readHandleConfig() {
        MacroRocker2 rocker = new MacroRocker2(leftStick.start, leftStick.termination, rightStick.start, rightStick.termination,
                leftStick.exchangeX, leftStick.exchangeY, rightStick.exchangeX, rightStick.exchangeY,
                leftStick.points, rightStick.points, false);
        MacroTrigger2 trigger = new MacroTrigger2(leftTrigger.start, leftTrigger.termination, rightTrigger.start, rightTrigger.termination,
                leftTrigger.points, rightTrigger.points);
        return new MacroHandleConfigRsp(new ArrayList<>(torrents.values()), rocker, trigger, new MacroVibrate(vibrationLeft, vibrationRight));
    }

    public synchronized BurstSupportRsp readTurboSupport() {
        return new BurstSupportRsp(new BurstSupportEvent(TURBO_KEYS, TURBO_MIN_RATE, TURBO_MAX_RATE, true));
    }

    public synchronized MacroSupportRsp readMacroKeys() {
        return new MacroSupportRsp(new SupportEvent(MACRO_KEYS));
    }

    public synchronized RecordSupportRsp readRecordableKeys() {
        return new RecordSupportRsp(new SupportEvent(RECORDABLE_KEYS));
    }

    public synchronized MapperSupportRsp readTouchMappableKeys() {
        return new MapperSupportRsp(new SupportEvent(TOUCH_MAPPABLE_KEYS));
    }

    public synchronized QueryHandleTimeRsp readTimeLimits() {
        return new QueryHandleTimeRsp(new HandleTime(MAX_KEEP_TIME, MAX_INTERVAL_TIME, MAX_CYCLE_TIME));
    }

    public synchronized MacroSubConfigRsp readMacros() {
        List<MacroTouchEvent> list = new ArrayList<>();
        macros.forEach((key, m) -> list.add(new MacroTouchEvent(key, m.cycle, m.cycleTime, new ArrayList<>(m.steps.values()))));
        return new MacroSubConfigRsp(list);
    }

    // ---- settings ----

    public synchronized void remapKey(int original, int mapped) {
        require(contains(REMAPPABLE_KEYS, original), "key 0x%x cannot be remapped", original);
        require(contains(REMAPPABLE_KEYS, mapped), "key 0x%x is not a mapping target", mapped);
        if (original == mapped) {
            keyMappings.remove(original);
        } else {
            keyMappings.put(original, mapped);
        }
    }

    public synchronized void setTurbo(int key, int mode, int speed) {
        require(contains(TURBO_KEYS, key), "key 0x%x has no turbo", key);
        require(mode >= 0 && mode <= 2, "turbo mode %d", mode);
        require(speed >= TURBO_MIN_RATE && speed <= TURBO_MAX_RATE, "turbo speed %d", speed);
        torrents.put(key, new TorrentHair(key, mode, speed));
    }

    public synchronized void setStickRanges(MacroRockerLinear r) {
        require(r != null, "no stick settings");
        checkRange(r.getLeftMin(), r.getLeftMax());
        checkRange(r.getRightMin(), r.getRightMax());
        leftStick.start = r.getLeftMin();
        leftStick.termination = r.getLeftMax();
        leftStick.exchangeX = r.getExchangeLx();
        leftStick.exchangeY = r.getExchangeLy();
        rightStick.start = r.getRightMin();
        rightStick.termination = r.getRightMax();
        rightStick.exchangeX = r.getExchangeRx();
        rightStick.exchangeY = r.getExchangeRy();
    }

    public synchronized void setStickCurve(int method, int maxLength, List<MacroPoint> points) {
        require(method == STICK_LEFT || method == STICK_RIGHT, "stick curve target 0x%x", method);
        setCurve(method == STICK_LEFT ? leftStick : rightStick, maxLength, points);
    }

    public synchronized void setTriggerRanges(int leftStart, int leftEnd, int rightStart, int rightEnd) {
        checkRange(leftStart, leftEnd);
        checkRange(rightStart, rightEnd);
        leftTrigger.start = leftStart;
        leftTrigger.termination = leftEnd;
        rightTrigger.start = rightStart;
        rightTrigger.termination = rightEnd;
    }

    public synchronized void setTriggerCurve(int method, int maxLength, List<MacroPoint> points) {
        require(method == TRIGGER_LEFT || method == TRIGGER_RIGHT, "trigger curve target %d", method);
        setCurve(method == TRIGGER_LEFT ? leftTrigger : rightTrigger, maxLength, points);
    }

    private static void setCurve(Stick target, int maxLength, List<MacroPoint> points) {
        require(points != null && !points.isEmpty(), "no curve points");
        require(maxLength >= 1 && maxLength <= points.size(), "point count %d", maxLength);
        List<MacroPoint> copy = new ArrayList<>();
        for (MacroPoint p : points.subList(0, maxLength)) {
            require(p.getX_axis() >= 0 && p.getX_axis() <= 100 && p.getY_axis() >= 0 && p.getY_axis() <= 100, "curve point %s", p);
            copy.add(p.copy());
        }
        target.points = copy;
    }

    private static void checkRange(int start, int end) {
        require(start >= 0 && end <= 100 && start < end, "range %d..%d", start, end);
    }

    public synchronized void setVibration(int left, int right) {
        require(left >= 0 && left <= 100 && right >= 0 && right <= 100, "vibration %d/%d", left, right);
        vibrationLeft = left;
        vibrationRight = right;
    }

    /** Runs the motors once; the stored strengths do not change. */
    public synchronized void vibrate(int left, int right) {
        require(left >= 0 && left <= 100 && right >= 0 && right <= 100, "vibration %d/%d", left, right);
        lastVibrationTest = new int[]{left, right};
    }

    public synchronized int[] getLastVibrationTest() {
        return lastVibrationTest.clone();
    }

    /** One macro step. The first write to a macro key in a configuration session, or a write of step 0, starts that macro afresh. */
    public synchronized void setMacroStep(int key, int index, int cycle, int keepTime, int intervalTime, int[] childKeys) {
        require(contains(MACRO_KEYS, key), "key 0x%x cannot hold a macro", key);
        require(index >= 0 && index < MAX_MACRO_STEPS, "step %d", index);
        require(keepTime >= 0 && keepTime <= MAX_KEEP_TIME, "keep time %d", keepTime);
        require(intervalTime >= 0 && intervalTime <= MAX_INTERVAL_TIME, "interval time %d", intervalTime);
        require(cycle >= 0 && cycle <= 0xFF, "cycle %d", cycle);
        require(childKeys != null && childKeys.length > 0, "no keys in step");
        for (int k : childKeys) {
            require(isRecordable(k), "key 0x%x cannot be recorded", k);
        }
        boolean fresh = index == 0 || (configSession && keysWrittenInSession.add(key));
        Macro m = macros.get(key);
        if (m == null || fresh) {
            Macro old = m;
            m = new Macro();
            m.cycleTime = old == null ? 0 : old.cycleTime;
            macros.put(key, m);
        }
        keysWrittenInSession.add(key);
        m.cycle = cycle;
        m.steps.put(index, new MacroSubEvent(index, childKeys, keepTime, intervalTime));
    }

    private static boolean isRecordable(int code) {
        if (contains(RECORDABLE_KEYS, code)) return true;
        if (code >= 0xD1 && code <= 0xD4) return contains(RECORDABLE_KEYS, 0xD0);
        if (code > 0xE0 && code <= 0xE8) return contains(RECORDABLE_KEYS, 0xE0);
        if (code > 0xF0 && code <= 0xF8) return contains(RECORDABLE_KEYS, 0xF0);
        return false;
    }

    public synchronized void setMacroCycleTime(int key, int cycleTime) {
        require(contains(MACRO_KEYS, key), "key 0x%x cannot hold a macro", key);
        require(cycleTime >= 0 && cycleTime <= MAX_CYCLE_TIME, "cycle time %d", cycleTime);
        Macro m = macros.get(key);
        if (m == null) {
            m = new Macro();
            macros.put(key, m);
        }
        m.cycleTime = cycleTime;
    }

    public synchronized void beginConfig() {
        configSession = true;
        keysWrittenInSession.clear();
    }

    public synchronized void endConfig() {
        if (!configSession) {
            throw new IllegalStateException("no configuration session open");
        }
        configSession = false;
        keysWrittenInSession.clear();
    }

    /** 0x80 touch mapping, 0x81 touch-mapping set-up, 0x82 test (input reports), 0x84 gamepad; 0x83 is taken as given. */
    public synchronized void setMode(int newMode) {
        require(newMode >= MODE_TOUCH && newMode <= MODE_GAMEPAD, "handle mode 0x%x", newMode);
        if (newMode == MODE_TOUCH_SETUP) {
            pendingTouchMappings.clear();
        }
        boolean enteringTest = newMode == MODE_TEST && mode != MODE_TEST;
        mode = newMode;
        if (enteringTest) {
            report();
        }
    }

    public synchronized void setScreenSize(int orientation, int width, int height) {
        require(orientation == 1 || orientation == 3, "orientation %d", orientation);
        require(width > 0 && height > 0, "screen %dx%d", width, height);
        screenOrientation = orientation;
        screenWidth = width;
        screenHeight = height;
    }

    public synchronized int[] getScreenSize() {
        return new int[]{screenOrientation, screenWidth, screenHeight};
    }

    public synchronized void addTouchMapping(TouchMapping m) {
        if (screenWidth == 0) {
            throw new IllegalStateException("screen size not set");
        }
        require(m.page() >= 0, "page %d", m.page());
        pendingTouchMappings.add(m);
    }

    /** Commits the entries sent for a page; the count must match what was sent. */
    public synchronized void commitTouchMappings(int page, int packet) {
        List<TouchMapping> forPage = new ArrayList<>();
        for (TouchMapping m : pendingTouchMappings) {
            if (m.page() == page) forPage.add(m);
        }
        if (forPage.size() != packet) {
            throw new IllegalStateException("page " + page + ": " + forPage.size() + " entries sent, " + packet + " announced");
        }
        pendingTouchMappings.removeAll(forPage);
        touchPages.put(page, forPage);
    }

    public synchronized List<TouchMapping> getTouchMappings(int page) {
        List<TouchMapping> list = touchPages.get(page);
        return list == null ? List.of() : List.copyOf(list);
    }

    public synchronized void setTransport(String transport) {
        this.transport = transport;
    }

    public synchronized String getTransport() {
        return transport;
    }

    public synchronized void setFirmwareVersion(String version) {
        this.firmwareVersion = version;
    }

    public synchronized int getMode() {
        return mode;
    }

    // ---- input fed by tests ----

    public synchronized void pressKey(int code) {
        require(contains(PHYSICAL_KEYS, code), "no key 0x%x on this gamepad", code);
        if (keysDown.add(code)) report();
    }

    public synchronized void releaseKey(int code) {
        if (keysDown.remove(code)) report();
    }

    /** Exactly these keys held down (none = all released). */
    public synchronized void setKeysDown(int... codes) {
        for (int c : codes) require(contains(PHYSICAL_KEYS, c), "no key 0x%x on this gamepad", c);
        keysDown.clear();
        for (int c : codes) keysDown.add(c);
        report();
    }

    /** Stick positions 0..255, centre 128. */
    public synchronized void setSticks(int leftX, int leftY, int rightX, int rightY) {
        lx = clamp(leftX);
        ly = clamp(leftY);
        rx = clamp(rightX);
        ry = clamp(rightY);
        report();
    }

    /** Trigger travel 0..255. */
    public synchronized void setTriggers(int left, int right) {
        lt = clamp(left);
        rt = clamp(right);
        report();
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private void report() {
        if (mode != MODE_TEST || reportListener == null) return;
        reportListener.accept(new TestModeEventRsp(new TestModeEvent(lx, ly, rx, ry, lt, rt), new ArrayList<>(keysDown)));
    }

    // ---- helpers ----

    private static boolean contains(int[] values, int v) {
        return Arrays.stream(values).anyMatch(x -> x == v);
    }

    private static void require(boolean ok, String format, Object... args) {
        if (!ok) throw new IllegalArgumentException(String.format(format, args));
    }
}
