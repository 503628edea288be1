/*
 * Animates group expand and collapse by letting the adapter report fewer children while a group
 * animates. The last of them is a placeholder view that draws the remaining real children, cut to
 * a height of the full height times the progress. Each animator frame stores the progress and
 * calls notifyDataSetChanged, so the list binds the placeholder again. When a collapse ends, the
 * group is only then really collapsed; the list and the adapter keep references to each other for
 * that step.
 */
package com.garlerel.zjjk.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * An ExpandableListView whose groups open and close with their children sliding in and out.
 * While a group animates, its children (from the first one on screen) are drawn by one
 * placeholder view whose height grows or shrinks; the real children come back at the end.
 * The adapter must extend {@link AnimatedExpandableListAdapter}.
 */
public class AnimatedExpandableListView extends ExpandableListView {

	/**
	 * Milliseconds.
	 */
	private static final long ANIMATION_DURATION = 300;

	private AnimatedExpandableListAdapter adapter;

	public AnimatedExpandableListView(Context context) {
		super(context);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		// A null adapter also fails this test and throws.
		if (!(adapter instanceof AnimatedExpandableListAdapter)) {
			throw new ClassCastException(adapter + " must extend AnimatedExpandableListView.AnimatedExpandableListAdapter");
		}
		super.setAdapter(adapter);
		this.adapter = (AnimatedExpandableListAdapter) adapter;
		// The adapter needs the list to call collapseGroup when a collapse animation ends.
		this.adapter.parent = this;
	}

	/** Expands the group, its children sliding in when the list is on screen. */
	public boolean expandGroupWithAnimation(int groupPos) {
		if (adapter == null || isGroupExpanded(groupPos)) {
			return false;
		}
		// Animates only once the list has been laid out and the group has children; otherwise it
		// just expands. The state is registered before expandGroup, so the first layout already
		// shows the placeholder at height 0.
		if (getHeight() > 0 && adapter.getRealChildrenCount(groupPos) > 0) {
			adapter.startAnimation(groupPos, 0, true);
		}
		return expandGroup(groupPos);
	}

	/** Collapses the group once its visible children have slid out (at once when off screen). */
	public boolean collapseGroupWithAnimation(int groupPos) {
		if (adapter == null || !isGroupExpanded(groupPos)) {
			return false;
		}
		if (getHeight() <= 0 || adapter.getRealChildrenCount(groupPos) == 0) {
			return collapseGroup(groupPos);
		}
		// If the top row on screen is a later child of this group, the children above it stay real
		// and the placeholder starts there; otherwise it starts at child 0.
		int firstChildPos = 0;
		long packed = getExpandableListPosition(getFirstVisiblePosition());
		if (getPackedPositionGroup(packed) == groupPos && getPackedPositionChild(packed) > 0) {
			firstChildPos = getPackedPositionChild(packed);
		}
		adapter.startAnimation(groupPos, firstChildPos, false);
		// The group stays expanded until the animation ends, and collapseGroup then runs from the
		// end listener.
		return true;
	}

	private static class GroupState {
		boolean expanding;
		int firstChildPos;
		float fraction;
		ValueAnimator animator;
	}

	/**
	 * Adapter of an {@link AnimatedExpandableListView}: subclasses give their children through
	 * getRealChildView and getRealChildrenCount.
	 */
	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

		/**
		 * Keyed by group position; a group counts as animating only while it has an entry here.
		 */
		private final SparseArray<GroupState> animating = new SparseArray<GroupState>();
		private AnimatedExpandableListView parent;

		public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		public int getRealChildType(int groupPosition, int childPosition) {
			return 0;
		}

		public int getRealChildTypeCount() {
			return 1;
		}

		@Override
		public final int getChildrenCount(int groupPosition) {
			GroupState state = animating.get(groupPosition);
			if (state != null) {
				// With firstChildPos 2, children 0 and 1 stay real and index 2 is the placeholder,
				// giving 3.
				return state.firstChildPos + 1;
			}
			return getRealChildrenCount(groupPosition);
		}

