package app.aftercall

/** One row of the call log. */
data class CallRecord(val id: Long, val number: String)
