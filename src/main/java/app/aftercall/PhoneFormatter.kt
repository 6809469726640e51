package app.aftercall

object PhoneFormatter {
    /** Keeps the digits and a leading `+`; "" when there are no digits. */
    fun normalize(number: String): String {
        val digits = number.filter { it in '0'..'9' }
        if (digits.isEmpty()) return ""
        // "+" is kept only when it leads: " +49 (30) 12-3" gives "+4930123".
        return if (number.trim().startsWith("+")) "+$digits" else digits
    }
}
