/*
 * Runs a countdown whose length and tick interval the caller chooses. When it expires, it sets the
 * ImageCaptureListener's capturing flag to true and its started flag to false. Ticks do nothing.
 */
package br.com.dalterio.facesdk;

import android.os.CountDownTimer;

import org.jetbrains.annotations.NotNull;

public final class FaceTimeoutTimer extends CountDownTimer {
    public final ImageCaptureListener owner;

    @Override
    public final void onTick(long millisUntilFinished) {
    }

    @Override
    public final void onFinish() {
        this.owner.setCapturing(true);
        this.owner.setStarted(false);
    }

    public FaceTimeoutTimer(@NotNull ImageCaptureListener owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }
}
