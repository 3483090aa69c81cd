/*
 * The tap callback ChoiceAdapter calls with the tapped row's position.
 */
package listener

interface OnItemClickListener {
    fun onItemClick(position: Int)
}
