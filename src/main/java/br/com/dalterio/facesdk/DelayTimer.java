/*
 * Runs a single 2000 ms countdown and, when it ends, sets its FaceDetectionProcessor's started
 * flag to true. Ticks do nothing, so only the finish matters.
 */
package br.com.dalterio.facesdk;

import android.os.CountDownTimer;

import org.jetbrains.annotations.NotNull;

public final class DelayTimer extends CountDownTimer {
    public final FaceDetectionProcessor owner;

    @Override
    public final void onTick(long millisUntilFinished) {
    }

    @Override
    public final void onFinish() {
        this.owner.setStarted(true);
    }

    public DelayTimer(@NotNull FaceDetectionProcessor owner) {
        super(2000L, 2000L);
        this.owner = owner;
    }
}
