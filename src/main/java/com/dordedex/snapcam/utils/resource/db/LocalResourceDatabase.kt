/*
 * Room database holding both resource tables. It is reached through one lazily built instance
 * whose two DAOs Room generates.
 */
package com.dordedex.snapcam.utils.resource.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.crash.AppUtils
import app.local.db.LocalHomeResource
import app.local.db.LocalHomeResourceDao
import app.local.db.LocalResource
import app.local.db.LocalResourceDao

/**
 * The downloaded resources (local_resource) and home resources (local_home_resource).
 */
@Database(entities = [LocalResource::class, LocalHomeResource::class], version = 2)
abstract class LocalResourceDatabase : RoomDatabase() {

    abstract val resourceDao: LocalResourceDao

    abstract val homeResourceDao: LocalHomeResourceDao

    /**
     * Function form of the homeResourceDao property; it returns the same DAO.
     */
    fun homeResourceDao(): LocalHomeResourceDao = homeResourceDao

    companion object {
        /** Built on first use, once, with the application context. */
        val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            Room.databaseBuilder(AppUtils.application, LocalResourceDatabase::class.java, "local_resource_db").build()
        }

        /**
         * Reading instance triggers the build; instanceLazy.isInitialized() can be checked without
         * building.
         */
        val instance: LocalResourceDatabase get() = instanceLazy.value
    }
}
