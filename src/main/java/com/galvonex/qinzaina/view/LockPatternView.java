package com.galvonex.qinzaina.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.galvonex.qinzaina.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 手势密码图案。The user draws by touching and moving across the dots; every touched cell is
 * added once, in order, and the listener gets the finished list on ACTION_UP.
 */
public class LockPatternView extends View {

	/**
	 * The XML aspect attribute takes "lock_width" or "lock_height"; any other value, or none,
	 * gives square.
	 */
	private static final int ASPECT_SQUARE = 0; // 宽高取较小者，正方形
	private static final int ASPECT_LOCK_WIDTH = 1; // 固定宽度，高度不超过宽度
	private static final int ASPECT_LOCK_HEIGHT = 2; // 固定高度，宽度不超过高度

	/**
	 * In Animate mode the drawn pattern is replayed, one more cell every this many milliseconds.
	 */
	private static final int MILLIS_PER_CIRCLE_ANIMATING = 700;

	/**
	 * Part of a cell's square, per side, that counts as touching the dot.
	 */
	private static final float HIT_FACTOR = 0.6f;

	// 各状态颜色
	private static final int COLOR_DEFAULT = 0xffb0b0b0;
	/**
	 * A chosen cell is blue while the finger is down, then green or red by display mode.
	 */
	private static final int COLOR_TOUCHED = 0xff33b5e5;
	private static final int COLOR_CORRECT = 0xff99cc00;
	private static final int COLOR_WRONG = 0xffff4444;

	/**
	 * One dot of the grid. There are only nine instances, so cells compare by identity and two
	 * patterns are equal when they hold the same cells in the same order.
	 */
	public static class Cell {
		int row;
		int column;

