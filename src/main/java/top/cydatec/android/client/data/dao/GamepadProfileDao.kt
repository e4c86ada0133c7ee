/*
 * Declares the Room queries for the gamepad_profile table, where every profile belongs to a device
 * identified by platform, vendor id and product id. The active flag is managed in two steps:
 * clearActiveProfile resets every profile of one device, then setActiveProfile marks a single row
 * by id.
 */
package top.cydatec.android.client.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import top.cydatec.android.client.data.model.GamepadProfile

@Dao
interface GamepadProfileDao {
    @Insert
    suspend fun insert(profile: GamepadProfile)

    @Update
    suspend fun update(profile: GamepadProfile)

    @Delete
    suspend fun delete(profile: GamepadProfile)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM gamepad_profile WHERE id = :id")
    suspend fun getProfileById(id: String): GamepadProfile?

    @Query("SELECT * FROM gamepad_profile WHERE platform = :platform AND deviceVid = :vid AND devicePid = :pid ORDER BY updatedAt DESC")
    fun getProfilesByDevice(platform: String, vid: String, pid: String): Flow<List<GamepadProfile>>

    /**
     * Without ORDER BY, if more than one row for the device has isActive set, which of them comes
     * back is unspecified. It returns null when none is active.
     */
    @Query("SELECT * FROM gamepad_profile WHERE platform = :platform AND deviceVid = :vid AND devicePid = :pid AND isActive = 1 LIMIT 1")
    suspend fun getActiveProfile(platform: String, vid: String, pid: String): GamepadProfile?

    @Query("UPDATE gamepad_profile SET isActive = 0 WHERE platform = :platform AND deviceVid = :vid AND devicePid = :pid")
    suspend fun clearActiveProfile(platform: String, vid: String, pid: String)

    /**
     * Sets the flag on one row only and leaves other profiles untouched. To keep at most one
     * active profile per device, call clearActiveProfile for the same device first.
     */
    @Query("UPDATE gamepad_profile SET isActive = 1 WHERE id = :id")
    suspend fun setActiveProfile(id: String)
}
