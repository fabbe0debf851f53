/*
 * Pairs two nullable strings, place and code, with value-based equality.
 */
package com.dordatro.desktop.ui.components

data class ContactRequest(val place: String?, val code: String?)
