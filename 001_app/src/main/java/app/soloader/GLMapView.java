/*
 * Map view that ties a GLMapRender to view lifecycle events, drives the inherited renderThread and
 * passes touches to a gesture handler. The constructor installs PanHandler as the event sink and
 * ZoomHandler as the render callback. setRenderer records the renderer as mapRender, which is null
 * until then. Teardown goes through destroy rather than onDetachedFromWindow, whose override here
 * is empty; destroy calls the superclass detach itself.
 */
package app.soloader;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.autonavi.ae.gmap.GLMapRender;

public final class GLMapView extends GLSurfaceBase implements MapViewCallbacks {
    public GestureHandler gestureHandler = null;
    public GLMapRender mapRender = null;

    @Override
    public final void destroy() {


        // Posts a RenderTask to the render thread, then polls the surface flag up to 20 times, 50
        // ms apart. destroy therefore waits about one second at most before it pauses the thread
        // and detaches anyway.
        if (mapRender.mSurfacedestoryed == false) {
            RenderTask renderTask = new RenderTask(this);
            renderThread.post(renderTask);

            // wait up to 20 * 50 ms for the surface to be destroyed
            int i = 0;
            while(mapRender.mSurfacedestoryed == false){
                if(i >= 20) break;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {

                }
                i++;

            }

        }
        renderThread.pause();
        try {
            if (mapRender != null) {
                mapRender.onDetachedFromWindow();

            }
        } catch (Throwable e) {

            e.printStackTrace();
        }
        super.onDetachedFromWindow();
    }


    public GLMapView(Context context) {
        super(context);
        setEventSink(new PanHandler());
        setRenderCallback(new ZoomHandler());
        DefaultGestureHandler defaultGestureHandler = new DefaultGestureHandler(this, context);
        this.gestureHandler = defaultGestureHandler;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            if (mapRender != null) {
                mapRender.onAttachedToWindow();
            }
        } catch (Throwable e) {

            e.printStackTrace();
        }
        renderThread.resume();
    }


    @Override
    public final void onDetachedFromWindow() {

    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        try {
            // Visibility 0 resumes only the renderer; 8 and 4 pause it and also stop renderThread.
            switch(visibility) {
                case 0:
                    if (mapRender != null) {
                        mapRender.renderResume();
                    }
                    break;
                case 8:
                case 4:
                    if (mapRender != null) {
                        mapRender.renderPause();
                    }
                    this.renderThread.stop();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void setRenderCallback(RenderCallback renderCallback) {
        // The constructor calls this too, so any later call replaces the ZoomHandler it installed.
        clearListeners();
        this.renderCallback = renderCallback;
    }


    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Stops the thread, gives it 100 ms and then joins it, so this callback blocks its caller
        // until the render thread ends.
        this.renderThread.stop();
        try {
            Thread.sleep(100L);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        this.renderThread.join();
        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // The superclass result is ignored. The gesture handler decides, and an exception from it
        // counts as unhandled.
        super.onTouchEvent(event);
        try {
            boolean handled = this.gestureHandler.onTouchEvent(event);
            return handled;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final void setRenderer(GLSurfaceView.Renderer renderer) {
        // A renderer that is not a GLMapRender fails this cast before the superclass ever sees it.
        mapRender = (GLMapRender)renderer;
        super.setRenderer(renderer);
    }

    @Override
    public final void setEventSink(EventSink eventSink) {

        clearListeners();
        this.eventSink = eventSink;

    }

}
