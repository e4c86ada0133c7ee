// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.model;

/** Turbo setting of one key: mode 0 manual, 1 automatic, 2 off; speed as sent by setMacroBurst. */
public class TorrentHair {
    private final int code;
    private final int speed;
    private final int mode;

    public TorrentHair(int code, int mode, int speed) {
        this.code = code;
        this.mode = mode;
        this.speed = speed;
    }

    public int getCode() { return code; }
    public int getSpeed() { return speed; }
    public int getMode() { return mode; }

    @Override
    public String toString() { return "TorrentHair(code=" + code + ", mode=" + mode + ", speed=" + speed + ")"; }
}
