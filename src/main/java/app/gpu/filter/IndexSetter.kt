/*
 * When run, sets the owner's loopLimit; -1 lets the sequence loop forever.
 */
package app.gpu.filter

class IndexSetter(
	val owner: TextureSequenceFilter,
	val index: Int
) : Runnable {
	override fun run() {
		owner.loopLimit = index
	}
}
