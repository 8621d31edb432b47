package altetra.andplay.eu.data

import androidx.room.TypeConverter
import altetra.andplay.eu.core.ActivityType
import altetra.andplay.eu.core.SamplingProfile
import altetra.andplay.eu.core.StartChoice

/**
 * Room type converters: core enums are stored as their string forms.
 * Unknown values fall back to a default instead of failing.
 */
class Converters {
    /**
     * Stored by rawValue, not the constant name. Changing a rawValue makes existing rows read back
     * as OTHER.
     */
    @TypeConverter fun fromType(value: ActivityType): String = value.rawValue
    @TypeConverter fun toType(value: String): ActivityType =
        ActivityType.entries.firstOrNull { it.rawValue == value } ?: ActivityType.OTHER

    /**
     * Profiles and choices are stored by constant name. Renaming a constant makes existing rows
     * read back as BALANCED or AUTO.
     */
    @TypeConverter fun fromProfile(value: SamplingProfile): String = value.name
    @TypeConverter fun toProfile(value: String): SamplingProfile =
        SamplingProfile.entries.firstOrNull { it.name == value } ?: SamplingProfile.BALANCED

    @TypeConverter fun fromChoice(value: StartChoice): String = value.name
    @TypeConverter fun toChoice(value: String): StartChoice =
        StartChoice.entries.firstOrNull { it.name == value } ?: StartChoice.AUTO
}
