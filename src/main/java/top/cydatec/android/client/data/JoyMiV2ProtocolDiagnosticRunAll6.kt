/*
 * Turns a JoyMiV2ProtocolDiagnostic receiver into a one-argument function that passes its argument
 * to typedJoystickPayload. invoke throws ClassCastException when the receiver is another type.
 */
package top.cydatec.android.client.data

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class JoyMiV2ProtocolDiagnosticRunAll6(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, JoyMiV2ProtocolDiagnostic::class.java, "typedJoystickPayload", "typedJoystickPayload(Ljava/lang/Object;)Ljava/lang/Object;", 0), Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? {
        return (this.receiver as JoyMiV2ProtocolDiagnostic).typedJoystickPayload(p0)
    }
}
