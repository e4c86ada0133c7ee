// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.response;

import com.quavetro.platform.kr.model.HandleTime;

/** The device's macro time limits. */
public class QueryHandleTimeRsp extends BaseRsp {
    private final HandleTime handleTime;

    public QueryHandleTimeRsp(HandleTime handleTime) { this.handleTime = handleTime; }

    public HandleTime getHandleTime() { return handleTime; }

    @Override
    public String toString() { return "QueryHandleTimeRsp(" + handleTime + ")"; }
}
