/*
 * Declares an empty repository subclass that dependency injection can construct without arguments.
 */
package top.cydatec.android.client.data.repositories

import javax.inject.Inject

class BleDeviceRepository @Inject constructor() : Repository() {

}
