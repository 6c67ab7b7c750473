/*
 * Holds the session id, which throws if read before it is assigned.
 */
package org.wellerel.qtp.fragments

import androidx.lifecycle.ViewModel

class StartViewModel : ViewModel() {
    lateinit var sessionId :String
}
