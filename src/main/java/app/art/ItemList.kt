/*
 * Holds a list of selectable items, each linking a layer node to its parent tag, index and
 * optional key and value.
 */
package app.art

/**
 * 内容编辑时可供选择编辑的项目列表。
 */
class ItemList(contentList: List<Item>) {
    val list = contentList

/**
 * 列表中的一个项目及其所属组件。
 */
    data class Item(
// Item 关联关系和属性
        val artComponent: LayerNode<*>,
        val parentTag: String,
        val index: Int,
        val key: String?,
        val value: Any?
    )
}
