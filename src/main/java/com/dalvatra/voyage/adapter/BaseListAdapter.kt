/*
 * Provides a generic RecyclerView adapter whose subclasses pick a view type for each item and
 * build a holder for a given view. Layouts come from a map filled through registerLayoutId.
 * onCreateViewHolder inflates that layout, links the holder back to the adapter and wires item and
 * child clicks once per holder. onBindViewHolder stores the item in the holder before calling
 * bindData. Every view type that resolveViewType returns must be registered first, or holder
 * creation fails on a missing layout.
 */
package com.dalvatra.voyage.adapter

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.Utils

/**
 *通用RecycleViewAdapter
 *@param <DataType> 数据源对象
 */

abstract class BaseListAdapter<DataType, ViewHolder: BaseListAdapter.BaseViewHolder<DataType>>(
    var dataList: List<DataType>
) : RecyclerView.Adapter<ViewHolder>() {

    var itemClickListener: OnItemClickListener? = null
    var childClickListener: OnChildClickListener? = null

    //layout布局缓存
    private val layoutIdCache = mutableMapOf<Int, Int>()
    /**
     * Created on first use from the application context and reused for every inflation.
     */
    private val inflaterDelegate = lazy { LayoutInflater.from(Utils.getApp()) }
    private val inflater: LayoutInflater get() = inflaterDelegate.value

    open val itemClickEnabled: Boolean get() = true
    open val childClickIds: IntArray get() = intArrayOf()


    abstract fun resolveViewType(position: Int, data: DataType): Int

    override fun getItemViewType(position: Int): Int {
        val data = dataList[position]
        return resolveViewType(position, data)
    }

    /**
     *创建 ViewHolder
    */
    abstract fun createViewHolder(view: View, viewType: Int): ViewHolder

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Throws NullPointerException if registerLayoutId was never called for this viewType.
        val layoutId = layoutIdCache[viewType]!!
        val view = inflater.inflate(layoutId, parent, false)
        val holder = createViewHolder(view, viewType)

        // Child clicks are routed through this back reference, so it must be set before any click
        // can fire.
        holder.adapter = this

        // Click listeners are set here, once per holder rather than on every bind. They read
        // itemClickListener and childClickListener only when a click happens, so those fields can
        // still be changed later.
        if (itemClickEnabled) {
            holder.bindItemClick()
        }
        val childIds = childClickIds
        if (childIds.isNotEmpty()) {
            holder.registerChildClicks(*childIds)
        }
        holder.onViewAttached()

        return holder
    }

    fun registerLayoutId(viewType: Int, layoutId: Int) {
        layoutIdCache[viewType] = layoutId
    }


    override fun getItemCount(): Int {
        return dataList.size
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Assigning data first is what lets requireData() succeed inside bindData.
        holder.data = dataList[position]
        holder.bindData(holder.requireData())
    }


    //在对象创建时调用一次
    private fun ViewHolder.bindItemClick() {
        itemView.setOnClickListener { view -> dispatchItemClick(this, view) }
    }


    /**
     *处理 itemView 的点击，检查 position
     *
     */
    private fun dispatchItemClick(viewHolder: ViewHolder, view: View) {
        val position = viewHolder.adapterPosition
        // NO_POSITION means the holder no longer maps to an adapter item, so the click is dropped.
        if (position == RecyclerView.NO_POSITION) return
        itemClickListener?.onItemClick(this, view, position)
    }


    interface OnItemClickListener {
        fun onItemClick(adapter: BaseListAdapter<*, *>, view: View, position: Int)
    }

    abstract class BaseViewHolder<DataType>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val viewCache = SparseArray<View>()
        var adapter : BaseListAdapter<*, *>? = null
        /**
         * Null until the holder is first bound.
         */
        var data: DataType? = null

        open fun onViewAttached() = Unit

        abstract fun bindData(data: DataType)


        fun requireData(): DataType = data!!

        /**
         *通过id绑定控件，然后用 viewCache做缓存，相同id的View只用绑定一次，提升性能
         */
        private fun findViewById(id: Int): View? {
            var view: View? = viewCache.get(id)
            // A missing id stores null, and because get then returns null again, later calls look
            // the id up anew.
            if (view == null) {
                view = itemView.findViewById<View>(id)
                viewCache.put(id, view)
            }
            return view
        }


        /**
         *绑定多个子view并注册点击回调事件
         */
        fun registerChildClicks(vararg viewsId: Int) {
            // Ids not found in itemView are skipped without error.
            viewsId.forEach { viewId ->
                val view = findViewById(viewId)
                view?.setOnClickListener { view -> dispatchChildClick(this, view) }
            }
        }


        private fun dispatchChildClick(viewHolder: BaseViewHolder<*>, view: View) {
            val position = viewHolder.adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            viewHolder.adapter?.childClickListener?.onChildClick(viewHolder.adapter!!, view, position)
        }
    }

    interface OnChildClickListener {
        fun onChildClick(adapter: BaseListAdapter<*, *>, view: View, position: Int)
    }
}
