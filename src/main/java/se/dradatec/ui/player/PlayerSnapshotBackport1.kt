/*
 * Declares an empty class with no members, state or behavior.
 */
package se.dradatec.ui.player

class PlayerSnapshotBackport1
