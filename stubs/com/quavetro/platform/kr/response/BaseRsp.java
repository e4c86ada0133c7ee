// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.response;

/** Base of every device answer; setters answer with a plain BaseRsp carrying the result code (0 = accepted). */
public class BaseRsp {
    private final int result;

    public BaseRsp() { this(0); }

    public BaseRsp(int result) { this.result = result; }

    public int getResult() { return result; }

    @Override
    public String toString() { return getClass().getSimpleName() + "(result=" + result + ")"; }
}
