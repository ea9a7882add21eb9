/*
 * Room database with a single entity, exposed as one process-wide instance built on the first
 * getInstance call.
 */
package com.zero.supportlib.utils.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import app.crash.record.RecordDao
import app.crash.record.RecordEvent

import app.crash.AppUtils

import java.util.concurrent.Executors

@Database(entities = [RecordEvent::class], version = 1)
abstract class MainDatabase : RoomDatabase() {

    abstract fun cacheDao(): RecordDao

    companion object {
        /**
         * The SYNCHRONIZED lazy ensures concurrent first calls build just one instance, and the
         * single-thread executor runs transactions one at a time.
         */
        private val databaseLazy by
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            Room.databaseBuilder(AppUtils.getApplication(), MainDatabase::class.java, "main_db")
                .setTransactionExecutor(Executors.newSingleThreadExecutor())
                .build()
        }

        fun getInstance() = databaseLazy
    }
}
