/*
 * Runs a ZXing scanner view whose camera follows the activity's visible lifetime: started with
 * spotting in onStart, stopped in onStop and released in onDestroy. The first decoded text ends
 * the activity with RESULT_OK, while a camera failure only shows a toast and leaves the screen
 * open.
 */
package org.wellerel.qtp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

/**
 * Scans a share code with the camera and returns its text in the "code" extra.
 */
public class ScanQRCodeActivity extends AppCompatActivity implements QRCodeView.Delegate {
    private ZXingView zxingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrcode);
        zxingView = findViewById(R.id.zxingview);
        // This activity receives both the scan result and the camera-error callbacks.
        zxingView.setDelegate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        zxingView.startCamera();
        zxingView.startSpotAndShowRect();
    }

    @Override
    protected void onStop() {
        // Stopping here frees the camera while another screen is in front; onStart starts it
        // again.
        zxingView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        zxingView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        setResult(RESULT_OK, new Intent().putExtra("code", result));
        finish();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Toast.makeText(this, R.string.camera_error, Toast.LENGTH_SHORT).show();
    }
}
