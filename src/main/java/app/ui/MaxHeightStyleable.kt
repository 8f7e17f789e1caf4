/*
 * Holds, for each custom view, its styleable array of attribute ids and the indices into it; an
 * index means something only in a TypedArray obtained with the array just above it, so mixing sets
 * reads the wrong attribute.
 */
package app.ui

import com.brideto.R

/**
 * The styleables of the A3 and max-height views (res/values/attrs.xml), under the names each view
 * reads them by.
 */
object MaxHeightStyleable {
    // A3TextView
    @JvmField val attrs: IntArray = R.styleable.A3TextView
    /**
     * This is a position in attrs, not an attribute id, so it goes to the TypedArray's getters,
     * never to a resource lookup.
     */
    const val direction = R.styleable.A3TextView_direction

    // A3LinearLayout
    @JvmField val A3LinearLayout: IntArray = R.styleable.A3LinearLayout
    /**
     * The four indices below belong to the A3LinearLayout array alone.
     */
    const val squareAttr = R.styleable.A3LinearLayout_square
    const val squareSizeAttr = R.styleable.A3LinearLayout_squareSize
    const val directionAttr = R.styleable.A3LinearLayout_direction
    const val paddingMiddleAttr = R.styleable.A3LinearLayout_paddingMiddle

    // A3RelativeLayout
    @JvmField val A3RelativeLayout: IntArray = R.styleable.A3RelativeLayout
    /**
     * These read the same attribute names as the A3LinearLayout set, but index the
     * A3RelativeLayout array, so the two sets cannot stand in for each other.
     */
    const val relSquareAttr = R.styleable.A3RelativeLayout_square
    const val relSquareSizeAttr = R.styleable.A3RelativeLayout_squareSize
    const val relDirectionAttr = R.styleable.A3RelativeLayout_direction

    // A3ImageView and A3ImageButton
    @JvmField val A3ImageView: IntArray = R.styleable.A3ImageView
    const val A3ImageView_square = R.styleable.A3ImageView_square
    /**
     * Holds the squareSize index, as A3ImageButton_size does below.
     */
    const val A3ImageView_size = R.styleable.A3ImageView_squareSize
    const val A3ImageView_direction = R.styleable.A3ImageView_direction
    @JvmField val A3ImageButton: IntArray = R.styleable.A3ImageButton
    const val A3ImageButton_square = R.styleable.A3ImageButton_square
    const val A3ImageButton_size = R.styleable.A3ImageButton_squareSize
    const val A3ImageButton_direction = R.styleable.A3ImageButton_direction

    // A3ConstraintLayout; DIRECTION is the same position here and in MaxHeightRelativeLayout
    @JvmField val STYLEABLE: IntArray = R.styleable.A3ConstraintLayout
    /**
     * SIZE_MODE reads square and FIXED_SIZE reads squareSize, both within STYLEABLE.
     */
    const val SIZE_MODE = R.styleable.A3ConstraintLayout_square
    const val FIXED_SIZE = R.styleable.A3ConstraintLayout_squareSize
    const val DIRECTION = R.styleable.A3ConstraintLayout_direction

    // MaxHeightRelativeLayout
    @JvmField val ATTRS: IntArray = R.styleable.MaxHeightRelativeLayout
    /**
     * MAX_HEIGHT reads layoutMaxHeight; all three index ATTRS.
     */
    const val MAX_HEIGHT = R.styleable.MaxHeightRelativeLayout_layoutMaxHeight
    const val SQUARE = R.styleable.MaxHeightRelativeLayout_square
    const val SQUARE_SIZE = R.styleable.MaxHeightRelativeLayout_squareSize

    // MaxHeightLinearLayout
    @JvmField val MaxHeightLinearLayout: IntArray = R.styleable.MaxHeightLinearLayout
    /**
     * All five index the MaxHeightLinearLayout array, which besides the attributes read by
     * MaxHeightRelativeLayout also gives direction and paddingMiddle.
     */
    const val MaxHeightLinearLayout_maxHeight = R.styleable.MaxHeightLinearLayout_layoutMaxHeight
    const val MaxHeightLinearLayout_square = R.styleable.MaxHeightLinearLayout_square
    const val MaxHeightLinearLayout_squareSize = R.styleable.MaxHeightLinearLayout_squareSize
    const val MaxHeightLinearLayout_direction = R.styleable.MaxHeightLinearLayout_direction
    const val MaxHeightLinearLayout_paddingMiddle = R.styleable.MaxHeightLinearLayout_paddingMiddle
}
