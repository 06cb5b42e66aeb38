package com.lannorio.anywheredoor

/**
 * Reports the edit-contact action to the tracker under a fixed button label.
 */
private suspend fun ContactsActivity.trackEditContactClick() {
    tracker.trackButtonClick("编辑联系人")
}
