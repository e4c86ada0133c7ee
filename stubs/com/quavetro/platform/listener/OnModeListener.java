// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.listener;

import com.quavetro.platform.kr.response.TestModeEventRsp;

/** Receives the device's input reports while it is in test mode (registerModeListener; a Kotlin lambda). */
public interface OnModeListener {
    void onModeEvent(TestModeEventRsp response);
}
