/*
 * Runs the EGL setup for its EglWindow one step at a time: the default display, eglInitialize, a
 * context sharing window.shareContext, a pbuffer surface of window.width by window.height, then
 * eglMakeCurrent. ready is set only when every step succeeds. It has to run on the thread that
 * will draw, because eglMakeCurrent binds the context to the calling thread.
 */
package app.soloader;

import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

public final class EglContextSetup implements Runnable {
    @Override
    public final void run() {
        EglWindow window = this.owner;
        EGLDisplay display = EGL14.eglGetDisplay(0);
        window.display = display;
        if (display != EGL14.EGL_NO_DISPLAY) {
            int[] version = new int[2];
            // The major version goes to index 0 and the minor to index 1. A failed initialize
            // clears display, so the window never keeps a display that was not initialized.
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                window.display = null;
            } else {
                // GLES 2 context with an offscreen pbuffer surface of the window's size
                int[] contextAttributes = new int[]{12440, 2, 12344};
                window.context = EGL14.eglCreateContext(window.display, window.config, window.shareContext, contextAttributes, 0);
                if (window.context != EGL14.EGL_NO_CONTEXT) {
                    int w = window.width;
                    int h = window.height;
                    EGLSurface surface = EGL14.eglCreatePbufferSurface(window.display, window.config, new int[]{12375, w, 12374, h, 12344}, 0);
                    window.surface = surface;
                    // On a failure here or at context creation, the window keeps the failed handle
                    // and ready stays false.
                    if (surface != EGL14.EGL_NO_SURFACE
                            && EGL14.eglMakeCurrent(window.display, surface, surface, window.context)) {
                        GLES20.glFlush();
                        window.ready = true;
                    }
                }
            }
        }
    }

    public final EglWindow owner;

    public EglContextSetup(EglWindow owner) {
        this.owner = owner;
    }
}
