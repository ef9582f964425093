/*
 * Pattern input view. Touches are mapped to cells of a 3x3 grid, and each cell joins the pattern
 * at most once. The listener hears when a stroke starts, when an old pattern is cleared, each
 * added cell, and the full pattern on lift. onDraw joins the chosen cells with lines and draws
 * every cell from the chosen or default bitmap array, tinted by the display mode; stealth mode
 * hides both the lines and the tint. The pattern stays drawn after lift until the next touch down
 * or clearPattern.
 */
package com.rendanix.unlps.widgets.pattern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 pattern grid drawn with the given cell bitmaps. A touch down starts a pattern, moving adds
 * each cell passed over, and lifting reports the cells in the order they were added.
 */
public class PatternView extends View {

	public enum DisplayMode {
		Correct, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	public static class Cell {
		public final int row;
		public final int column;

		public Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}
	}

	private static final int DEFAULT_CELL_DP = 100;

	/**
	 * Holds the cells in drawing order. mUsed marks the same cells by [row][column], so a repeat
	 * is rejected without a search; clearPattern resets both together.
	 */
	private final List<Cell> mPattern = new ArrayList<Cell>();
	private final boolean[][] mUsed = new boolean[3][3];
	private Bitmap[] mBitmapCircle;
	private Bitmap[] mBitmapCircleDefault;
	private OnPatternListener mListener;
	private DisplayMode mDisplayMode = DisplayMode.Correct;
	private boolean mInStealthMode = false;
	private int mCellWidth, mCellHeight;
	private final Paint mPaintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintCell = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mPaintEmpty = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PatternView(Context context) {
		this(context, null);
	}

	public PatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The activities size the cell bitmaps in onCreate, before layout, so the cells start
		// with a fixed size that onSizeChanged later replaces.
		mCellWidth = mCellHeight = (int) (DEFAULT_CELL_DP * getResources().getDisplayMetrics().density);
		// A 6 dp line width with round caps, so joined segments meet without gaps at the cell
		// centres.
		mPaintLine.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
		mPaintLine.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setBitmapCircle(Bitmap[] bitmaps) {
		mBitmapCircle = bitmaps;
		invalidate();
	}

	public void setBitmapCircleDefault(Bitmap[] bitmaps) {
		mBitmapCircleDefault = bitmaps;
		invalidate();
	}

	public void setOnPatternListener(OnPatternListener listener) {
		mListener = listener;
	}

	public void setDisplayMode(DisplayMode mode) {
		mDisplayMode = mode;
		invalidate();
	}

	public void setInStealthMode(boolean inStealthMode) {
		mInStealthMode = inStealthMode;
		invalidate();
	}

	public void clearPattern() {
		mPattern.clear();
		for (boolean[] row : mUsed) {
			java.util.Arrays.fill(row, false);
		}
		// A new pattern always starts in Correct mode, so a red result does not carry over.
		mDisplayMode = DisplayMode.Correct;
		invalidate();
	}

	public int getCellWidth() {
		return mCellWidth;
	}

	public int getCellHeight() {
		return mCellHeight;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Each cell is a third of the space inside the padding. For example, 300 px wide with no
		// padding gives 100 px cells. Integer division drops any leftover pixels at the right and
		// bottom.
		mCellWidth = (w - getPaddingLeft() - getPaddingRight()) / 3;
		mCellHeight = (h - getPaddingTop() - getPaddingBottom()) / 3;
	}

	private float centerX(int column) {
		return getPaddingLeft() + column * mCellWidth + mCellWidth / 2f;
	}

	private float centerY(int row) {
		return getPaddingTop() + row * mCellHeight + mCellHeight / 2f;
	}

