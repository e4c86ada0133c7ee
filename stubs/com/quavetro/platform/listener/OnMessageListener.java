// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.listener;

/** Status of a request sent over USB (-1 no request, -2 busy, otherwise the request's result code). */
public interface OnMessageListener {
    void messageStatus(int status);
}
