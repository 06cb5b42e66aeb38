/*
 * Records a tracker button-click event labeled "管理" through the given activity.
 */
package com.lannorio.anywheredoor

suspend fun trackManageClick(activity: ContactsActivity) {
    activity.tracker.trackButtonClick("管理")
}