	/**
	 * A point hits a cell when it lies within a third of the cell size from its centre, so a
	 * diagonal stroke does not catch the corners of the cells beside it.
	 */
	private Cell hitCell(float x, float y) {
		int column = (int) ((x - getPaddingLeft()) / mCellWidth);
		int row = (int) ((y - getPaddingTop()) / mCellHeight);
		// The int cast truncates toward zero, so a point just left of or above the padding would
		// still give index 0. These tests reject such points, and the index checks reject points
		// past the third cell.
		if (x < getPaddingLeft() || y < getPaddingTop() || column > 2 || row > 2) {
			return null;
		}
		float dx = x - centerX(column), dy = y - centerY(row);
		float radius = Math.min(mCellWidth, mCellHeight) / 3f;
		// Example with 100 px cells: the centre of cell (0,1) is (150, 50) and the radius is 33.3.
		// The point (180, 50) is 30 px away and hits, while (190, 50) is 40 px away and misses.
		return dx * dx + dy * dy <= radius * radius ? new Cell(row, column) : null;
	}

	private void addCell(Cell cell) {
		// A miss or an already chosen cell leaves the pattern unchanged, so each cell appears at
		// most once.
		if (cell == null || mUsed[cell.row][cell.column]) {
			return;
		}
		mUsed[cell.row][cell.column] = true;
		mPattern.add(cell);
		if (mListener != null) {
			// The listener gets a copy, so changes it makes do not reach mPattern.
			mListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new stroke first drops the previous pattern, and reports onPatternCleared only
			// when there was one.
			if (!mPattern.isEmpty()) {
				clearPattern();
				if (mListener != null) {
					mListener.onPatternCleared();
				}
			}
			Cell cell = hitCell(event.getX(), event.getY());
			if (cell != null && mListener != null) {
				mListener.onPatternStart();
			}
			addCell(cell);
			return true;
		case MotionEvent.ACTION_MOVE:
			// A fast move can batch several positions into one event. Testing each earlier
			// position also catches cells that were crossed only between the event's final points.
			for (int i = 0; i < event.getHistorySize(); i++) {
				addCell(hitCell(event.getHistoricalX(i), event.getHistoricalY(i)));
			}
			addCell(hitCell(event.getX(), event.getY()));
			return true;
		case MotionEvent.ACTION_UP:
			// An up with no chosen cells reports nothing.
			if (!mPattern.isEmpty() && mListener != null) {
				mListener.onPatternDetected(new ArrayList<Cell>(mPattern));
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		boolean wrong = mDisplayMode == DisplayMode.Wrong;
		if (!mInStealthMode && mPattern.size() > 1) {
			mPaintLine.setColor(wrong ? Color.RED : Color.WHITE);
			for (int i = 1; i < mPattern.size(); i++) {
				Cell a = mPattern.get(i - 1), b = mPattern.get(i);
				canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), mPaintLine);
			}
		}
		Rect rect = new Rect();
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				int index = row * 3 + column;
				boolean used = mUsed[row][column] && !mInStealthMode;
				// Chosen cells use mBitmapCircle when it is set; otherwise every cell uses the
				// defaults. The index row*3+column is the same one that PatternUtils hashes.
				Bitmap[] bitmaps = used && mBitmapCircle != null ? mBitmapCircle : mBitmapCircleDefault;
				int left = getPaddingLeft() + column * mCellWidth, top = getPaddingTop() + row * mCellHeight;
				rect.set(left, top, left + mCellWidth, top + mCellHeight);
				mPaintCell.setColorFilter(used ? new PorterDuffColorFilter(wrong ? Color.RED : Color.GREEN,
						PorterDuff.Mode.MULTIPLY) : null);
				// When the array or its slot is missing, the cell falls back to a filled circle
				// with a radius of a sixth of the smaller cell side.
				if (bitmaps != null && index < bitmaps.length && bitmaps[index] != null) {
					canvas.drawBitmap(bitmaps[index], null, rect, mPaintCell);
				} else {
					mPaintEmpty.setColor(used ? (wrong ? Color.RED : Color.GREEN) : Color.WHITE);
					canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), Math.min(mCellWidth, mCellHeight) / 6f, mPaintEmpty);
				}
			}
		}
	}
}
