// Stand-in for the app's GL camera renderer (gl.CameraRenderer): no GL drawing runs here. It
// reports a preview texture to the listener once the GLSurfaceView is attached, and keeps the
// recording surface and the latest watermark bitmap it is given.
package gl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraRenderer implements GLSurfaceView.Renderer {
    private final TextureView.SurfaceTextureListener listener;
    private SurfaceTexture surfaceTexture;
    private Surface recordingSurface;
    private Bitmap waterMarkBitmap;

    public CameraRenderer(GLSurfaceView view, TextureView.SurfaceTextureListener listener) {
        this.listener = listener;
        view.post(() -> {
            if (surfaceTexture == null) {
                surfaceTexture = new SurfaceTexture(0);
                listener.onSurfaceTextureAvailable(surfaceTexture, view.getWidth(), view.getHeight());
            }
        });
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (surfaceTexture != null) {
            listener.onSurfaceTextureSizeChanged(surfaceTexture, width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    public void startRecording(Surface surface) {
        recordingSurface = surface;
    }

    public void stopRecording() {
        recordingSurface = null;
    }

    public void setWaterMarkBitmap(Bitmap bitmap) {
        waterMarkBitmap = bitmap;
    }

    public void release() {
        recordingSurface = null;
        waterMarkBitmap = null;
        if (surfaceTexture != null) {
            SurfaceTexture texture = surfaceTexture;
            surfaceTexture = null;
            if (listener.onSurfaceTextureDestroyed(texture)) {
                texture.release();
            }
        }
    }
}
