/*
 * Reuses ClamDiggerActivity.DoSwipeRight unchanged under its own name, adding no members.
 */
package com.daldalix.daldalix

class DigAgainSwipeRight : ClamDiggerActivity.DoSwipeRight()
