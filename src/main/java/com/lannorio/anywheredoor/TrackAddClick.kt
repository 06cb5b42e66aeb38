/*
 * Records a tracker button-click event labeled "添加" through the given activity.
 */
package com.lannorio.anywheredoor

suspend fun trackAddClick(activity: ContactsActivity) {
    activity.tracker.trackButtonClick("添加")
}
