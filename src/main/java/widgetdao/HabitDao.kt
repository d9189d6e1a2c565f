/*
 * A Room entity for the habits table, keyed by uid with a nullable title, and a DAO that reads
 * every row.
 */
package widgetdao

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Query

@Entity(tableName = "habits")
data class HabitEntity(
    @PrimaryKey val uid: String,
    val title: String?
)

@Dao
interface HabitDao {
    @Query("SELECT * FROM habits")
    fun getAll(): List<HabitEntity>
}
