/*
 * Reports the add-contact button click to tracker.
 */
package com.lannorio.anywheredoor

internal suspend fun ContactsActivity.trackAddContactClick() {
    tracker.trackButtonClick("添加联系人")
}
