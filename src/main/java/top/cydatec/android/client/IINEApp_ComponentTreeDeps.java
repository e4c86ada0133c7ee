/*
 * Declares an empty final class with no fields, methods or state.
 */
package top.cydatec.android.client;

public final class IINEApp_ComponentTreeDeps {
}
