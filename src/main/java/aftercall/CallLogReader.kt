package aftercall

import android.content.Context
import android.provider.CallLog
import app.aftercall.CallRecord

object CallLogReader {
    /** The newest call log row dated at or after [since], or null, also when the log can't be read. */
    fun findLatestCall(context: Context, since: Long): CallRecord? =
        try {
            // Sorted newest first, so moveToFirst lands on the latest call; a missing number
            // becomes "".
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls._ID, CallLog.Calls.NUMBER),
                "${CallLog.Calls.DATE} >= ?",
                arrayOf(since.toString()),
                "${CallLog.Calls.DATE} DESC",
            )?.use { cursor ->
                if (cursor.moveToFirst()) CallRecord(cursor.getLong(0), cursor.getString(1) ?: "") else null
            }
        } catch (refused: SecurityException) {
            // Without call-log permission the query throws; that counts as no call.
            null
        }
}
