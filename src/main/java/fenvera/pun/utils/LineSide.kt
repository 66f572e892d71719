/*
 * Three choices of side: left, right, or both together.
 */
package fenvera.pun.utils

enum class LineSide {
    LEFT, RIGHT, BOTH
}
