/*
 * Gson type token that carries the generic List<Contact> type for deserialization.
 */
package com.lannorio.anywheredoor

import com.google.gson.reflect.TypeToken

class MergeContactsTypeToken : TypeToken<List<Contact>>()
