/*
 * Shows a settings screen that lists clams in a vertical RecyclerView, each row with a name, a
 * description and a checkbox. The checkbox state is read from the default shared preferences under
 * the key "<name>-enabled", and is true when no value is stored. onCreate builds the layout, fills
 * the adapter from ClamDiggerActivity.loadClams() and may hide the system bars. The adapter passes
 * this activity to each holder so that binding can reach a context for preferences. The up arrow
 * closes the screen.
 */
package com.daldalix.daldalix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldalix.daldalix.databinding.ClamItemViewBinding
import com.daldalix.daldalix.databinding.ClamSettingsViewBinding
import unnamed.ClamSwitchListener

class ClamDiggerSettingsActivity: AppCompatActivity() {

  /**
   * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
   */
  lateinit var clamSettingsViewBinding: ClamSettingsViewBinding

  /**
   * Binds each Clam in the list to a clam_item_view row, in list order.
   */
  class RecyclerAdapter(val clams: ArrayList<ClamDiggerActivity.Clam>,
                        val clamDiggerSettingsActivity: ClamDiggerSettingsActivity):
    RecyclerView.Adapter<RecyclerAdapter.ClamHolder>() {
    /**
     * Keeps the activity so onBindViewHolder can open the default shared preferences.
     */
    class ClamHolder(view: View, val clamDiggerSettingsActivity: ClamDiggerSettingsActivity):
      RecyclerView.ViewHolder(view), View.OnClickListener {

      init {
        view.setOnClickListener(this)
      }

      override fun onClick(v: View?) {

      }

      companion object {
        const val ZERO = 0
      }

    }

    override fun getItemCount(): Int {
      return clams.size
    }

    override fun onBindViewHolder(holder: ClamHolder, position: Int) {
      val clam = clams[position]
      // The binding is built again from the holder's view on every bind rather than stored in the
      // holder.
      val clamItemViemBinding = ClamItemViewBinding.bind(holder.itemView)
      clamItemViemBinding.clamSettingsNameText.text = clam.name
      clamItemViemBinding.clamSettingsDescriptionText.text = clam.description
      val clamSwitchListener =
        ClamSwitchListener(holder, clam, clamItemViemBinding)
      // The listener is attached before the stored value is assigned below, so that assignment
      // reaches ClamSwitchListener whenever the stored state differs from the checkbox's current
      // state, for example on a recycled row.
      clamItemViemBinding.clamSettingsNameCheckBox
        .setOnCheckedChangeListener(clamSwitchListener)
      val settings =
        PreferenceManager.getDefaultSharedPreferences(holder.clamDiggerSettingsActivity.baseContext)
      // For a clam named "Foo" the key is "Foo-enabled"; a missing key gives true, so the box
      // starts checked.
      val checked = settings.getBoolean("${clam.name}-enabled", true)
      clamItemViemBinding.clamSettingsNameCheckBox.isChecked = checked
      // Reads the state just assigned, giving for example "Foo true"; this method sets it only at
      // bind time.
      clamItemViemBinding.clamSettingsNameCheckBox.contentDescription =
        "${clam.name} ${clamItemViemBinding.clamSettingsNameCheckBox.isChecked}"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClamHolder {
      // attachToRoot is false because RecyclerView adds the row itself; parent only supplies
      // layout params.
      val view =
        LayoutInflater.from(parent.context)
          .inflate(R.layout.clam_item_view, parent,false)
      return ClamHolder(view, clamDiggerSettingsActivity)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.allowEnterTransitionOverlap = true
    ClamItemViewBinding.bind(layoutInflater.inflate(R.layout.clam_item_view,null, false))
    clamSettingsViewBinding = ClamSettingsViewBinding.bind(layoutInflater.inflate(R.layout.clam_settings_view,null, false))
    setContentView(clamSettingsViewBinding.root)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.title = getString(R.string.pref_clamDiggerIssueList_title)
    clamSettingsViewBinding.clamSettingsRecyclerView.layoutManager =
      LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    val clams = ClamDiggerActivity.loadClams()
    clamSettingsViewBinding.clamSettingsRecyclerView.adapter = RecyclerAdapter(clams, this)
    val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
    // Fullscreen defaults to on unless DaldaLix.isChromebook() returns true; a stored
    // "fullscreenmode" value overrides that default.
    if(prefs.getBoolean("fullscreenmode",
        !DaldaLix.isChromebook())) {
      // Sticky immersive mode hides the status and navigation bars, and they return to hidden
      // after the user swipes them in.
      window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
          View.SYSTEM_UI_FLAG_FULLSCREEN or
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
          View.SYSTEM_UI_FLAG_LOW_PROFILE
    }
  }

  override fun onOptionsItemSelected(item: MenuItem)
      : Boolean {
    // The action bar's up arrow finishes this activity, and other menu items go to the superclass.
    if (item.itemId == android.R.id.home) {
      finish()
      return true
    }
    return super.onOptionsItemSelected(item)
  }

}
