/*
 * Stand-in for the Jitsi Meet SDK's conference options: keeps what the builder was given, and
 * travels as a Parcelable intent extra.
 */
package org.jitsi.meet.sdk

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import java.net.URL

/**
 * Holds exactly what the Builder was given. build copies both bundles, so later Builder calls
 * leave options already built unchanged. writeToParcel and CREATOR keep the five values in the
 * same order, and a bundle that reads back null becomes an empty one.
 */
class JitsiMeetConferenceOptions private constructor(
    val serverURL: URL?,
    val room: String?,
    val token: String?,
    val featureFlags: Bundle,
    val config: Bundle,
) : Parcelable {

    class Builder {
        private var serverURL: URL? = null
        private var room: String? = null
        private var token: String? = null
        private val featureFlags = Bundle()
        private val config = Bundle()

        fun setServerURL(url: URL) = apply { serverURL = url }
        fun setRoom(room: String) = apply { this.room = room }
        fun setToken(token: String?) = apply { this.token = token }
        fun setFeatureFlag(flag: String, value: Boolean) = apply { featureFlags.putBoolean(flag, value) }
        fun setConfigOverride(key: String, value: Boolean) = apply { config.putBoolean(key, value) }
        fun setConfigOverride(key: String, value: Int) = apply { config.putInt(key, value) }
        fun setConfigOverride(key: String, value: String) = apply { config.putString(key, value) }
        fun setConfigOverride(key: String, value: ArrayList<Bundle>) = apply { config.putParcelableArrayList(key, value) }

        fun build() = JitsiMeetConferenceOptions(serverURL, room, token, Bundle(featureFlags), Bundle(config))
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(serverURL?.toString())
        dest.writeString(room)
        dest.writeString(token)
        dest.writeBundle(featureFlags)
        dest.writeBundle(config)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<JitsiMeetConferenceOptions> {
            override fun createFromParcel(source: Parcel): JitsiMeetConferenceOptions {
                val loader = JitsiMeetConferenceOptions::class.java.classLoader
                return JitsiMeetConferenceOptions(source.readString()?.let(::URL), source.readString(),
                    source.readString(), source.readBundle(loader) ?: Bundle(), source.readBundle(loader) ?: Bundle())
            }

            override fun newArray(size: Int) = arrayOfNulls<JitsiMeetConferenceOptions>(size)
        }
    }
}
