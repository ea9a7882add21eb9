/*
 * Shows a horizontal list of categories, each row with an optional title and icon, and dims every
 * row except the one at selectedPosition. The selection moves in two ways: through
 * setSelectedPosition, or when a row is tapped, which first reports the category's id and position
 * to groupClickListener. Both paths call notifyItemChanged on only the old and new rows, so only
 * those two rebind with the new alpha.
 */
package app.themestore.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.themestore.ThemeCategory
import com.bumptech.glide.Glide
import com.dordedex.snapcam.R
import app.base.onClick

class GroupAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val groups = mutableListOf<ThemeCategory>()
    /**
     * -1 means no row is highlighted, and neither path sends a notify for -1.
     */
    private var selectedPosition = -1
    var groupClickListener: GroupClickListener? = null

    fun getSelectedPosition(): Int {
        return selectedPosition
    }

    override fun getItemCount(): Int {
        return groups.size
    }

    /**
     * Notifies the previous row, then the new one, then stores the position, which the rows read
     * when they rebind later. For example, moving from 2 to 5 rebinds row 2 at alpha 0.5 and row 5
     * at 1.0.
     */
    fun setSelectedPosition(position: Int) {
        val lastSelected = selectedPosition
        if (lastSelected != -1) {
            notifyItemChanged(lastSelected)
        }
        if (position != -1) {
            notifyItemChanged(position)
        }
        selectedPosition = position
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as GroupViewHolder
        val itemTitle = groups[position].name
        val groupIcon = groups[position].thumbnailIconUrl
        // Holders are recycled, so all three views start hidden; otherwise a row with no icon
        // would keep an icon left over from an earlier binding.
        viewHolder.title.visibility = View.GONE
        viewHolder.icon.visibility = View.GONE
        viewHolder.divider.visibility = View.GONE
        if (!itemTitle.isNullOrEmpty()) {
            viewHolder.title.text = groups[position].name
            viewHolder.title.visibility = View.VISIBLE
        }
        if (!groupIcon.isNullOrEmpty()) {
            Glide.with(viewHolder.itemView.context).load(groupIcon).into(viewHolder.icon)
            viewHolder.icon.visibility = View.VISIBLE
            // The divider only separates the two, so it needs both the icon and the title.
            if (!itemTitle.isNullOrEmpty()) {
                viewHolder.divider.visibility = View.VISIBLE
            }
        }
        if (position == selectedPosition) {
            viewHolder.titleLayout.alpha = 1.0f
        } else {
            viewHolder.titleLayout.alpha = 0.5f
        }
        // The listener fires only for a row that is not already selected, but the highlight is
        // updated on every tap; position is the one captured when the row was bound.
        viewHolder.itemView.onClick {
            if (position != selectedPosition) {
                groupClickListener?.onGroupSelected(groups[position].id, position)
            }
            val lastSelected = selectedPosition
            if (lastSelected != -1) {
                notifyItemChanged(lastSelected)
            }
            if (position != -1) {
                notifyItemChanged(position)
            }
            selectedPosition = position
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_clip_category, parent, false)
        return GroupViewHolder(view)
    }

    class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = itemView.findViewById(R.id.tv_group)
        val icon: ImageView = itemView.findViewById(R.id.iv_icon)
        val divider: View = itemView.findViewById(R.id.v_space)
        val titleLayout: LinearLayout = itemView.findViewById(R.id.ll_title)
    }

    interface GroupClickListener {
        fun onGroupSelected(groupIndex: Int, position: Int)
    }
}
