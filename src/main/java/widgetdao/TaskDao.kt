package widgetdao

import androidx.room.ColumnInfo
import androidx.room.Dao
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Version 2 of the table: MIGRATION_1_2 adds the three nullable columns.
 */
@Entity(tableName = "tasks")
data class TaskEntity(
    @PrimaryKey val uid: String,
    @ColumnInfo(name = "next_date") val nextDate: String?,
    val time: String?,
    val weekday: String?
)

@Dao
interface TaskDao
