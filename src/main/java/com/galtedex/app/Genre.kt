/*
 * Genre value of an id and a name; data-class equality compares both fields.
 */
package com.galtedex.app

data class Genre(val id: String, val name: String)
