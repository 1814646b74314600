/*
 * Flies a 40×40 AppConfig view from a source view to a target view inside a container, then makes
 * the target blink. animateToTarget converts window positions into container coordinates, adds the
 * flying view and runs a 300 ms ObjectAnimator along a curve from BezierEvaluator. When the
 * animation ends, the shared animatorListener removes the flying view from the container and plays
 * cart_blink on targetView.
 */
package app.util2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ixrilor.fenxiao.R;

import app.config.BezierEvaluator;
import app.dialog.AppConfig;

/**
 * 自定义飞行动画效果，从指定的View飞行到目标View
 * <p/>
 * // 调用飞入动画效果
 * FlyAnimator helper = new FlyAnimator(this, viewRoot, otherView);
 * helper.animateToTarget(viewFrom);
 */

public class FlyAnimator {
	// 用于显示飞行View的容器
	public ViewGroup container = null;
	// 用于动画结束的View
	public View targetView = null;
	// 当前上下文
	public Context context = null;

	public FlyAnimator(Context context_, ViewGroup container_, View targetView_) {
		context = context_;
		container = container_;
		targetView = targetView_;
	}

	public interface ArrivalListener {
		public void onArrived(View view);
	}

	/**
	 * 动画结束后触发对应的效果监听
	 */
	public Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// animateToTarget attaches this listener to an ObjectAnimator whose target is the
			// flying view, and that view is what gets removed here.
			ObjectAnimator objAnim = ((ObjectAnimator) animation);
			View ball = (View) objAnim.getTarget();
			container.removeView(ball);

			Animation blink = AnimationUtils
					.loadAnimation(context, R.anim.cart_blink);
			targetView.startAnimation(blink);
		}

		@Override
		public void onAnimationCancel(Animator animation) {

		}
	};

	/**
	 * 飘带球效果
	 * 
	 * @param fromView
	 *            飞行开始的View
	 */
	public void animateToTarget(View fromView) {

		// 初始化各个视图的位置参数
		int[] srcPos = new int[2];
		int[] contaPos = new int[2];
		int[] tarPos = new int[2];
		// Window coordinates minus the container's own window origin give positions inside the
		// container; for example, a source at (300, 800) in a container at (0, 200) starts at
		// (300, 600).
		fromView.getLocationInWindow(srcPos);
		container.getLocationInWindow(contaPos);
		targetView.getLocationInWindow(tarPos);

		// 初始化一个位置参数
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(40, 40);
		// 动态构建一个用于飞行的视图
		View moveView = new AppConfig(context);
		moveView.setLayoutParams(lp);
		// 设置飞行视图的位置
		moveView.setX(srcPos[0] - contaPos[0]);
		moveView.setY(srcPos[1] - contaPos[1]);
		// 添加到界面中
		container.addView(moveView);

		// 设置飞行曲线的起点、终点和控制点
		PointF startF = new PointF();
		PointF endF = new PointF();
		PointF midF = new PointF();
		startF.x = srcPos[0] - contaPos[0];
		startF.y = srcPos[1] - contaPos[1];
		endF.x = tarPos[0] - contaPos[0];
		endF.y = tarPos[1] - contaPos[1];
		// The control point passed to BezierEvaluator lies at the target's x and the start's y,
		// the corner between the two end points.
		midF.x = endF.x;
		midF.y = startF.y;

		// 开启飞行动画
		ObjectAnimator anim = ObjectAnimator.ofObject(moveView, "mPointF",
				new BezierEvaluator(midF), startF, endF);
		anim.setDuration(300);
		anim.addListener(animatorListener);
		anim.start();
	}

	/** Same as {@link FlyAnimator#animateToTarget}. */
	public void startFly(View fromView) {
		animateToTarget(fromView);
	}
}
