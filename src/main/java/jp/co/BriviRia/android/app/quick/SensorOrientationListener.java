/*
 * Sensor listener that keeps the camera activity's latest accelerometer and magnetic readings,
 * recomputes its orientation angles from them, and turns the roll angle into a display rotation
 * stored in sensorMode. PhotoTakenCallback reads the same orientationValues when a photo is taken.
 */
package jp.co.BriviRia.android.app.quick;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** SensorListener */
class SensorOrientationListener implements SensorEventListener {

	final ACamera	cameraActivity;

	SensorOrientationListener(ACamera ac) {
		super();
		cameraActivity = ac;
	}

	/** onSensorChanged */
	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			int value = 0;
			int modeView = 0;
			boolean flag = true;

			// Unreliable readings are skipped entirely, so sensorMode keeps its last value.
			if (event.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE) {
				// センサーの種類で処理を切り替える
				switch (event.sensor.getType()) {
				case Sensor.TYPE_MAGNETIC_FIELD:
					try {
						// 地磁気センサの値
						cameraActivity.magneticValues = event.values.clone();
					} catch (Exception e) {
						flag = false;
					}
					break;
				case Sensor.TYPE_ACCELEROMETER:
					try {
						// 加速度センサの値
						cameraActivity.accelerometerValues = event.values.clone();
					} catch (Exception e) {
						flag = false;
					}
					break;
				}
				if (flag) {
					float[] inR = new float[16]; // 変換行列
					float[] outR = new float[16]; // 変換行列
					float[] I = new float[16]; // 傾斜行列
					SensorManager.getRotationMatrix(inR, I, cameraActivity.accelerometerValues, cameraActivity.magneticValues);

					// 画面の向きに対応した座標変換を行う
					SensorManager.remapCoordinateSystem(inR,
						SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);

					// 姿勢情報を得る
					SensorManager.getOrientation(outR, cameraActivity.orientationValues);
				}
				// ロール角（度）
				try {
					value = (int) Math.floor(Math.toDegrees(cameraActivity.orientationValues[2]));
				} catch (Exception e) {
					value = 0;
				}
				// 画面表示回転
				modeView = 0;
				// Roll is bucketed in 90-degree steps around 0: roll 60 gives 90, -100 gives -90,
				// 170 gives 180, and 30 gives 0.
				if (((value >  -45) && (value <= 0)) ||(value >  0) && (value <=  45)) {
					modeView = 0;
				} else if ((value >  45) && (value <= 135)) {
					modeView = 90;
				} else if (((value > 135) && (value <= 180)) || ((value >= -180) && (value <= -135))) {
					modeView = 180;
				} else if ((value > -135) && (value <= -45)) {
					modeView = -90;
				}
				cameraActivity.sensorMode = modeView;
			}
		} catch (Exception e) {
			// Any failure in the reading or the matrix steps resets the rotation to 0.
			cameraActivity.sensorMode = 0;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
}
