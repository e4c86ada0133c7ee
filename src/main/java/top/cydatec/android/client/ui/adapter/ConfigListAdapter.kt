/*
 * Shows ConfigItem rows in a RecyclerView and reports taps on a row or its delete button through
 * onActionClick, with an action string and the row's adapter position. The adapter keeps one
 * selectedPosition, with -1 meaning none, and takes it from the items' isSelected flags whenever a
 * list is set. updateSelectedPosition moves it and refreshes only the two affected rows through
 * the selection_changed payload, which rebinds just the selected state.
 */
package top.cydatec.android.client.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import top.cydatec.android.client.R
import top.cydatec.android.client.ui.service.ConfigItem

class ConfigListAdapter(
    var configList: List<ConfigItem>,
    private val onActionClick: (config: ConfigItem, action: String, position: Int) -> Unit
) : RecyclerView.Adapter<ConfigListAdapter.ConfigViewHolder>() {

    // 选中状态管理
    private var selectedPosition = -1 // 当前选中的配置位置

    /**
     * If several items are flagged, the first one wins; an empty list or no flag leaves -1.
     */
    init {
        // 初始化时查找已选中的配置
        selectedPosition = configList.indexOfFirst { it.isSelected }
    }

    inner class ConfigViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The !! makes a layout without these ids fail when the holder is created rather than
         * later, on bind.
         */
        private val tvConfigName: TextView = itemView.findViewById<TextView>(R.id.tv_config_name)!!
        private val btnDelete: ImageView = itemView.findViewById<ImageView>(R.id.btn_delete)!!

        private val ivAppliedIndicator: ImageView = itemView.findViewById<ImageView>(R.id.iv_applied_indicator)!!

        fun bind(config: ConfigItem) {
            tvConfigName.text = config.name

            // 设置选中状态
            updateSelectionState(bindingAdapterPosition == selectedPosition)

            if (config.isApplied) {
                ivAppliedIndicator.visibility = View.VISIBLE
            } else {
                ivAppliedIndicator.visibility = View.GONE
            }

            // Positions are read at tap time, so they follow later moves; a row no longer bound to
            // the adapter reports -1 (NO_POSITION).
            itemView.setOnClickListener {
                onActionClick(config, "select", bindingAdapterPosition)
            }

            btnDelete.setOnClickListener {
                onActionClick(config, "delete", bindingAdapterPosition)
            }
        }

        /**
         * 更新选中状态的视觉表示
         */
        fun updateSelectionState(isSelected: Boolean) {
            itemView.isSelected = isSelected
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConfigViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_config, parent, false)
        return ConfigViewHolder(view)
    }

    override fun onBindViewHolder(holder: ConfigViewHolder, position: Int) {
        holder.bind(configList[position])
    }

    override fun onBindViewHolder(holder: ConfigViewHolder, position: Int, payloads: MutableList<Any>) {
        // Any other payload, or none, falls back to the full bind() through the base
        // implementation.
        if (payloads.isNotEmpty() && payloads.contains("selection_changed")) {
            // 只更新选择状态
            holder.updateSelectionState(position == selectedPosition)
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun getItemCount(): Int = configList.size

    /**
     * 更新配置列表数据
     */
    fun updateConfigList(newList: List<ConfigItem>) {
        configList = newList
        // 查找新的选中项
        selectedPosition = configList.indexOfFirst { it.isSelected }
        notifyDataSetChanged()
    }

    /**
     * 更新选中位置
     */
    fun updateSelectedPosition(newPosition: Int) {
        // Only selectedPosition moves; the items' isSelected flags stay as they were, so a later
        // updateConfigList takes the selection from those flags again.
        val oldPosition = selectedPosition
        selectedPosition = newPosition

        // 通知旧位置和新位置的项目更新
        if (oldPosition != -1) {
            notifyItemChanged(oldPosition, "selection_changed")
        }
        if (selectedPosition != -1) {
            notifyItemChanged(selectedPosition, "selection_changed")
        }
    }
}
