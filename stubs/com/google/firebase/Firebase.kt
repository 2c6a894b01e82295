// Stand-in for Firebase (com.google.firebase.Firebase): the receiver of the Kotlin extensions such as Firebase.remoteConfig.
package com.google.firebase

object Firebase
