/*
 * Keeps private copies of bitmap crop rectangles, cropped draw coordinates and pixel bytes passed
 * in through three setters. Each setter replaces its stored array with a new one, so later changes
 * to the caller's array do not reach it. Separately, the class exposes static native entry points
 * for connecting, disconnecting, filling objects and joining or leaving rooms.
 */
package com.belrito.android.common.jni;

import com.belrito.android.utils.Log;

public class UssJniManager {
	private String TAG = UssJniManager.class.getSimpleName();
	
	private int nbCropRectangles;
	private int bitmapSize;
	private int[] bitmapCropRectangles;
	private int[] bitmapDrawCroppedXY;
	private byte[] bitmapPixel;
	
	/**
	 * Copies element by element into an array of the input's length, so a shorter input shrinks
	 * the stored array. A null argument throws NullPointerException at .length.
	 */
	public void setBitmapCropRectangles(int[] cropRectangles){
		 this.bitmapCropRectangles = new int[cropRectangles.length];
		 Log.v(TAG, "nbCropRectangles:"+nbCropRectangles+" bitmapSize"+bitmapSize);
		 Log.v(TAG, "[setBitmapCropRectangles] setBitmapCropRectangles cropRectangles.length"+cropRectangles.length);
		 for(int i = 0; i < cropRectangles.length;i++){
			Log.v(TAG, "[setBitmapCropRectangles] setBitmapCropRectangles:"+cropRectangles[i]);
			this.bitmapCropRectangles[i] = cropRectangles[i];
		}
	}
	public void setBitmapDrawCroppedXY(int[] drawCroppedXY){
		this.bitmapDrawCroppedXY = new int[drawCroppedXY.length];
		Log.v(TAG, "[setBitmapDrawCroppedXY] setBitmapDrawCroppedXY drawCroppedXY.length:"+drawCroppedXY.length);
		for(int i = 0; i < drawCroppedXY.length;i++){
			Log.v(TAG, "[setBitmapDrawCroppedXY] setBitmapDrawCroppedXY:"+drawCroppedXY[i]);
			this.bitmapDrawCroppedXY[i] = drawCroppedXY[i];
		}
	}
	/**
	 * An empty array is ignored and the previously stored buffer is kept. A non-empty one replaces
	 * it with a copy made by System.arraycopy.
	 */
	public void setBitmapPixel(byte[] pixels){
		if(pixels.length>0){
			Log.v(TAG, "[setBitmapPixel] setBitmapCropRectangles");
			this.bitmapPixel = new byte[pixels.length];
			System.arraycopy(pixels, 0, this.bitmapPixel, 0, pixels.length);
		}
		
	}
		
	public static native void nativeConnect(String nickname, int precision);
	public static native void nativeDisconnect();
	public static native boolean nativeFillObjects();
	public static native void nativeJoinRoom(String roomName, String roomDescription, String roomId);
	public static native void nativeLeaveRoom(String roomId);

}
