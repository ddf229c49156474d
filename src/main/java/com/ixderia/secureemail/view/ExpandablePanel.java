/*
 * A LinearLayout that shows one content child either at a fixed collapsed height or at its full
 * natural height, and animates between the two. Layout attributes supply the content view id, the
 * collapsed height, the duration and the starting state. onFinishInflate resolves the content view
 * and applies the collapsed height, and each onMeasure records the content's natural height.
 * expand and collapse reuse one animation: each reloads its start and end heights, notifies the
 * listener and flips the expanded flag at once, and the animation then rewrites the content's
 * layout height on every frame.
 */
package com.ixderia.secureemail.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.ixderia.secureemail.AppResourceIds;

public  class ExpandablePanel extends LinearLayout
{
    /**
     * Flipped as soon as an animation starts, not when it ends, so a repeated call during an
     * animation does nothing.
     */
    private boolean mExpanded = false;
    private int mCollapsedHeight = 0;
    /**
     * Natural content height from the last measure pass; it is the target when expanding and the
     * start when collapsing.
     */
    private int mContentHeight = 0;
    private int mAnimationDuration = 0;
    private final int mContentId;
	private View mContent;
	/**
	 * A no-op default, so expand and collapse can call the listener without a null check.
	 */
	private OnExpandListener mListener = new DefaultOnExpandListener(); 
	ExpandAnimation mAnimation;

	
	private class DefaultOnExpandListener implements OnExpandListener
	{
		public void onCollapse(){ }
		public void onExpand() { }
	}

	public interface OnExpandListener
	{
		void onExpand();
		void onCollapse();
	}

	public ExpandablePanel(Context context)
	{
		this(context, null);
	}

	public ExpandablePanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Styleable indices read below: 0 is the content view id, 1 the collapsed height, 2 the
		// duration in milliseconds (default 500), and 3 the initial expanded state.
		TypedArray a = context.obtainStyledAttributes(attrs, AppResourceIds.Styleable.ExpandablePanel, 0, 0);

		mCollapsedHeight = (int)a.getDimension(1, 0.f);
		mAnimationDuration = a.getInteger(2, 500);

		int contentId = a.getResourceId(0, 0);
		mExpanded = a.getBoolean(3, false);
		mContentId = contentId;

		// One instance serves both directions; setParams reconfigures it before each start.
		mAnimation = new ExpandAnimation(0, 0);
		mAnimation.setDuration(mAnimationDuration);

		a.recycle();
	}

	public void setOnExpandListener(OnExpandListener listener)
	{
		mListener = listener;
	}

	public void setCollapsedHeight(int collapsedHeight)
	{
		mCollapsedHeight = collapsedHeight;
	}

	public void setAnimationDuration(int animationDuration)
	{
		mAnimationDuration = animationDuration;
		mAnimation.setDuration(mAnimationDuration);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		mContent = findViewById(mContentId);

		// if a content ID was not specified, try to use
		// the first child as content
		if (null == mContent)
		{
			mContent = getChildAt(0);
		}

		if (false == mExpanded)
		{
			// The height is forced only for a panel that starts collapsed; an expanded panel keeps
			// the height from its layout.
			ViewGroup.LayoutParams lp = mContent.getLayoutParams();
			lp.height = mCollapsedHeight;
			mContent.setLayoutParams(lp);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// A height spec of 0 is MeasureSpec.UNSPECIFIED, so the content reports its natural height
		// even while it is clamped to a smaller one.
		mContent.measure(widthMeasureSpec, 0);

		mContentHeight = mContent.getMeasuredHeight();

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public boolean isExpanded()
	{
		return mExpanded;
	}

	public void expand()
	{
		if (false == mExpanded)
		{
			mAnimation.setParams(mCollapsedHeight, mContentHeight);
			mListener.onExpand();
			ViewGroup.LayoutParams lp = mContent.getLayoutParams();
			// A content height of 0 is raised to 1 pixel and laid out again before the animation
			// starts.
			if (0 == lp.height)
			{
				lp.height = 1;
				mContent.setLayoutParams(lp);
				mContent.requestLayout();
			}
			mContent.startAnimation(mAnimation);
			mExpanded = true;
		}
	}

	public void collapse()
	{
		if (true == mExpanded)
		{
			mAnimation.setParams(mContentHeight, mCollapsedHeight);
			mListener.onCollapse();
			mContent.startAnimation(mAnimation);
			mExpanded = false;
		}
	}

	private class ExpandAnimation extends Animation
	{
		private int mStartHeight = 0;
		private int mEndHeight = 0;
		private int mDeltaHeight = 0;

		public ExpandAnimation(int startHeight, int endHeight) { setParams(startHeight, endHeight); }

		public void setParams(int startHeight, int endHeight)
		{
			mStartHeight = startHeight;
			mDeltaHeight = endHeight - startHeight;
			mEndHeight = endHeight;
		}

		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			ViewGroup.LayoutParams lp = mContent.getLayoutParams();
			// Only an expansion switches to WRAP_CONTENT, and only when this product equals the
			// end height, which happens at time 1 when the start is 0. For example, start 0 and
			// end 300 gives 300 == 300. With start 50 and end 300 the product at time 1 is 250, so
			// the height stays at the fixed value 300.
			if ((mDeltaHeight * interpolatedTime) == mEndHeight && mEndHeight > mStartHeight){
				lp.height = LayoutParams.WRAP_CONTENT;
			}
			else
				lp.height = (int) (mStartHeight + mDeltaHeight * interpolatedTime);

			// Reassigning the params on each frame triggers the relayout that makes the panel grow
			// or shrink.
			mContent.setLayoutParams(lp);
		}

		/**
		 * Reports that the view's bounds change while the animation runs.
		 */
		@Override
		public boolean willChangeBounds() { return true; }
	}
}
