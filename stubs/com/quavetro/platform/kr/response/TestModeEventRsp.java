// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.response;

import com.quavetro.platform.kr.model.TestModeEvent;
import java.util.ArrayList;
import java.util.List;

/** One input report sent while the device is in test mode (0x82): analog values and the key codes held down. */
public class TestModeEventRsp extends BaseRsp {
    private final TestModeEvent testModeEvent;
    private final List<Integer> keys;

    public TestModeEventRsp(TestModeEvent event, List<Integer> keys) {
        this.testModeEvent = event;
        this.keys = new ArrayList<>(keys);
    }

    public TestModeEvent getTestModeEvent() { return testModeEvent; }
    public List<Integer> getKeys() { return keys; }

    @Override
    public String toString() { return "TestModeEventRsp(" + testModeEvent + ", keys=" + keys + ")"; }
}
