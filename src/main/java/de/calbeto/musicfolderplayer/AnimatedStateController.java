/*
 * Drives a wrapped e_2 together with a pair of optional view animations. b() sets the stopped
 * flag, forwards b() and plays the enter animation, while c() clears the flag, forwards a() and
 * plays the exit animation. While the flag is set, a() is not forwarded, so between b() and c()
 * the wrapped a() is reached only through c(). d() forwards b() without touching the flag or the
 * animations. StateAnimators inflates its two animator sets once from resource ids, and its
 * Builder passes -1 for an id that was never set.
 */
package de.calbeto.musicfolderplayer;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.view.View;

import q2.d_2;
import q2.e_2;

public class AnimatedStateController implements d_2 {

    private final e_2 animatable;
    private final StateAnimators animators;

    /**
     * Starts false, so a() is forwarded until the first b().
     */
    private boolean stopped;

    public AnimatedStateController(e_2 animatable, StateAnimators animators) {
        this.animatable = animatable;
        this.animators = animators;
    }

    @Override
    public void a() {

        if (stopped) {
            return;
        }

        this.animatable.a();
    }

    @Override
    public void b() {
        this.stopped = true;
        this.animatable.b();
        this.animators.enter();
    }

    @Override
    public void c() {
        this.stopped = false;
        this.animatable.a();
        this.animators.exit();
    }

    @Override
    public void d() {
        this.animatable.b();
    }

    static class StateAnimators {

        private AnimatorSet enterAnimator;
        private AnimatorSet exitAnimator;

        /**
         * An id of -1 leaves that animator null, and enter() and exit() then skip that side; each
         * resource must inflate to an AnimatorSet for the cast to hold.
         */
        protected StateAnimators(View view, int resIdEnter, int resIdExit) {

            if (resIdEnter != -1) {
                enterAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(view.getContext(), resIdEnter);
                enterAnimator.setTarget(view);
            }
            if (resIdExit != -1) {
                exitAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(view.getContext(), resIdExit);
                exitAnimator.setTarget(view);
            }
        }

        /**
         * Cancelling the opposite set first keeps both sets from animating the same view at once.
         */
        public void enter() {
            if (exitAnimator != null) {
                exitAnimator.cancel();
            }
            if (enterAnimator != null) {
                enterAnimator.start();
            }
        }

        public void exit() {
            if (enterAnimator != null) {
                enterAnimator.cancel();
            }
            if (exitAnimator != null) {
                exitAnimator.start();
            }
        }

        public static class Builder {

            private View target;
            /**
             * An unset id stays -1, so no animator is loaded for that direction.
             */
            private int enterResId = -1;
            private int exitResId = -1;

            public Builder(View target) {
                this.target = target;
            }

            public Builder setEnterResId(int res) {
                this.enterResId = res;
                return this;
            }

            public Builder setExitResId(int res) {
                this.exitResId = res;
                return this;
            }

            public StateAnimators build() {
                return new StateAnimators(target, enterResId, exitResId);
            }


        }
    }
}
