/*
 * Hosts the horizontal contacts list and keeps it in step with the hosting ContactsActivity.
 * setupRecyclerView builds a ContactsAdapter over contactsList, the fragment's own mutable list,
 * and routes every card action to the activity. updateContacts and setManageMode refresh the
 * display by refilling that list or rebinding all rows. updateContacts may run before the view
 * exists; the data is then kept in the list and shown once the adapter is built.
 */
package com.lannorio.anywheredoor

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ContactsFragment : Fragment() {

    private var contactsAdapter: ContactsAdapter? = null
    private lateinit var recyclerView: RecyclerView
    /**
     * The adapter holds this same list object, so updates must clear and refill it rather than
     * assign a new list.
     */
    private val contactsList = mutableListOf<Contact>()

    companion object {
        private const val TAG = "AWD_ContactsFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_contacts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.d(TAG, "onViewCreated called")

        setupRecyclerView(view)

        // 如果有数据，更新adapter
        if (contactsList.isNotEmpty()) {
            Log.d(TAG, "Found existing contacts data, updating adapter")
            contactsAdapter?.notifyDataSetChanged()
        }
    }

    private fun setupRecyclerView(view: View) {
        Log.d(TAG, "setupRecyclerView called")

        recyclerView = view.findViewById(R.id.recyclerViewContacts)

        // The cast throws if the fragment is hosted by any other activity; each callback below is
        // handled by this activity.
        val contactsActivity = requireActivity() as ContactsActivity
        contactsAdapter = ContactsAdapter(
            contacts = contactsList,
            onEditClick = { position ->
                // Handle edit button click
                contactsActivity.editContact(position)
            },
            onShareClick = { position ->
                // Handle share button click
                contactsActivity.shareContact(position)
            },
            onDeleteClick = { position ->
                // Handle delete button click
                contactsActivity.deleteContact(position)
            },
            onAvatarClick = { position ->
                // Handle avatar click
                contactsActivity.onAvatarClick(position)
            },
            isManageMode = {
                contactsActivity.isManageMode
            }
        )

        // HORIZONTAL lays the cards out in one row, with the add button at the end.
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = contactsAdapter

        Log.d(TAG, "ContactsAdapter initialized with ${contactsList.size} contacts")
    }

    /**
     * Copies contacts into contactsList; if the adapter does not exist yet only the list changes,
     * and setupRecyclerView picks the data up later.
     */
    fun updateContacts(contacts: List<Contact>) {
        Log.d(TAG, "updateContacts called with ${contacts.size} contacts")
        contactsList.clear()
        contactsList.addAll(contacts)
        
        // 打印每个联系人的详细信息
        contacts.forEach { contact ->
            Log.d(TAG, "Contact: ${contact.name}, identity: ${contact.identity}")
        }
        
        // 通知适配器更新
        if (contactsAdapter != null) {
            Log.d(TAG, "Notifying adapter of data change")
            contactsAdapter?.notifyDataSetChanged()
        } else {
            Log.w(TAG, "ContactsAdapter not initialized yet")
        }
    }

    fun setManageMode(isManageMode: Boolean) {
        // 由于ContactsAdapter使用回调函数来检查模式，我们只需要刷新显示
        contactsAdapter?.notifyDataSetChanged()
    }
}
