// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.response;

import com.quavetro.platform.kr.model.MacroTouchEvent;
import java.util.List;

/** The macros stored on the device, one per macro key. */
public class MacroSubConfigRsp extends BaseRsp {
    private final List<MacroTouchEvent> macroTouchEvents;

    public MacroSubConfigRsp(List<MacroTouchEvent> macroTouchEvents) { this.macroTouchEvents = macroTouchEvents; }

    public List<MacroTouchEvent> getMacroTouchEvents() { return macroTouchEvents; }

    @Override
    public String toString() { return "MacroSubConfigRsp(" + macroTouchEvents + ")"; }
}
