/*
 * Records a tracker button-click event labeled "删除联系人" through the given activity.
 */
package com.lannorio.anywheredoor

suspend fun trackDeleteContactClick(activity: ContactsActivity) {
    activity.tracker.trackButtonClick("删除联系人")
}
