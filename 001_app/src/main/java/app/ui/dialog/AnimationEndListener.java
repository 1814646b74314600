/*
 * When an animation ends, posts the owning dialog's onHideAnimationEnd to its content container,
 * so the window closes after the animation callback returns rather than inside it.
 */
package app.ui.dialog;

import android.view.animation.Animation;

public class AnimationEndListener implements Animation.AnimationListener {
  public final CustomerInfoDialog owner;

  @Override
  public void onAnimationStart(Animation animation) {
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    owner.contentContainer.post(new Runnable() {
      @Override
      public void run() {
        owner.onHideAnimationEnd();
      }
    });
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }

  public AnimationEndListener(CustomerInfoDialog owner) {
    this.owner = owner;
  }
}
