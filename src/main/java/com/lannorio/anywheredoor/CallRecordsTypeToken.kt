/*
 * Gson type token that carries the generic List<CallRecord> type for deserialization.
 */
package com.lannorio.anywheredoor

import com.google.gson.reflect.TypeToken

class CallRecordsTypeToken : TypeToken<List<CallRecord>>()
