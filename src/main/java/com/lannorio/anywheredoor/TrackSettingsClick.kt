/*
 * Records a tracker button-click event labeled "设置" through the given activity.
 */
package com.lannorio.anywheredoor

suspend fun trackSettingsClick(activity: ContactsActivity) {
    activity.tracker.trackButtonClick("设置")
}
