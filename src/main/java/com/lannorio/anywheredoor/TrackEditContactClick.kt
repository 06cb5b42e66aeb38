/*
 * Reports the edit-contact button click to tracker.
 */
package com.lannorio.anywheredoor

internal suspend fun ContactsActivity.trackEditContactClick() {
    tracker.trackButtonClick("编辑联系人")
}
