/*
 * Stand-in for the Jitsi Meet SDK's entry class, which the app names only as a type.
 */
package org.jitsi.meet.sdk

class JitsiMeet
