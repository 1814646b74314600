/*
 * Holds a camera picture callback that passes each picture's bytes with savePath to
 * ImageUtil.saveCompressedImage, then restarts the preview so another picture can be taken.
 */
package app.scanner;

import android.hardware.Camera;

import app.util2.ImageUtil;

public class CameraCapture implements ScannerDevice {
    /**
     * 保存图片的路径
     */
    public String savePath;

    /**
     * 拍照回调，保存并重新启动预览
     */
    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            ImageUtil.saveCompressedImage(data,savePath);
            camera.startPreview();
        }
    };
}
