/*
 * Blinks the camera flash as a torch by opening the default camera and switching torch mode on and
 * off six times, about 90 ms apart, giving three flashes before the camera is released. Any
 * failure, including a camera that cannot be opened, is only logged.
 */
package com.ixderia.secureemail.account;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;

import com.ixderia.secureemail.util.AppLogger;

class TorchBlinkTask implements Runnable {

    final NotificationController controller;

    TorchBlinkTask(NotificationController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        try {
            // Synchronizing on this is required for wait, which here serves only as a timed 90 ms
            // pause.
            synchronized (this) {
                Camera cam = Camera.open();
                try {
                Parameters p = cam.getParameters();

                boolean on = true;
                // Six steps alternate on, off, on, off, on, off, so the flash ends off with the
                // preview stopped.
                for (int i = 0; i < 6; i++) {
                    if (on) {
                        p.setFlashMode(Parameters.FLASH_MODE_TORCH);
                        cam.setParameters(p);
                        cam.startPreview();
                        on = false;
                    } else {
                        p.setFlashMode(Parameters.FLASH_MODE_OFF);
                        cam.setParameters(p);
                        cam.stopPreview();
                        on = true;
                    }
                    try {
                        // An interrupt only cuts the current pause short; the loop continues with
                        // the next step.
                        wait(90);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }

                } finally {
                    // Released in finally so the camera is freed even if a parameter or preview
                    // call throws.
                    cam.release();
                }
            }
        } catch (Exception e) {
            AppLogger.logError(e);
        }
    }

}
