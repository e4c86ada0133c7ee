// Stand-in for the JieLi OTA library (com.jieli.jl_bt_ota), written from the project's callers: a device command, P = parameter type, R = response type (callers only name it as CommandBase<*, *>).
package com.jieli.jl_bt_ota.model.base;

public abstract class CommandBase<P, R> {
}
