/*
 * Shows the camera preview on a surface, opening the camera when the surface is created and
 * releasing it and any MediaRecorder when the surface is destroyed. startPreview picks preview,
 * video and picture sizes that fit the view, then starts the preview. Touch and focusAtCenter
 * start autofocus through the FocusRingView; the shared ShakeDetector's paused flag is set by
 * center focus and cleared on release or three seconds after focus ends. PhotoCallback decodes the
 * shot at reduced size, turns landscape frames upright, stamps most document types with red text,
 * sends the bitmap to handler as message 2 and restarts the preview. handler, config and
 * focusController must be set by the owner before these paths run.
 */
package app.banner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.config.BillType;
import app.config.UserSession;
import app.main.MainActivity;
import app.sales.query.SalesQueries;
import app.ui.list.FocusRingView;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback{

	public MainActivity context;
	public Handler handler = null;

	public CameraPreview(MainActivity ctx) {
		super(ctx);   
		this.context = ctx;
	}

	/**
	 * Degrees passed to setDisplayOrientation; 90 turns the landscape sensor image upright for a
	 * portrait view.
	 */
	public int displayOrientation = 90;
	/**
	 * A value of 1 makes startPreview open camera id 0 and any other value opens id 1; it is also
	 * compared with CAMERA_FACING_BACK (0) for touch focus and photo rotation.
	 */
	public int cameraFacing = 1; 

	/**
	 * Besides freeing the camera, an autofocus still in flight is abandoned, so the focusing flag,
	 * the focus ring and the paused flag are reset here; otherwise later focus requests would stay
	 * blocked with no camera left to finish the focus.
	 */
	public void releaseCamera(){
		if(camera != null){ 
			camera.release();  
			camera = null;  

			if(focusing){
				focusing = false;
				focusController.setFoucuing(focusing);
				focusController.clearFocusRect();

				config.paused = false;
			}
		} 
	}  

	public Camera camera;  
	public CamcorderProfile profile;  
	public SurfaceHolder holder;
	/**
	 * Needs the view already laid out, because selectPreviewSize matches sizes against getWidth
	 * and getHeight.
	 */
	public final void startPreview(SurfaceHolder holder){  
		if(camera == null){
			camera = Camera.open(cameraFacing == 1 ? 0 : 1);
		}

		if(camera != null){
			camera.setDisplayOrientation(displayOrientation);

			try {
				Camera.Parameters parameters = camera.getParameters();				 

				List<Camera.Size> videosizes = parameters.getSupportedVideoSizes();
				List<Camera.Size>  previewsizes = parameters.getSupportedPreviewSizes();
				List<Camera.Size> picturesizes = parameters.getSupportedPictureSizes(); 
				Camera.Size videoSize = selectPreviewSize(videosizes); 
				Camera.Size previewSize = selectPreviewSize(previewsizes); 
				Camera.Size picSize = null;

				// select size suitable
				for (int i = 0; i <picturesizes.size(); i++) {   

					int tempwidth = picturesizes.get(i).width;
					int tempheight = picturesizes.get(i).height;

					// The loop does not break, so the last size in list order with width 1000–2000
					// and height 600–2000 wins; for example 1920x1080 qualifies but 4000x3000 does
					// not.
					if(tempwidth >= 1000 && tempwidth <= 2000 && tempheight >= 600 && tempheight <= 2000){
						picSize = picturesizes.get(i);
					} 
				}   

				// No size fits the window, so the last listed picture size is used instead.
				if(picSize == null){
					int index = picturesizes.size() -1;
					picSize = picturesizes.get(index);
				}

				// Set video record resolution  
				profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
				// The recording profile takes the chosen video size, and its bit rate is two bits
				// per pixel, so 1280x720 gives 1,843,200.
				profile.videoFrameWidth = videoSize.width; 
				profile.videoFrameHeight = videoSize.height; 
				profile.videoBitRate = 2*videoSize.width*videoSize.height;  

				parameters.setPictureFormat(ImageFormat.JPEG);   
				// Raw parameter key for JPEG quality; 100 is the highest setting.
				parameters.set("jpeg-quality", 100);   
				parameters.setPreviewSize(previewSize.width, previewSize.height);  
				parameters.setPictureSize(picSize.width, picSize.height);
				camera.cancelAutoFocus();
				// New parameters only take effect here, and this must come before startPreview so
				// the preview starts at the chosen size.
				camera.setParameters(parameters); 

				camera.setPreviewDisplay(holder);
				camera.startPreview();		

			} catch (IOException e) {  
				// On failure the message is shown, and the camera stays open without a running
				// preview.
				UiHelper.showMessage(context, "初始化错误：\n "+e.getMessage());

				e.printStackTrace();  
			}  
		}
	} 

	/* Select a good size */
	public final Camera.Size selectPreviewSize(List<Camera.Size> sizes){
		double aspectTolerance = 0.1; 
		
		// The target is the view's height over its width, compared against each size's width over
		// height, because camera sizes are landscape while the view is portrait; a 1080x1920 view
		// gives 1.78, which a 1920x1080 size matches.
		double targetRatio = (double) this.getHeight() / (double)this.getWidth();
		Camera.Size optimalSize = null;  
		double minDiff = Double.MAX_VALUE;
		int targetHeight = getWidth();
		
		// A null list yields null.
		if (sizes == null) return null;  

		// try to find an size match aspect ratio and size 
		for (Camera.Size size : sizes){
			double ratio = (double) size.width / size.height; 
			if (Math.abs(ratio - targetRatio) > aspectTolerance) continue;
			if (Math.abs(size.height - targetHeight) < minDiff){
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// cannot find the one match the aspect ratio, ignore the requirement  
		if (optimalSize == null) {  
			// Second pass drops the ratio check and picks the height closest to the view width,
			// which is the first entry on a tie.
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size :sizes){
				if (Math.abs(size.height - targetHeight) < minDiff){
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}  
			} 
		}  

		if(optimalSize == null){  
			optimalSize = sizes.get(sizes.size() - 1);  
		}
		return optimalSize;  
	}   

	public MediaRecorder recorder;   
	public File videoFile;
	/**
	 * reset comes before release, and the field is nulled so repeated calls do nothing.
	 */
	public final void releaseRecorder(){  
		if(recorder != null) {  
			recorder.reset();  
			recorder.release();  
			recorder = null;  
		}
	} 

	public FocusRingView focusController;
	public boolean zoomEnabled;
	/**
	 * True from a focusAt call until autoFocusCallback runs; while set, touch and center focus
	 * requests are ignored.
	 */
	public boolean focusing;	
	public boolean pressed;
	// false while a recording runs, true once it has been stopped
	public boolean stopped;
	/**
	 * Passed through to FocusRingView.focusAt with every focus request.
	 */
	public boolean useMetering = true;

	/**
	 * Clears focusing and the ring; if center focus set paused, paused is held three more seconds
	 * by a delayed post on a Handler bound to the calling thread's Looper.
	 */
	public final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {	 
		@Override
		public void onAutoFocus(boolean success, Camera camera) {		
			focusing = false;
			focusController.setFoucuing(focusing);
			focusController.clearFocusRect();

			if(config.paused){
				Handler handler = new Handler();

				handler.postDelayed(()->{
					config.paused = false;
				}, 3000);

			}
		}
	};

	@Override  
	public boolean onTouchEvent(MotionEvent event) {   
		// focus when touched
		if(event.getAction() == MotionEvent.ACTION_DOWN){	
			// disabled focus
			if(camera == null || focusing || zoomEnabled){
				// Returning false stops the rest of this gesture from reaching the view; only
				// ACTION_DOWN can start a focus.
				return false;
			}

			if(cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK){
				return false;
			}
			focusing = true;
			focusController.focusAt(camera, autoFocusCallback, event.getX(), event.getY(), useMetering);
		}

		return super.onTouchEvent(event);  
	}  

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Kept so PhotoCallback can restart the preview on the same surface.
		this.holder = holder;
		
		startPreview(holder);  
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(camera != null){
			releaseCamera();
		} 
		if(recorder != null){ 
			releaseRecorder();
		} 
	}

	/**
	 * Its paused and started flags gate center focus and are shared with the autofocus callback.
	 */
	public ShakeDetector config;
	public int duration;
	public Timer timer = null;
	public TimerTask grtTimerTask = null;
	/**
	 * Grows by timerStep on each ProgressTask run, so four runs give 12; nothing here resets it.
	 */
	public int elapsedTime = 0;
	public int timerPeriod = 125;
	public int timerStep = 3;
	public void setDuration(int duration){
		this.duration = duration;
	}  

	public void setIsPress(boolean isPress){
		this.pressed = isPress;
	}



	/**
	 * Only acts when zoomEnabled is true; a progress above getMaxZoom is cut down to it, so 150 on
	 * a camera with max 99 sets 99.
	 */
	public void setZoom(int progress){
		/*设置焦距  */ 
		if (camera != null && zoomEnabled) {
			Camera.Parameters p = camera.getParameters();
			if (p.isZoomSupported()) {
				int maxZoom = p.getMaxZoom();

				// A maximum of 0 means the camera has no zoom steps.
				if(maxZoom == 0){
					return;
				}

				if(progress > maxZoom){
					progress = maxZoom;
				}

				p.setZoom(progress);
				camera.setParameters(p);
			}
		} 
	}

	public void focusAtCenter(){
		int centerX = this.getWidth()/2;
		int centerY = this.getHeight()/2;

		if(camera == null || focusing){ 
			return;
		}

		// While a started detector is paused, a center focus is already held, so no new one
		// starts.
		if(config.started && config.paused){
			return;
		}

		focusing = true; 
		// Set before focusing so the detector pauses until the autofocus callback releases it.
		config.paused = true;

		focusController.focusAt(camera, autoFocusCallback, centerX, centerY, useMetering);
	}

	// periodically posts the elapsed time to the handler
	public class ProgressTask extends TimerTask{ 
		@Override
		public void run() { 
			elapsedTime += timerStep;

			Message msg = new Message();
			msg.what = 10;
			msg.obj = elapsedTime;
			handler.sendMessage(msg);
		}

	}

	
	/**
	 * Carries the per-shot document type and texts used to build the watermark.
	 */
	public class PhotoCallback implements Camera.PictureCallback{
		public int docType;
		public String title;
		public String stampText;
		public String remark;
		public String protocolName;

		public PhotoCallback (int docType, String title, String stampText, String remark,String protocolName){
			this.docType = docType;
			this.title = title;
			this.stampText = stampText;
			this.remark = remark;
			this.protocolName = protocolName;
		}

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Holds the facing value, not degrees; it picks the rotation direction below.
			int orientation = cameraFacing;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			// 获取这个图片的宽和高  
			BitmapFactory.Options op = new BitmapFactory.Options();  
			op.inJustDecodeBounds = true; // 设置为true,不分配内存,返回的bitmap为空
			BitmapFactory.decodeByteArray(data, 0, data.length, op);
			// Limits decoding to about 720x1280 with multiplier 1; a 4000x3000 shot gets 3000/1280
			// = 2 and decodes at 2000x1500.
			options.inSampleSize = ImageSaver.calculateSampleSize(op, 720, 1280, 1);

			// 能够加载出来  
			Bitmap aPhotoBitmap = BitmapFactory.decodeByteArray(data,0,data.length,options);  
			// Landscape or square bitmaps are rotated 90 degrees, or -90 when the facing value
			// equals CAMERA_FACING_BACK; portrait ones are left as they are.
			if(aPhotoBitmap.getHeight() <= aPhotoBitmap.getWidth()){

				Matrix matrix = new Matrix(); 
				if(orientation == Camera.CameraInfo.CAMERA_FACING_BACK){
					matrix.postRotate(-90);
				}else{
					matrix.postRotate(90);
				} 

				Bitmap bmp2 = Bitmap.createBitmap(aPhotoBitmap, 0, 0, aPhotoBitmap.getWidth(), aPhotoBitmap.getHeight(),matrix,true);
				if(bmp2 != null){
					aPhotoBitmap = bmp2;
				}
			}

			// CPZP, XYZP and GDZC photos are kept without a watermark
			int type = this.docType;
			if(type != BillType.CPZP.code && type != BillType.XYZP.code &&
					type != BillType.GDZC.code){
				aPhotoBitmap = zipWorkRecord(aPhotoBitmap);
			}

			// Message 2 carries the final bitmap in a Bundle under the key "bitmap".
			Message msg = new Message();
			msg.what = 2;
			Bundle b = new Bundle();
			b.putParcelable("bitmap", aPhotoBitmap);
			msg.setData(b);
			handler.sendMessage(msg);

			// Taking a picture stops the preview, so the camera is reopened and the preview
			// restarted on the stored holder; this also resets any pending focus state.
			releaseCamera();		// make sure to re-initialize the camera 
			startPreview(holder);
		}

		// Draws the watermark text onto a copy of the photo
		private Bitmap zipWorkRecord(Bitmap bmp_){
			String title = this.title;
			String stampText = this.stampText;

			// 处理字符串为回车换行
			int maxLineChars = 20;
			String[] lines;
			int lineSize;

			// An empty title falls back to the protocol name with a suffix, and stays empty when
			// both are empty.
			if(title == null || title.equals("")){
				if(protocolName != null && !protocolName.equals("")){
					title = protocolName + "(协议名称)";
				}
			}

			int type = this.docType;
			// Some document types get a suffix on the stamp text; KHDM and any type not listed
			// keep it as given.
			switch(BillType.fromCode(type)){
			case KHDM:
				break;
			case JDPZ:
				stampText += "(拜店照片)";
				break;
			case LDPZ:
				stampText += "(离店照片)";
				break;
			case TDPZ:
				stampText += "(跳店照片)";
				break;
			case XYJC:
				stampText += "(协议检查照片)";
				break;
			}

			// compute string length and then change to lines
			BigDecimal strLength = ConvertUtils.toBigDecimalOrZero(remark.length());
			BigDecimal[] arr = strLength.divideAndRemainder(BigDecimal.valueOf(maxLineChars));
			lineSize = arr[0].intValue();
			if(arr[1].compareTo(BigDecimal.ZERO) > 0){
				lineSize ++;
			}
			lines = new String[lineSize]; 

			// make the lines
			for(int i=0; i<lineSize; i++){
				if(i == lineSize -1){
					lines[i] = remark.substring(i*maxLineChars);
				}else{
					lines[i] = remark.substring(i*maxLineChars, (i+1)*maxLineChars);
				} 
			}

			// The watermark goes onto a new ARGB_8888 copy of the same size, leaving the decoded
			// bitmap untouched.
			Bitmap bmp = Bitmap.createBitmap(bmp_.getWidth(),
					bmp_.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);

			 
			Paint p = new Paint();
			p.setDither(true);
			p.setFilterBitmap(true);

			Rect srcRect = new Rect(0, 0, bmp_.getWidth(), bmp_.getHeight());
			Rect dstRect = new Rect(0, 0, bmp_.getWidth(), bmp_.getHeight());
			canvas.drawBitmap(bmp_, srcRect, dstRect, p);
			
			Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);

			// compute font based on density
			float ratio = Math.min((float)bmp_.getWidth()/ 480, (float)bmp_.getHeight()/ 640);

			// Font size scales with the smaller of width/480 and height/640; a 720x1280 photo
			// gives min(1.5, 2.0) = 1.5, so 30 px.
			int fontPx = Math.round(ratio * 20);

			// set font size via density
			textPaint.setTextSize(fontPx); 
			textPaint.setTypeface(Typeface.DEFAULT);  
			textPaint.setColor(Color.RED);
			textPaint.setDither(true);
			textPaint.setFilterBitmap(true);

			// add watermask
			try{
				if(BillType.fromCode(type) == BillType.KHDM){
					canvas.drawText(stampText, 12, bmp.getHeight() - (fontPx + 35), textPaint); 
				}else{
					// Title
					if(title != null && !title.equals(""))
						canvas.drawText(title, 12, bmp.getHeight()-(fontPx*(lineSize+3)+35), textPaint); 
					canvas.drawText(stampText, 12, bmp.getHeight()-(fontPx*(lineSize+2)+35), textPaint); 

					// salesman code, followed by the session key when both are set
					String displayText = UserSession.salesmanCode.trim();
					if (displayText.equals(""))
						displayText = UserSession.sessionKey;
					else if (!UserSession.sessionKey.trim().equals(""))
						displayText = displayText + "(" + UserSession.sessionKey + ")";

					canvas.drawText(displayText, 12, bmp.getHeight()-(fontPx*(lineSize+1)+35), textPaint); 
					for(int i=lineSize-1; i>=0; --i){
						canvas.drawText(lines[i], 12, bmp.getHeight()-(fontPx*(lineSize-i)+35), textPaint); 
					}
				}
				canvas.drawText(DateUtils.getNowDateTime(), 12, bmp.getHeight()-30, textPaint);
				canvas.save();
				canvas.restore();
			} catch(Exception ex){
				// On failure the partly drawn bitmap is still returned after the toast and log
				// entry.
				UiHelper.showToast("照片添加水印异常,请重新拍照");
				SalesQueries.writeLog("添加水印失败！", ex.getMessage());
			}

			return bmp;
		}
	}  

}
