/*
 * Lists the saved backups from the "backup" table, newest first. onCreate opens a writable
 * database through DSBackupHelper, prunes old saves, queries the rows and hands the cursor to
 * DSBackupAdapter, or finishes if the database cannot be opened. Ads and fullscreen flags are
 * reapplied on resume and on configuration changes, and onDestroy closes the database.
 */
package com.daldalix.daldalix.backup

import android.content.res.Configuration
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldalix.daldalix.AdManager
import com.daldalix.daldalix.R
import com.daldalix.daldalix.databinding.DsbackupActivityBinding
import com.daldalix.daldalix.databinding.DsbackupSaveitemBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import unnamed.ActionClickListener
import unnamed.TouchListener

class DSBackupActivity : AppCompatActivity(), Parcelable {
    lateinit var dsbackupActivityBinding: DsbackupActivityBinding

    lateinit var mAdapter: RecyclerView.Adapter<*>
    lateinit var mLayoutManager: RecyclerView.LayoutManager
    lateinit var cursor: Cursor
    lateinit var db: SQLiteDatabase
    lateinit var dbHelper: DSBackupHelper
    lateinit var behavior: BottomSheetBehavior<*>
    /**
     * Shared by configureAdsAndFullscreen, which loads the ad, and onDestroy, which destroys the
     * native ad.
     */
    private val adManager = AdManager()

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DSBackupActivity> =
            object : Parcelable.Creator<DSBackupActivity> {
                // Reads values in the exact order writeToParcel wrote them; each value is cast to
                // its field type, so a different order fails with ClassCastException.
                override fun createFromParcel(parcelIn: Parcel): DSBackupActivity {
                    val activity = DSBackupActivity()
                    activity.mAdapter = parcelIn.readValue(RecyclerView.Adapter::class.java.classLoader) as RecyclerView.Adapter<*>
                    activity.mLayoutManager = parcelIn.readValue(
                        RecyclerView.LayoutManager::class.java.classLoader
                    ) as RecyclerView.LayoutManager
                    activity.cursor = parcelIn.readValue(Cursor::class.java.classLoader) as Cursor
                    activity.db =
                        parcelIn.readValue(SQLiteDatabase::class.java.classLoader) as SQLiteDatabase
                    activity.dbHelper =
                        parcelIn.readValue(DSBackupHelper::class.java.classLoader) as DSBackupHelper
                    activity.behavior = parcelIn.readValue(
                        BottomSheetBehavior::class.java.classLoader
                    ) as BottomSheetBehavior<*>
                    return activity
                }

                override fun newArray(size: Int): Array<DSBackupActivity?> {
                    return arrayOfNulls(size)
                }
            }
    }

    /**
     * Called from onResume and onConfigurationChanged, so the ad load and the system UI flags are
     * applied again each time.
     */
    private fun configureAdsAndFullscreen() {
        val adView = dsbackupActivityBinding.adViewBackupLayout
        val adUnitId = getString(R.string.ad_unit_backup_native)

        // True only when the extra equals the string "true"; a missing extra or any other value,
        // such as "TRUE", gives false.
        val isSubscribedToNoAds: Boolean = (intent.getStringExtra("isSubscribedToNoAds") != null &&
                "true" == intent.getStringExtra("isSubscribedToNoAds"))

        adManager.loadAd(this, adView, adUnitId, isSubscribedToNoAds)

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Defaults to true, so fullscreen applies until the preference is set to false.
        val fullscreenMode = sharedPref.getBoolean("fullscreenmode", true)
        if (fullscreenMode) {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or  // hide nav bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN or  // hide status bar
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        }
    }

    /**
     * Creates or overwrites fileName in the app cache directory with the UTF-8 bytes of
     * fileContents; an IOException is logged and shown as a short toast, not rethrown.
     */
    fun writeCacheFile(fileName: String, fileContents: String) {
        try {
            val file = File(this.cacheDir, fileName)
            val outputStream = FileOutputStream(file)
            val bytes = fileContents.toByteArray(Charsets.UTF_8)
            outputStream.write(bytes)
            outputStream.close()
        } catch (ex: IOException) {
            Log.e("DaldaLix", getString(R.string.ErrorFile) + fileName, ex)
            Toast.makeText(
                this@DSBackupActivity, getString(R.string.ErrorFile) + fileName,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setAllowEnterTransitionOverlap(true)
        dsbackupActivityBinding = DsbackupActivityBinding.inflate(getLayoutInflater())
        val saveItemBinding: DsbackupSaveitemBinding = DsbackupSaveitemBinding.inflate(
            getLayoutInflater()
        )
        setContentView(dsbackupActivityBinding.getRoot())
        mLayoutManager = LinearLayoutManager(this)
        dsbackupActivityBinding.backupRecyclerView.setLayoutManager(mLayoutManager)
        // get database
        dbHelper = DSBackupHelper(applicationContext)
        // On failure, finish and return at once so nothing below runs with db uninitialized;
        // onDestroy checks for that case.
        try {
            db = dbHelper.getWritableDatabase()
        } catch (e: SQLiteException) {
            Toast.makeText(
                this, R.string.sqlite_exception_toast,
                Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }
        // Prune if necessary
        dbHelper.pruneOldSaves(db)

        // With no selection, grouping or having clause every row is returned; timestamp descending
        // puts the newest backup at position 0.
        cursor = db.query(
            "backup", arrayOf<String?>(
                "_id",
                "saveName",
                "uri",
                "timestamp",
                "saveReason",
                "byteCount",
                "lineCount"
            ), null, null,
            null, null, "timestamp DESC"
        )
        mAdapter = DSBackupAdapter(cursor, this)
        dsbackupActivityBinding.backupRecyclerView.setAdapter(mAdapter)
        // The empty-state view is hidden only when at least one backup exists; with zero rows it
        // stays as the layout defines it.
        if (cursor.getCount() > 0) {
            dsbackupActivityBinding.backupNoSave.setVisibility(View.GONE)
        }
        behavior = BottomSheetBehavior.from(dsbackupActivityBinding.bottomSheet.root)
        // A peek height of 0 means the collapsed sheet takes no visible space.
        behavior.peekHeight = 0

        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
        dsbackupActivityBinding.backupRecyclerView.setOnTouchListener(TouchListener(0, this))
        dsbackupActivityBinding.backupRecyclerView.setOnClickListener(ActionClickListener(1, this))
        val actionBar = getSupportActionBar()
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun describeContents(): Int {
        return 0
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        // The framework calls this when the activity handles the change itself rather than being
        // recreated, so the flags must be reapplied here.
        configureAdsAndFullscreen()
        super.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        // db is uninitialized when onCreate returned early after an SQLiteException, and reading
        // it would throw UninitializedPropertyAccessException.
        if (::db.isInitialized)
            db.close()
        adManager.destroyNativeAd()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        configureAdsAndFullscreen()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // Any exception thrown while saving state is logged and swallowed, so the activity does
        // not crash, but the state may not be saved.
        try {
            super.onSaveInstanceState(savedInstanceState)
        } catch (ex: Exception) {
            Log.e("DaldaLix", getString(R.string.error_cant_save_state), ex)
        }
    }

    override fun writeToParcel(destination: Parcel, flags: Int) {
        // Written in the order CREATOR reads them; adding or reordering a field means changing
        // both.
        destination.writeValue(mAdapter)
        destination.writeValue(mLayoutManager)
        destination.writeValue(cursor)
        destination.writeValue(db)
        destination.writeValue(dbHelper)
        destination.writeValue(behavior)
    }
}
