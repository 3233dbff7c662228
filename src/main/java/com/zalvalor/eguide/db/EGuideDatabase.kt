package com.zalvalor.eguide.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class EGuideDatabase(context: Context) : SQLiteOpenHelper(context, "eguide.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE downloaded_content (slug TEXT NOT NULL, path TEXT NOT NULL, PRIMARY KEY (slug, path))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun getDownloadedContentDao() = DownloadedContentDao(this)
}

class DownloadedContentDao(private val database: EGuideDatabase) {

    fun insert(eGuideSlug: String, path: String) {
        database.writableDatabase.execSQL("INSERT OR REPLACE INTO downloaded_content (slug, path) VALUES (?, ?)",
                arrayOf(eGuideSlug, path))
    }

    fun getPaths(eGuideSlug: String): List<String> =
        database.readableDatabase.rawQuery("SELECT path FROM downloaded_content WHERE slug = ?", arrayOf(eGuideSlug)).use {
            generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
        }

    fun delete(eGuideSlug: String) {
        database.writableDatabase.delete("downloaded_content", "slug = ?", arrayOf(eGuideSlug))
    }
}
