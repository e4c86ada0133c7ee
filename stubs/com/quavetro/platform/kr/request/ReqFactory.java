// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.request;

/** Creates request objects. */
public final class ReqFactory {
    private static final ReqFactory INSTANCE = new ReqFactory();

    private ReqFactory() {
    }

    public static ReqFactory getInstance() {
        return INSTANCE;
    }

    public SetDataSendReq newSetDataSendReq() {
        return new SetDataSendReq();
    }
}
