// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.listener;

/**
 * Answer to one CommunicateController request. The app implements it in two shapes, so all four methods are
 * defaults and the controller calls both: on success response(data), onSuccess(data), then complete(0);
 * on failure onFail(code, msg), then complete(code) with code != 0.
 */
public interface CommunicateCallback<T> {
    default void complete(int status) {
    }

    default void response(T response) {
    }

    default void onSuccess(T data) {
    }

    default void onFail(int code, String msg) {
    }
}
