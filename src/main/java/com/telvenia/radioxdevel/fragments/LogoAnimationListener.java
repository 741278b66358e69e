package com.telvenia.radioxdevel.fragments;

import android.graphics.Bitmap;
import android.view.animation.Animation;

/**
 * Swaps the play tab's logo card to the new cover, or back to the logo, while the card is
 * edge-on, and tags the view with what it shows ("radioLogoTag" for the logo).
 */
class LogoAnimationListener implements Animation.AnimationListener {
    private final PlayFragment fragment;
    private final Bitmap cover;

    LogoAnimationListener(PlayFragment fragment, Bitmap cover, Boolean showCoverFlag, Animation animation) {
        this.fragment = fragment;
        this.cover = cover;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // A null cover and the logo bitmap itself both count as the logo, so the tag is then
        // "radioLogoTag", not a bitmap.
        boolean showLogo = cover == null || cover == PlayFragment.sLogoBitmap;
        Bitmap picture = showLogo ? PlayFragment.sLogoBitmap : cover;
        fragment.logoImageView.setImageBitmap(picture);
        fragment.logoImageView.setTag(showLogo ? "radioLogoTag" : cover);
        // The play bar logo may be absent; only the big card is always updated.
        if (fragment.playBarLogo != null) {
            fragment.playBarLogo.setImageBitmap(picture);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The song text changes only once the flip is over.
        fragment.refreshSongInfo();
    }
}
