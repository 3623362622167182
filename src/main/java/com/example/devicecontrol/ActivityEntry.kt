/*
 * Holds a titled activity with a Long time value; equality compares both fields.
 */
package com.example.devicecontrol

data class ActivityEntry(val title: String, val time: Long)
