/*
 * Provides a small dense matrix of doubles with a product, a closed-form 3x3 inverse and an
 * identity builder. Every operation returns a new Matrix and leaves its operands unchanged. mul
 * takes the column count from the first row of its argument.
 */
package com.dranotia.android.domain.model.dr

/**
 * A dense matrix stored by rows, data[row][column].
 */
class Matrix(val data: Array<DoubleArray>) {

    /**
     * this * other, or null when this has not as many columns as other has rows.
     */
    fun mul(other: Matrix): Matrix? {
        val inner = other.data.size
        // Every row of this must be exactly as long as other has rows. For example, 2x3 times 3x4
        // gives 2x4, while 2x3 times 2x2 returns null.
        if (data.any { it.size != inner }) return null
        // An other with no rows gives result rows of width 0.
        val columns = other.data.firstOrNull()?.size ?: 0
        return Matrix(Array(data.size) { i ->
            DoubleArray(columns) { j -> (0 until inner).sumOf { k -> data[i][k] * other.data[k][j] } }
        })
    }

    /**
     * The inverse of a 3x3 matrix, as its adjugate over its determinant. Throws ArithmeticException
     * when the determinant is 0 (no inverse).
     */
    fun inv3(): Matrix {
        val m = data
        // c00, c01 and c02 are the first-row cofactors, so det is the expansion along row 0, and
        // they form the first column of the adjugate.
        val c00 = m[1][1] * m[2][2] - m[1][2] * m[2][1]
        val c01 = m[1][2] * m[2][0] - m[1][0] * m[2][2]
        val c02 = m[1][0] * m[2][1] - m[1][1] * m[2][0]
        val det = m[0][0] * c00 + m[0][1] * c01 + m[0][2] * c02
        // Only an exact 0.0 determinant throws; any nonzero one is divided through, however small.
        if (det == 0.0) throw ArithmeticException("Matrix is singular")
        val adj = arrayOf(
            doubleArrayOf(c00, m[0][2] * m[2][1] - m[0][1] * m[2][2], m[0][1] * m[1][2] - m[0][2] * m[1][1]),
            doubleArrayOf(c01, m[0][0] * m[2][2] - m[0][2] * m[2][0], m[0][2] * m[1][0] - m[0][0] * m[1][2]),
            doubleArrayOf(c02, m[0][1] * m[2][0] - m[0][0] * m[2][1], m[0][0] * m[1][1] - m[0][1] * m[1][0])
        )
        return Matrix(Array(3) { i -> DoubleArray(3) { j -> adj[i][j] / det } })
    }

    companion object {
        /**
         * Ones on the diagonal and zeros elsewhere; n of 0 gives an empty matrix.
         */
        fun identity(n: Int): Matrix =
            Matrix(Array(n) { i -> DoubleArray(n) { j -> if (i == j) 1.0 else 0.0 } })
    }
}
