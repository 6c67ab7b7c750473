/*
 * Marker interface with no members, implemented by ProjectRecord.
 */
package org.wellerel.qtp.entity

interface EKKObject
