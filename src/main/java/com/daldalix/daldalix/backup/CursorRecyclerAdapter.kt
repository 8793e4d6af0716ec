/*
 * Base RecyclerView adapter that reads items from a Cursor. While the cursor is non-null and
 * isDataValid is true, the count and stable ids come from it; otherwise the count is 0 and ids are
 * NO_ID.
 */
package com.daldalix.daldalix.backup

import android.database.Cursor
import androidx.recyclerview.widget.RecyclerView

abstract class CursorRecyclerAdapter<VH : RecyclerView.ViewHolder>
    (c: Cursor?) :
    RecyclerView.Adapter<VH>() {
    /**
     * Returns the cursor.
     *
     * @return the cursor.
     */
    var cursor: Cursor? = c
        protected set
    var isDataValid: Boolean = c != null
        protected set
    /**
     * getItemId reads the id from this column, so it must point at the cursor's id column.
     */
    var idColumnIndex: Int = 0
        protected set

    override fun getItemCount(): Int {
        if (isDataValid && cursor != null) {
            return cursor!!.getCount()
        } else {
            return 0
        }
    }

    override fun getItemId(position: Int): Long {
        if (isDataValid && cursor != null) {
            val cursor: Cursor = this.cursor!!
            if (cursor.moveToPosition(position)) {
                return cursor.getLong(idColumnIndex)
            } else {
                return RecyclerView.NO_ID
            }
        } else {
            return RecyclerView.NO_ID
        }
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        check(this.isDataValid) { "This should only be called when the cursor is valid" }
        // Binding needs the row to exist, and the subclass reads the current row, so this move
        // must come before bindViewHolder.
        check(this.cursor!!.moveToPosition(position)) { "Couldn't move cursor to position $position" }

        bindViewHolder(holder, cursor!!)
    }

    protected abstract fun bindViewHolder(viewHolder: VH, cursor: Cursor)
}
