package resources

import com.lanlaria.R

/** The string resources that the call monitor reads. */
object Strings {
    val channelName = R.string.channel_name
    val channelDescription = R.string.channel_description
    val notificationTitle = R.string.notification_title
    val notificationText = R.string.notification_text
}
