/*
 * TextureView that registers itself as its own SurfaceTextureListener in every constructor and
 * keeps the SurfaceTexture it receives once that texture is available. getSurfaceTexture is
 * overridden to return the kept texture, so it returns null until onSurfaceTextureAvailable has
 * run. The SurfaceHolder.Callback methods only log or do nothing.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;

/**
 *  Camera preview view backed by a TextureView
 */
public class CameraPreview extends TextureView implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener {
	public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Log.d("CameraPreview", "constructor1");

		setSurfaceTextureListener(this);
	}

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
		Log.d("CameraPreview", isAvailable() ? "constructor21" : "constructor22");
	}

	public CameraPreview(Context context) {
		super(context);
		Log.d("CameraPreview", "constructor3");

		setSurfaceTextureListener(this);
	}

	/**
	 * Set in onSurfaceTextureAvailable; nothing resets it when the texture is destroyed.
	 */
	SurfaceTexture surfaceTexture;
	@Override
	public SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			Log.d("CameraPreview", "onSurfaceTextureSizeChanged");
			surfaceTexture = surface;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning false tells TextureView not to release the texture itself, which leaves the
		// release to whoever holds it.
		return false;
	}
	
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		Log.d("CameraPreview", "surfaceCreated begin");
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		Log.d("CameraPreview", "surfaceDestroyed");
	}
}
