/*
 * Provides the handle view and its show/hide behaviour for a RecyclerView fast scroller. n creates
 * a plain View, assigns it to e, gives it an inset background drawable and sizes it from dimension
 * resources. m passes that e to a VisibilityAnimationManager builder and to StateAnimators that
 * load the show and hide animators, and returns both wrapped in an AnimatedStateController.
 */
package de.calbeto.musicfolderplayer;

import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.futuremind.recyclerviewfastscroll.Utils;

import viewprovider.DefaultScrollerViewProvider;
import viewprovider.ViewBehavior;
import viewprovider.VisibilityAnimationManager;

public class FastScrollHandle extends DefaultScrollerViewProvider {
	@Override
	protected ViewBehavior m() {
		VisibilityAnimationManager config = new VisibilityAnimationManager.Builder(e).b(2000).a();
		AnimatedStateController.StateAnimators animators = new AnimatedStateController.StateAnimators.Builder(e).setEnterResId(
				R.animator.fastscroll__handle_show).setExitResId(R.animator.fastscroll__handle_hide).build();
		return new AnimatedStateController(config, animators);
	}

	@Override
	public View n(ViewGroup container) {
		e = new View(c());
		int cornerRadius = c().getResources().getDimensionPixelSize(R.dimen.fastscroller_attachment_corner_radius);
		// The drawable is inset on the left by the corner-radius dimension in pixels, with no
		// inset on the other sides.
		InsetDrawable drawable = new InsetDrawable(ContextCompat.getDrawable(c(),
				R.drawable.material_rectangle_background), cornerRadius, 0, 0, 0);
		Utils.setBackground(e, drawable);
		// Width and height swap with e().l(): when it is true, the width takes the height
		// dimension and the height takes the width dimension.
		int size0 = c().getResources().getDimensionPixelSize(
				e().l() ? R.dimen.fastscroller_attachment_height : R.dimen.fastscroller_attachment_width);
		int size1 = c().getResources().getDimensionPixelSize(
				e().l() ? R.dimen.fastscroller_attachment_width : R.dimen.fastscroller_attachment_height);
		ViewGroup.LayoutParams handleLayoutParams = new ViewGroup.LayoutParams(size0, size1);
		e.setLayoutParams(handleLayoutParams);
		return e;
	}
}
