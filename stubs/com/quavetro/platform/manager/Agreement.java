// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.manager;

/** Common base of the transport managers (USBManager extends it; nothing is overridden). */
public class Agreement {
}
