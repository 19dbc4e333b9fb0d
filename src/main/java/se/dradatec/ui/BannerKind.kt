/*
 * Declares three kinds, Success, Warning and Error, in that ordinal order.
 */
package se.dradatec.ui

enum class BannerKind { Success, Warning, Error }
