/*
 * An immutable pair of double coordinates, x and y.
 */
package com.dranotia.android.domain.model.dr

class Point2D(val x: Double, val y: Double)
