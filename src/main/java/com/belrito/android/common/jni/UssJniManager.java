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
	 * Stores a copy, so later changes to the caller's array do not reach this object; a null array
	 * throws NullPointerException.
	 */
	public void setBitmapCropRectangles(int[] bcr){
		 this.bitmapCropRectangles = new int[bcr.length];
		 Log.v(TAG, "nbCropRectangles:"+nbCropRectangles+" bitmapSize"+bitmapSize);
		 Log.v(TAG, "[setBitmapCropRectangles] setBitmapCropRectangles bcr.length"+bcr.length);
		 for(int i = 0; i < bcr.length;i++){
			Log.v(TAG, "[setBitmapCropRectangles] setBitmapCropRectangles:"+bcr[i]);
			this.bitmapCropRectangles[i] = bcr[i];
		}
	}
	/**
	 * Copies the array like setBitmapCropRectangles; null throws.
	 */
	public void setBitmapDrawCroppedXY(int[] bdc){
		this.bitmapDrawCroppedXY = new int[bdc.length];
		Log.v(TAG, "[setBitmapDrawCroppedXY] setBitmapDrawCroppedXY bdc.length:"+bdc.length);
		for(int i = 0; i < bdc.length;i++){
			Log.v(TAG, "[setBitmapDrawCroppedXY] setBitmapDrawCroppedXY:"+bdc[i]);
			this.bitmapDrawCroppedXY[i] = bdc[i];
		}
	}
	/**
	 * An empty array is ignored and the previously stored pixels stay in place; a null array
	 * throws.
	 */
	public void setBitmapPixel(byte[] bp){
		if(bp.length>0){
			Log.v(TAG, "[setBitmapPixel] setBitmapCropRectangles");
			this.bitmapPixel = new byte[bp.length];
			System.arraycopy(bp, 0, this.bitmapPixel, 0, bp.length);
		}
		
	}
		
	/**
	 * Calling any of these before their native library is loaded throws UnsatisfiedLinkError.
	 */
	public static native void nativeConnect(String nickname, int precision);
	public static native void nativeDisconnect();
	public static native boolean nativeFillObjects();
	public static native void nativeJoinRoom(String roomName, String roomDescription, String roomId);
	public static native void nativeLeaveRoom(String roomId);

}
