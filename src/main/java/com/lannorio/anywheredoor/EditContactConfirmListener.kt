/*
 * Dialog button listener that passes the click to ContactsActivity.handleContactDialogClick, along
 * with the edit text, radio group, list index and contact captured when it was built.
 */
package com.lannorio.anywheredoor

import android.content.DialogInterface
import android.widget.EditText
import android.widget.RadioGroup

class EditContactConfirmListener(
    private val text: EditText,
    private val group: RadioGroup,
    private val activity: ContactsActivity,
    private val index: Int,
    private val contact: Contact
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        ContactsActivity.handleContactDialogClick(text, group, activity, index, contact, dialog, which)
    }
}
