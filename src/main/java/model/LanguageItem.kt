/*
 * A language from the lang_package data; selected can be flipped in place.
 */
package model

class LanguageItem(val code: String, val label: String, var selected: Boolean = false)
