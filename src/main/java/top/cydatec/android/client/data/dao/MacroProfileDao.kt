/*
 * Declares the Room insert, update, delete and lookup operations for the MacroProfile table, whose
 * key column is identifier.
 */
package top.cydatec.android.client.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import top.cydatec.android.client.data.model.MacroProfile

@Dao
interface MacroProfileDao {
    @Insert
    suspend fun insert(profile: MacroProfile)

    @Update
    suspend fun update(profile: MacroProfile)

    @Delete
    suspend fun delete(profile: MacroProfile)

    /**
     * Loads the whole table at once, in no guaranteed order.
     */
    @Query("SELECT * FROM MacroProfile")
    suspend fun getAll(): List<MacroProfile>

    /**
     * Returns null when no row has this identifier.
     */
    @Query("SELECT * FROM MacroProfile WHERE identifier = :id")
    suspend fun getById(id: String): MacroProfile?
}
