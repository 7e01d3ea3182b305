// Stands in for the RecyclerView binding helper library (not served): an adapter over a list of
// models of several types, each type shown with its own layout, bound through a callback that
// reads the row's model and its view binding (a class with a static bind(View)).
package recyclerutils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.fenvaro.tools.soundmeter.backup.recyclerview.annotain.AnimationType

class BindingAdapter : RecyclerView.Adapter<BindingAdapter.BindingViewHolder>() {
    val models: MutableList<Any?> = ArrayList()
    val typePool = LinkedHashMap<Class<*>, Int>()
    private var animation = AnimationType.NONE
    private var onBind: (BindingViewHolder.() -> Unit)? = null

    val modelCount: Int get() = models.size

    fun setAnimation(type: AnimationType) {
        animation = type
    }

    inline fun <reified M : Any> addType(@LayoutRes layout: Int) {
        typePool[M::class.javaObjectType] = layout
    }

    fun onBind(block: BindingViewHolder.() -> Unit) {
        onBind = block
    }

    fun addModels(list: List<Any?>) {
        val start = models.size
        models.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun addModel(model: Any?) = addModels(listOf(model))

    fun replaceModels(list: List<Any?>) {
        models.clear()
        models.addAll(list)
        notifyDataSetChanged()
    }

    fun removeModel(index: Int) {
        models.removeAt(index)
        notifyItemRemoved(index)
    }

    override fun getItemCount() = models.size

    override fun getItemViewType(position: Int): Int {
        val model = models[position]
        return typePool.entries.firstOrNull { it.key.isInstance(model) }?.value
            ?: throw IllegalStateException("No layout added for " + model?.javaClass)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BindingViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: BindingViewHolder, position: Int) {
        holder.boundModel = models[position]
        onBind?.invoke(holder)
        if (animation == AnimationType.ALPHA) {
            holder.itemView.alpha = 0f
            holder.itemView.animate().alpha(1f).setDuration(300).start()
        }
    }

    class BindingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var boundModel: Any? = null
        var viewBinding: Any? = null

        @Suppress("UNCHECKED_CAST")
        fun <M> getModel(): M = boundModel as M

        inline fun <reified M> getModelOrNull(): M? = boundModel as? M

        inline fun <reified B> getBinding(): B = getBindingOrNull<B>()
            ?: throw IllegalStateException("Layout does not fit " + B::class.java.name)

        inline fun <reified B> getBindingOrNull(): B? {
            (viewBinding as? B)?.let { return it }
            return try {
                (B::class.java.getMethod("bind", View::class.java).invoke(null, itemView) as B).also { viewBinding = it }
            } catch (e: ReflectiveOperationException) {
                null
            }
        }
    }
}

fun RecyclerView.linear(orientation: Int = RecyclerView.VERTICAL): RecyclerView {
    layoutManager = LinearLayoutManager(context, orientation, false)
    return this
}

fun RecyclerView.setup(block: BindingAdapter.(RecyclerView) -> Unit): BindingAdapter {
    val adapter = BindingAdapter()
    adapter.block(this)
    this.adapter = adapter
    return adapter
}

val RecyclerView.bindingAdapter: BindingAdapter
    get() = adapter as? BindingAdapter ?: throw IllegalStateException("RecyclerView has no BindingAdapter")
