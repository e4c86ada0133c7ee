/*
 * Holds the string keys that name fields in gamepad feature and setting JSON. Interface fields are
 * implicitly public, static and final, so callers read them as JsonKeyConfig.NAME or by
 * implementing the interface. The keys fall into groups: feature flags and arrays, lamplight,
 * macro, motor, rocker and trigger settings, plus one shutdown key. Only the string values take
 * part in JSON lookups, and those lookups are case-sensitive.
 */
package com.dorravo.sdk.config;

public interface JsonKeyConfig {
    /**
     * The constant name and its value differ here: the key text is "isHasCanChangedList", with
     * "Changed", and that text is what must appear in the JSON.
     */
    public static final String FEATURE_IS_HAS_CAN_CHANGE_LIST = "isHasCanChangedList";
    public static final String FEATURE_IS_HAS_CHANGE_KEY = "isHasChangeKey";
    public static final String FEATURE_IS_HAS_OTA = "isHasOta";
    public static final String FEATURE_IS_HAS_SENSOR = "isHasSensor";
    public static final String FEATURE_IS_HAS_TURBO = "isHasTurbo";
    public static final String FEATURE_LAMPLIGHT_ARRAY = "lamplightArray";
    public static final String FEATURE_MACRO_ARRAY = "macroArray";
    public static final String FEATURE_MOTOR_ARRAY = "motorArray";
    /**
     * The constant is ROCK_ARRAY but the key text is "rockerArray", which matches the ROCKER_
     * group below.
     */
    public static final String FEATURE_ROCK_ARRAY = "rockerArray";
    /**
     * The name says Expansion but the key is "isSupportStepExtension", so searching the JSON for
     * "Expansion" finds nothing.
     */
    public static final String FEATURE_SUPPORT_STEP_Expansion = "isSupportStepExtension";
    public static final String FEATURE_TRIGGER_ARRAY = "triggerArray";
    public static final String LAMP_LIGHT = "lamplight";
    /**
     * R, G and B are single upper-case letters; a lower-case "r" in the JSON would not match.
     */
    public static final String LAMP_LIGHT_B = "B";
    public static final String LAMP_LIGHT_BREATH_SPEED = "breathSpeed";
    public static final String LAMP_LIGHT_BREATH_SWITCH = "breathSwitch";
    public static final String LAMP_LIGHT_BRIGHTNESS = "brightness";
    public static final String LAMP_LIGHT_G = "G";
    public static final String LAMP_LIGHT_R = "R";
    /**
     * Macro keys; MACRO_STEP_STATE_LIST and MACRO_STEP_TIME name per-step entries, alongside the
     * macro index and step number.
     */
    public static final String MACRO_BURST_MODE = "burstMode";
    public static final String MACRO_CYCLE_TIME = "cycleTime";
    public static final String MACRO_DATA = "macroData";
    public static final String MACRO_INDEX = "macroIndex";
    public static final String MACRO_STEP_NUMBER = "stepNumber";
    public static final String MACRO_STEP_STATE_LIST = "stepStateList";
    public static final String MACRO_STEP_TIME = "stepTime";
    /**
     * Four motor keys, numbered 1 to 4 with no zero.
     */
    public static final String MOTOR_1 = "motor1";
    public static final String MOTOR_2 = "motor2";
    public static final String MOTOR_3 = "motor3";
    public static final String MOTOR_4 = "motor4";
    /**
     * The left and right sides each have X1, X2, Y1 and Y2 keys, X and Y reverse flags, and edge
     * and midpoint dead-zone keys, so the two sets mirror each other.
     */
    public static final String ROCKER_EXCHANGE = "rockerExchange";
    public static final String ROCKER_LEFT_EDGE_DEAD_ZONE = "leftRockerEdgeDeadZone";
    public static final String ROCKER_LEFT_MIDPOINT_DEAD_ZONE = "leftRockerMidpointDeadZone";
    public static final String ROCKER_LEFT_X1 = "leftRockerX1";
    public static final String ROCKER_LEFT_X2 = "leftRockerX2";
    public static final String ROCKER_LEFT_X_REVERSE = "leftRockerXReverse";
    public static final String ROCKER_LEFT_Y1 = "leftRockerY1";
    public static final String ROCKER_LEFT_Y2 = "leftRockerY2";
    public static final String ROCKER_LEFT_Y_REVERSE = "leftRockerYReverse";
    public static final String ROCKER_RIGHT_EDGE_DEAD_ZONE = "rightRockerEdgeDeadZone";
    public static final String ROCKER_RIGHT_MIDPOINT_DEAD_ZONE = "rightRockerMidpointDeadZone";
    public static final String ROCKER_RIGHT_X1 = "rightRockerX1";
    public static final String ROCKER_RIGHT_X2 = "rightRockerX2";
    public static final String ROCKER_RIGHT_X_REVERSE = "rightRockerXReverse";
    public static final String ROCKER_RIGHT_Y1 = "rightRockerY1";
    public static final String ROCKER_RIGHT_Y2 = "rightRockerY2";
    public static final String ROCKER_RIGHT_Y_REVERSE = "rightRockerYReverse";
    /**
     * The constant is SHUTDOWN_DURATION but the key text is "autoShutdownTime".
     */
    public static final String SHUTDOWN_DURATION = "autoShutdownTime";
    /**
     * Each trigger side has X1, X2, Y1 and Y2 keys plus min and max dead-zone keys, matching the
     * rocker layout apart from the reverse flags.
     */
    public static final String TRIGGER_EXCHANGE = "triggerExchange";
    public static final String TRIGGER_LEFT_MAX_DEAD_ZONE = "leftTriggerMaxDeadZone";
    public static final String TRIGGER_LEFT_MIN_DEAD_ZONE = "leftTriggerMinDeadZone";
    public static final String TRIGGER_LEFT_X1 = "leftTriggerX1";
    public static final String TRIGGER_LEFT_X2 = "leftTriggerX2";
    public static final String TRIGGER_LEFT_Y1 = "leftTriggerY1";
    public static final String TRIGGER_LEFT_Y2 = "leftTriggerY2";
    public static final String TRIGGER_RIGHT_MAX_DEAD_ZONE = "rightTriggerMaxDeadZone";
    public static final String TRIGGER_RIGHT_MIN_DEAD_ZONE = "rightTriggerMinDeadZone";
    public static final String TRIGGER_RIGHT_X1 = "rightTriggerX1";
    public static final String TRIGGER_RIGHT_X2 = "rightTriggerX2";
    public static final String TRIGGER_RIGHT_Y1 = "rightTriggerY1";
    public static final String TRIGGER_RIGHT_Y2 = "rightTriggerY2";
}
