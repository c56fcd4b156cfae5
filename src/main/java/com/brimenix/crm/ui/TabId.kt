/*
 * Keys that name the bottom tabs; each Tab pairs one with a label and an icon.
 */
package com.brimenix.crm.ui

internal enum class TabId { TODAY, CLUES, FOLLOWUP, WECOM, STAFF, MINE }