		/**
		 * All nine cells are built once here, and Cell.of never creates new ones, which is why
		 * identity comparison works.
		 */
		static Cell[][] sCells = new Cell[3][3];
		static {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					sCells[i][j] = new Cell(i, j);
				}
			}
		}

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		/**
		 * Row and column must be 0 to 2; other values throw ArrayIndexOutOfBoundsException.
		 */
		public static synchronized Cell of(int row, int column) {
			return sCells[row][column];
		}

		@Override
		public String toString() {
			return "(row=" + row + ",clmn=" + column + ")";
		}
	}

	/**
	 * How the chosen cells are shown once the finger is lifted.
	 */
	public enum DisplayMode {
		Correct, // 正确，绿色
		Animate, // 重放图案
		Wrong // 错误，红色
	}

	public static interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private OnPatternListener mOnPatternListener;
	/**
	 * A capacity of 9 because no cell can be added twice.
	 */
	private ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
	/**
	 * Same cells as mPattern, indexed by row and column, so a cell is never added twice.
	 */
	private boolean[][] mPatternDrawLookup = new boolean[3][3];

	// 手指当前位置，绘制中最后一个点连到这里
	private float mInProgressX = -1;
	/**
	 * -1 until the first touch. It is only drawn while a pattern is in progress.
	 */
	private float mInProgressY = -1;

	private long mAnimatingPeriodStart;
	private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
	private boolean mInputEnabled = true;
	private boolean mPatternInProgress = false;

	private float mSquareWidth;
	private float mSquareHeight;
	private int mAspect;

	private Paint mCirclePaint = new Paint();
	private Paint mPathPaint = new Paint();
	private Path mCurrentPath = new Path();

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Null attrs, as from the one-argument constructor, gives defaults, so the aspect falls
		// back to square.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LockPatternView);
		String aspect = a.getString(R.styleable.LockPatternView_aspect);
		if ("lock_width".equals(aspect)) {
			mAspect = ASPECT_LOCK_WIDTH;
		} else if ("lock_height".equals(aspect)) {
			mAspect = ASPECT_LOCK_HEIGHT;
		} else {
			mAspect = ASPECT_SQUARE;
		}
		a.recycle();

		setClickable(true);

		mCirclePaint.setAntiAlias(true);
		mPathPaint.setAntiAlias(true);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeJoin(Paint.Join.ROUND);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		mOnPatternListener = onPatternListener;
	}

	/**
	 * Changes how the current pattern is drawn, e.g. Wrong turns it red. Animate restarts the
	 * replay from the first cell.
	 */
	public void setDisplayMode(DisplayMode displayMode) {
		mPatternDisplayMode = displayMode;
		if (displayMode == DisplayMode.Animate) {
			mAnimatingPeriodStart = SystemClock.elapsedRealtime();
		}
		invalidate();
	}

	public void clearPattern() {
		resetPattern();
	}

	public void enableInput() {
		mInputEnabled = true;
	}

	/**
	 * 图案转成字符串：每个点按 row * 3 + column 写成一位数字，例如上排三个点为 "012"。
	 */
	public static String patternToString(List<Cell> pattern) {
		if (pattern == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Cell cell : pattern) {
			// Each cell is one digit from 0 to 8, so the length equals the cell count; the left
			// column top to bottom then the bottom row gives "03678". A null or empty pattern both
			// give "".
			sb.append(cell.getRow() * 3 + cell.getColumn());
		}
		return sb.toString();
	}

	private void resetPattern() {
		mPattern.clear();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				mPatternDrawLookup[i][j] = false;
			}
		}
		// Resets the mode so a Wrong display does not carry over into the next drawing.
		mPatternDisplayMode = DisplayMode.Correct;
		invalidate();
	}

	private void sendAccessEvent(int resId) {
		// The description is set only for this event and cleared after it.
		setContentDescription(getContext().getString(resId));
		sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
		setContentDescription(null);
	}

	private void notifyPatternStarted() {
		sendAccessEvent(R.string.lockscreen_access_pattern_start);
		if (mOnPatternListener != null) {
			mOnPatternListener.onPatternStart();
		}
	}

	private void notifyPatternCleared() {
		sendAccessEvent(R.string.lockscreen_access_pattern_cleared);
		if (mOnPatternListener != null) {
			mOnPatternListener.onPatternCleared();
		}
	}

	private void notifyCellAdded() {
		sendAccessEvent(R.string.lockscreen_access_pattern_cell_added);
		if (mOnPatternListener != null) {
			// The listener receives the live list, not a copy. It keeps changing on later touches
			// and is cleared by resetPattern, so copy it to keep it.
			mOnPatternListener.onPatternCellAdded(mPattern);
		}
	}

	private void notifyPatternDetected() {
		sendAccessEvent(R.string.lockscreen_access_pattern_detected);
		if (mOnPatternListener != null) {
			mOnPatternListener.onPatternDetected(mPattern);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Each cell is a third of the padded area. Example: width 300 with no padding gives 100,
		// so column 1 is centred at 150.
		mSquareWidth = (w - getPaddingLeft() - getPaddingRight()) / 3.0f;
		mSquareHeight = (h - getPaddingTop() - getPaddingBottom()) / 3.0f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		switch (mAspect) {
		case ASPECT_SQUARE:
			// Both sides take the smaller size, so the grid stays square.
			viewWidth = viewHeight = Math.min(viewWidth, viewHeight);
			break;
		case ASPECT_LOCK_WIDTH:
			viewHeight = Math.min(viewWidth, viewHeight);
			break;
		case ASPECT_LOCK_HEIGHT:
			viewWidth = Math.min(viewWidth, viewHeight);
			break;
		}
		setMeasuredDimension(viewWidth, viewHeight);
	}

	private float getCenterXForColumn(int column) {
		return getPaddingLeft() + column * mSquareWidth + mSquareWidth / 2f;
	}

	private float getCenterYForRow(int row) {
		return getPaddingTop() + row * mSquareHeight + mSquareHeight / 2f;
	}

	/**
	 * Row under y, or -1 when y is outside the hit band of every row.
	 */
	private int getRowHit(float y) {
		// The hit band is 60% of the cell, centred on the dot. With a 100 px cell, row 0 hits at y
		// 20 to 80, and y 10 or 90 hits nothing, so a diagonal stroke between dots does not catch
		// the neighbouring dots.
		float hitSize = mSquareHeight * HIT_FACTOR;
		float offset = getPaddingTop() + (mSquareHeight - hitSize) / 2f;
		for (int i = 0; i < 3; i++) {
			float hitTop = offset + mSquareHeight * i;
			if (y >= hitTop && y <= hitTop + hitSize) {
				return i;
			}
		}
		return -1;
	}

	private int getColumnHit(float x) {
		float hitSize = mSquareWidth * HIT_FACTOR;
		float offset = getPaddingLeft() + (mSquareWidth - hitSize) / 2f;
		for (int i = 0; i < 3; i++) {
			float hitLeft = offset + mSquareWidth * i;
			if (x >= hitLeft && x <= hitLeft + hitSize) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adds the cell under (x, y) if it is not chosen yet. Jumping over a free cell in a straight
	 * line (e.g. 0 to 2, or corner to corner) adds the cell in between first.
	 */
	private Cell detectAndAddHit(float x, float y) {
		int row = getRowHit(y);
		int column = getColumnHit(x);
		// A cell that is already chosen returns null, the same as a miss, so it is never added
		// twice.
		if (row < 0 || column < 0 || mPatternDrawLookup[row][column]) {
			return null;
		}
		Cell cell = Cell.of(row, column);

		if (!mPattern.isEmpty()) {
			Cell lastCell = mPattern.get(mPattern.size() - 1);
			int dRow = cell.row - lastCell.row;
			int dColumn = cell.column - lastCell.column;
			// 跨过中间点时补上中间点
			if ((Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dColumn) == 2 || dColumn == 0)) {
				Cell fillIn = Cell.of(lastCell.row + dRow / 2, lastCell.column + dColumn / 2);
				if (!mPatternDrawLookup[fillIn.row][fillIn.column]) {
					// The middle cell is added before the target, so the order follows the line. A
					// middle cell that is already chosen is passed over without being added again.
					addCellToPattern(fillIn);
				}
			}
		}
		addCellToPattern(cell);
		return cell;
	}

	private void addCellToPattern(Cell newCell) {
		// The lookup and the list change together, which keeps them identical.
		mPatternDrawLookup[newCell.row][newCell.column] = true;
		mPattern.add(newCell);
		notifyCellAdded();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false when input is off lets the gesture go to the parent views.
		if (!mInputEnabled || !isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 新的一次绘制，清除上次的图案
			resetPattern();
			if (detectAndAddHit(x, y) != null) {
				mPatternInProgress = true;
				notifyPatternStarted();
			} else {
				mPatternInProgress = false;
				notifyPatternCleared();
			}
			mInProgressX = x;
			mInProgressY = y;
			invalidate();
			// Returning true on ACTION_DOWN is what delivers the later MOVE and UP events.
			return true;
		case MotionEvent.ACTION_MOVE:
			// Cells passed between two move events are checked along the history too, so a fast
			// swipe does not skip them.
			int historySize = event.getHistorySize();
			// The historical points come first, in order; i equal to historySize is the current
			// point.
			for (int i = 0; i < historySize + 1; i++) {
				float hx = i < historySize ? event.getHistoricalX(i) : x;
				float hy = i < historySize ? event.getHistoricalY(i) : y;
				int patternSizePreHitDetect = mPattern.size();
				Cell hitCell = detectAndAddHit(hx, hy);
				// When ACTION_DOWN missed every dot, the first hit during a move starts the
				// pattern.
				if (hitCell != null && patternSizePreHitDetect == 0) {
					mPatternInProgress = true;
					notifyPatternStarted();
				}
			}
			mInProgressX = x;
			mInProgressY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			// Lifting the finger with no cells chosen notifies nothing.
			if (!mPattern.isEmpty()) {
				mPatternInProgress = false;
				notifyPatternDetected();
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture clears the pattern and tells the listener, as a missed
			// ACTION_DOWN does.
			resetPattern();
			mPatternInProgress = false;
			notifyPatternCleared();
			return true;
		}
		return false;
	}

	/**
	 * Colour of a chosen cell and its lines: blue while the finger is down, then green or red by
	 * display mode.
	 */
	private int getPatternColor() {
		// While the finger is down, blue wins over the display mode.
		if (mPatternInProgress) {
			return COLOR_TOUCHED;
		} else if (mPatternDisplayMode == DisplayMode.Wrong) {
			return COLOR_WRONG;
		}
		return COLOR_CORRECT;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		ArrayList<Cell> pattern = mPattern;
		int count = pattern.size();
		boolean[][] drawLookup = mPatternDrawLookup;

		if (mPatternDisplayMode == DisplayMode.Animate) {
			// 重放：每隔一段时间多显示一个点，全部显示后从头开始
			int oneCycle = (count + 1) * MILLIS_PER_CIRCLE_ANIMATING;
			int spotInCycle = (int) (SystemClock.elapsedRealtime() - mAnimatingPeriodStart) % oneCycle;
			count = spotInCycle / MILLIS_PER_CIRCLE_ANIMATING;
			// A fresh lookup, so the replay lights only the cells reached so far.
			drawLookup = new boolean[3][3];
			for (int i = 0; i < count; i++) {
				Cell cell = pattern.get(i);
				drawLookup[cell.row][cell.column] = true;
			}
			// Invalidating from onDraw keeps redrawing on every frame for as long as the mode is
			// Animate.
			invalidate();
		}

		// The sizes are taken from the smaller side so circles fit cells that are not square. With
		// a 100 px side, the outer ring is 35, the dot is 10, the line is 10 wide and the ring
		// stroke is 3.
		float squareSize = Math.min(mSquareWidth, mSquareHeight);
		float outerRadius = squareSize * 0.35f;
		float innerRadius = squareSize * 0.1f;
		int patternColor = getPatternColor();

		// 连线
		if (count > 0) {
			mPathPaint.setColor(patternColor);
			// The alpha is set after the colour, because setColor also replaces the alpha.
			mPathPaint.setAlpha(128);
			mPathPaint.setStrokeWidth(squareSize * 0.1f);
			Path currentPath = mCurrentPath;
			// rewind empties the path but keeps its memory for the next frame.
			currentPath.rewind();
			for (int i = 0; i < count; i++) {
				Cell cell = pattern.get(i);
				float centerX = getCenterXForColumn(cell.column);
				float centerY = getCenterYForRow(cell.row);
				if (i == 0) {
					currentPath.moveTo(centerX, centerY);
				} else {
					currentPath.lineTo(centerX, centerY);
				}
			}
			if (mPatternInProgress) {
				currentPath.lineTo(mInProgressX, mInProgressY);
			}
			canvas.drawPath(currentPath, mPathPaint);
		}

		// 圆点
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				float centerX = getCenterXForColumn(j);
				float centerY = getCenterYForRow(i);
				int color = drawLookup[i][j] ? patternColor : COLOR_DEFAULT;

				// Each dot is an outer stroked ring followed by a filled inner circle in the same
				// colour.
				mCirclePaint.setStyle(Paint.Style.STROKE);
				mCirclePaint.setStrokeWidth(squareSize * 0.03f);
				mCirclePaint.setColor(color);
				canvas.drawCircle(centerX, centerY, outerRadius, mCirclePaint);

				mCirclePaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(centerX, centerY, innerRadius, mCirclePaint);
			}
		}
	}
}
