/*
 * Defines the Room database that holds the app's eight entity tables at schema version 6, with
 * Converters handling column types SQLite cannot store directly and one abstract DAO getter per
 * data area. The companion object holds the file name and three migrations that step an existing
 * database from version 3 through 4 and 5 to 6. Each migration only creates new tables and
 * indexes, with IF NOT EXISTS, so rows in older tables are kept.
 */
package com.valbelia.whosclaimbc.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising the version needs a matching Migration ending at the new number. SQL in migrations must
 * match the entity classes exactly, because Room checks the resulting schema when the database
 * opens.
 */
@Database(
    entities = [
        ClaimEntity::class,
        WaypointEntity::class,
        TrackEntity::class,
        TrackPointEntity::class,
        HistoricalClaimEntity::class,
        LeaseEntity::class,
        MapFeatureEntity::class,
        KmlFileEntity::class,
    ],
    version = 6,
    exportSchema = false,
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun claimDao(): ClaimDao
    abstract fun waypointDao(): WaypointDao
    abstract fun trackDao(): TrackDao
    abstract fun historicalClaimDao(): HistoricalClaimDao
    abstract fun leaseDao(): LeaseDao
    abstract fun mapFeatureDao(): MapFeatureDao
    abstract fun kmlFileDao(): KmlFileDao

    companion object {
        const val NAME = "whos-claim.db"

        /** Adds the historical placer claims table without touching the other tables. */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            // The columns, nullability and primary key must equal HistoricalClaimEntity's. Here
            // featureAreaSqm is the only nullable column.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `historical_placer_claims` (
                        `tenureNumberId` INTEGER NOT NULL,
                        `featureAreaSqm` REAL,
                        `geometryGeoJson` TEXT NOT NULL,
                        `bboxMinLon` REAL NOT NULL,
                        `bboxMinLat` REAL NOT NULL,
                        `bboxMaxLon` REAL NOT NULL,
                        `bboxMaxLat` REAL NOT NULL,
                        PRIMARY KEY(`tenureNumberId`)
                    )
                    """.trimIndent(),
                )
                // The index covers the four bounding-box columns that range filters like
                // ClaimDao.findByPoint compare against, and its name follows Room's
                // index_table_columns pattern.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_historical_placer_claims_bboxMinLon_bboxMinLat_bboxMaxLon_bboxMaxLat`\n" +
                        "ON `historical_placer_claims` (`bboxMinLon`, `bboxMinLat`, `bboxMaxLon`, `bboxMaxLat`)",
                )
            }
        }

        /** Adds the mineral leases table without touching the other tables. */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            // Of these columns, only tenureNumberId, geometryGeoJson and the four bounding-box
            // columns are NOT NULL. The dates are INTEGER, so Converters presumably turns them
            // into numbers.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `mineral_leases` (
                        `tenureNumberId` INTEGER NOT NULL,
                        `claimName` TEXT,
                        `ownerName` TEXT,
                        `issueDate` INTEGER,
                        `goodToDate` INTEGER,
                        `areaInHectares` REAL,
                        `protectedInd` TEXT,
                        `tagNumber` TEXT,
                        `clientNumberId` INTEGER,
                        `geometryGeoJson` TEXT NOT NULL,
                        `bboxMinLon` REAL NOT NULL,
                        `bboxMinLat` REAL NOT NULL,
                        `bboxMaxLon` REAL NOT NULL,
                        `bboxMaxLat` REAL NOT NULL,
                        PRIMARY KEY(`tenureNumberId`)
                    )
                    """.trimIndent(),
                )
                // This is the same bounding-box index as for historical claims, so spatial lookups
                // on leases do not scan the whole table.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_mineral_leases_bboxMinLon_bboxMinLat_bboxMaxLon_bboxMaxLat`\n" +
                        "ON `mineral_leases` (`bboxMinLon`, `bboxMinLat`, `bboxMaxLon`, `bboxMaxLat`)",
                )
            }
        }

        /** Adds the map features table and the KML files table. */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            // The two-column primary key lets the same featureId appear once per layerKey. For
            // example, feature 7 can exist in two layers, but inserting it twice into one layer
            // conflicts.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `map_features` (
                        `layerKey` TEXT NOT NULL,
                        `featureId` INTEGER NOT NULL,
                        `name` TEXT,
                        `propertiesJson` TEXT NOT NULL,
                        `geometryGeoJson` TEXT NOT NULL,
                        `isPoint` INTEGER NOT NULL,
                        `bboxMinLon` REAL NOT NULL,
                        `bboxMinLat` REAL NOT NULL,
                        `bboxMaxLon` REAL NOT NULL,
                        `bboxMaxLat` REAL NOT NULL,
                        PRIMARY KEY(`layerKey`, `featureId`)
                    )
                    """.trimIndent(),
                )
                // layerKey comes first, so a query that fixes one layer and then filters by
                // bounding box can use this index.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_map_features_layerKey_bboxMinLon_bboxMinLat_bboxMaxLon_bboxMaxLat`\n" +
                        "ON `map_features` (`layerKey`, `bboxMinLon`, `bboxMinLat`, `bboxMaxLon`, `bboxMaxLat`)",
                )
                // With AUTOINCREMENT, SQLite never reuses an id after its row is deleted. The
                // visible column stores a boolean as 0 or 1.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `kml_files` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `name` TEXT NOT NULL,
                        `originalName` TEXT NOT NULL,
                        `originalBytes` TEXT,
                        `featuresJson` TEXT NOT NULL,
                        `importedAt` INTEGER NOT NULL,
                        `visible` INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )
            }
        }
    }
}
