/*
 * Static helpers for photo files: saveBitmap writes a bitmap as JPEG at quality 85 and describes
 * the file in a new attachment row, and calculateSampleSize picks a decode subsample factor that
 * bounds image size. On a write failure saveBitmap logs and returns null, so callers must handle a
 * null row.
 */
package app.banner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.config.UserSession;
import app.model.config.PrintSettings;
import app.data.Row;
import app.sales.Bill;
import app.sales.query.SalesQueries;
import app.util.Logger2;
import app.util2.GuidHelper;
import app.util2.ImageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver{

	public static Row saveBitmap(Bitmap bitmap, String path, String fileName){
		// An existing file with this name is overwritten.
		File file = new File(path, fileName);  

		// Save the image
		try {
			FileOutputStream out = new FileOutputStream(file); 
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);   
			out.close();

		} catch (FileNotFoundException e) {

			SalesQueries.writeLog("保存图片失败！", e.getMessage());

			Logger2.error("FileNotFoundException  " + e.getMessage());

			e.printStackTrace();
			return null;
		} catch (IOException e) {
			SalesQueries.writeLog("保存图片失败！", e.getMessage());

			Logger2.error("IOException  " + e.getMessage());

			e.printStackTrace();
			return null;
		}

		// fill entity
		Row attachment = Bill.attachmentSchema().newRow(); 

		attachment.setValue("ID", GuidHelper.generateGuidNow());

		// FileName
		String name = file.getName();

		attachment.values[attachment.table.getFieldIndex("FileName")] = name;

		// FileAddress
		String shortPath = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(File.separator)+1);

		attachment.values[attachment.table.getFieldIndex("FileAddress")] = shortPath;

		// WebUrl
		attachment.values[attachment.table.getFieldIndex("WebUrl")] = "";

		// FileSize
		long fileSize = file.length();  // get file length in bytes 
		attachment.setLong("FileSize", fileSize);		  				

		// OperatorDate
		long fileDate = file.lastModified();     
		// Last-modified time in milliseconds since the epoch.
		attachment.setLong("OperatorDate", fileDate);     


		// File extension (datatype)
		attachment.values[attachment.table.getFieldIndex("FileExtension")] = ".jpg"; 

		// Is share folder
		attachment.setBoolean("SFSC", false);
		
		// insert to gallery 
		new Thread(new Runnable() {
			@Override
			public void run() {
				PrintSettings ps = UserSession.getUserProfile();
				if(ps != null && ps.syncImages){
					ImageUtil.insertImageToGallery(file);
				}
			}
		}).start();

		return attachment;
	}

	/**
	 * Divides the short-side dimension by its limit: landscape compares height with reqHeight and
	 * portrait compares width with reqWidth. With multiplier above 1 the quotient is rounded up
	 * and then multiplied: height 3000, reqHeight 1280 and multiplier 2 give 2, rounded to 3,
	 * returning 6; with multiplier 1 the result is 2.
	 */
	public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, int multiplier) {
		// Raw height and width of image
		final int width = options.outWidth;
		final int height = options.outHeight;
		int inSampleSize = 0;

		if (width >= height && height > reqHeight) {
			inSampleSize = height/ reqHeight;
			if(multiplier > 1){ 
				if(height % reqHeight > 0)
					inSampleSize ++;
			}
		} else if (height > width && width > reqWidth) {
			inSampleSize = width/ reqWidth;
			if(multiplier > 1){ 
				if(width % reqWidth > 0)
					inSampleSize ++;
			}
		} 


		// Images already within the limits fall through with 0 and are clamped to
		// 1.
		if(inSampleSize <= 0){
			inSampleSize = 1;
		}

		if(multiplier > 1){
			return inSampleSize *multiplier;
		}else{
			return inSampleSize;
		} 
	}
}