		@Override
		public final int getChildType(int groupPosition, int childPosition) {
			GroupState state = animating.get(groupPosition);
			if (state != null && childPosition == state.firstChildPos) {
				return 0;
			}
			// Real types are shifted up by one, because type 0 is kept for the placeholder; this
			// is why getChildTypeCount adds one.
			return getRealChildType(groupPosition, childPosition) + 1;
		}

		@Override
		public final int getChildTypeCount() {
			return getRealChildTypeCount() + 1;
		}

		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			GroupState state = animating.get(groupPosition);
			if (state == null || childPosition < state.firstChildPos) {
				return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			}
			// Only a placeholder can be reused here, since type 0 rows are recycled only among
			// themselves.
			SlidingChildrenView sliding = convertView instanceof SlidingChildrenView
					? (SlidingChildrenView) convertView : new SlidingChildrenView(parent.getContext());
			sliding.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
			sliding.clearChildren();
			int width = parent.getWidth();
			int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int count = getRealChildrenCount(groupPosition);
			int total = 0;
			// Children are measured at the list's exact width and their natural height, and the
			// loop stops once they fill the list's height, because rows past that would never be
			// drawn.
			for (int i = state.firstChildPos; i < count && total < parent.getHeight(); i++) {
				View child = getRealChildView(groupPosition, i, i == count - 1, null, parent);
				child.measure(widthSpec, heightSpec);
				child.layout(0, 0, width, child.getMeasuredHeight());
				sliding.addChild(child);
				total += child.getMeasuredHeight();
			}
			// Collapsing shows 1 - fraction: with 300 px of children and fraction 0.25, 225 px
			// remain.
			sliding.setFullHeight(total, state.expanding ? state.fraction : 1 - state.fraction);
			return sliding;
		}

		private void startAnimation(final int groupPosition, int firstChildPos, final boolean expanding) {
			GroupState old = animating.get(groupPosition);
			// Listeners are removed before cancel, so the old end handler cannot remove the new
			// state or collapse the group.
			if (old != null && old.animator != null) {
				old.animator.removeAllListeners();
				old.animator.cancel();
			}
			final GroupState state = new GroupState();
			state.expanding = expanding;
			state.firstChildPos = firstChildPos;
			animating.put(groupPosition, state);
			state.animator = ValueAnimator.ofFloat(0f, 1f);
			state.animator.setDuration(ANIMATION_DURATION);
			state.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					state.fraction = (Float) animation.getAnimatedValue();
					// The list then binds the placeholder again at the new height.
					notifyDataSetChanged();
				}
			});
			state.animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// A later animation of the same group has replaced this state.
					if (animating.get(groupPosition) != state) {
						return;
					}
					animating.remove(groupPosition);
					if (!expanding && parent != null) {
						parent.collapseGroup(groupPosition);
					}
					notifyDataSetChanged();
				}
			});
			// Rebinding before start makes the placeholder appear on the first frame: at height 0
			// for an expand, at full height for a collapse.
			notifyDataSetChanged();
			state.animator.start();
		}
	}

	/** Draws the sliding children one under another, cut to the animated height. */
	private static class SlidingChildrenView extends View {

		private final List<View> children = new ArrayList<View>();
		private int shownHeight;

		SlidingChildrenView(Context context) {
			super(context);
		}

		void clearChildren() {
			children.clear();
		}

		void addChild(View child) {
			children.add(child);
		}

		void setFullHeight(int fullHeight, float shownFraction) {
			shownHeight = Math.round(fullHeight * shownFraction);
			getLayoutParams().height = shownHeight;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The given height spec is ignored, so the row takes exactly the animated height.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), shownHeight);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.save();
			// The clip hides whatever lies below the shown height. The translate stacks each child
			// under the one before it, using the height from its earlier layout.
			canvas.clipRect(0, 0, getWidth(), shownHeight);
			for (View child : children) {
				child.draw(canvas);
				canvas.translate(0, child.getHeight());
			}
			canvas.restore();
		}
	}
}
