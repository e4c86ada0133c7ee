// Stand-in for the JieLi OTA library (com.jieli.jl_bt_ota), written from the project's callers: the answer to a single request.
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

public interface IActionCallback<T> {
    void onSuccess(T result);

    void onError(BaseError error);
}
