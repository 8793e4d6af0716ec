/*
 * Reuses ClamDiggerActivity.DoSwipeLeft unchanged under its own name, adding no members.
 */
package com.daldalix.daldalix

class DigAgainSwipeLeft : ClamDiggerActivity.DoSwipeLeft()
