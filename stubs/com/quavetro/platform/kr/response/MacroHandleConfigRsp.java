// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.response;

import com.quavetro.platform.kr.model.MacroRocker2;
import com.quavetro.platform.kr.model.MacroTrigger2;
import com.quavetro.platform.kr.model.MacroVibrate;
import com.quavetro.platform.kr.model.TorrentHair;
import java.util.ArrayList;
import java.util.List;

/** The gamepad configuration: turbo keys, sticks, triggers and motors. */
public class MacroHandleConfigRsp extends BaseRsp {
    private final List<TorrentHair> torrents;
    private final MacroRocker2 macroRocker;
    private final MacroTrigger2 macroTrigger;
    private final MacroVibrate macroVibrate;

    public MacroHandleConfigRsp(List<TorrentHair> torrents, MacroRocker2 rocker, MacroTrigger2 trigger, MacroVibrate vibrate) {
        this.torrents = new ArrayList<>(torrents);
        this.macroRocker = rocker;
        this.macroTrigger = trigger;
        this.macroVibrate = vibrate;
    }

    public List<TorrentHair> getTorrents() { return torrents; }
    public MacroRocker2 getMacroRocker() { return macroRocker; }
    public MacroTrigger2 getMacroTrigger() { return macroTrigger; }
    public MacroVibrate getMacroVibrate() { return macroVibrate; }

    @Override
    public String toString() {
        return "MacroHandleConfigRsp(torrents=" + torrents + ", " + macroRocker + ", " + macroTrigger + ", " + macroVibrate + ")";
    }
}
