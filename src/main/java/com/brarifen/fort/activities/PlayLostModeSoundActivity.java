/*
 * Runs the lost-mode alert: the looped alarm ringtone at full volume, the camera torch, and
 * repeating vibration, stopped after two minutes or by the find button. It starts only on resume
 * with the PLAY_LOST_MODE_SOUND extra; otherwise the activity closes at once. In onCreate, if the
 * geolocation package is among the installed managed apps, its service is started with fixed
 * sampling settings. _alarmStarted keeps later resumes of the same instance from restarting the
 * alert. The button stops torch, vibration and ringtone, drops the pending timer and opens Home in
 * a cleared task.
 */
package com.brarifen.fort.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;

import com.brarifen.fort.R;
import com.brarifen.fort.domain.command.request.PlayLostModeSoundCommand;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;

public class PlayLostModeSoundActivity extends Activity
{

  private static final String GEOLOCATION_IDENTIFIER = "com.brarifen.geolocation";
  Vibrator _vibManager;
  AudioManager _audioManager;
  CameraManager _camManager;
  Uri _uri;
  Ringtone _ringtone;
  ImageButton _button;
  Handler _handler = new Handler();
  boolean _alarmStarted;

  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);

    setContentView(R.layout.play_lost_mode_sound);

    ActionBar actionBar = this.getActionBar();
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setCustomView(R.layout.action_bar);
    actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.box));

    DataUtil.setEnterpriseLogoIfExists(this);
    _vibManager = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    _camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
    _audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    _uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    _ringtone = RingtoneManager.getRingtone(this, _uri);
    _button = (ImageButton) findViewById(R.id.btn_find);

    String[] ms = AppManager.getInstance(this).getAppConfig().getInstalledManagedApplicationsList();
    // The service is started once for each matching entry in the managed-app list.
    for (String m : ms)
    {
      if(m.equals(GEOLOCATION_IDENTIFIER))
      {
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName(GEOLOCATION_IDENTIFIER, "com.brarifen.geolocation.BrarifenService"));
        // Fixed settings: 60-second sampling rates, 50 m resolution, 70 m preferred accuracy,
        // power priority 1, and forced location service.
        serviceIntent.putExtra("Configuration",
                "{'GeoLocationFastestSamplingRateSeconds':60,'GeoLocationPowerPriority':1,'GeoLocationResolutionMeters':50," +
                  "'GeoLocationSamplingRateSeconds':60,'GeoLocationPreferedAccuracyMeters':70,'GeolocationForceLocationService':'true'}");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
          // On Android 8.0+ the service is started as a foreground service, which must then call
          // startForeground within the platform's time limit.
          startForegroundService(serviceIntent);
        }
        else
        {
          startService(serviceIntent);
        }
      }
    }

    _button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        String camId;
        try
        {
          // The torch is controlled through the first camera id returned by the system.
          camId = _camManager.getCameraIdList()[0];
          _camManager.setTorchMode(camId, false);
        } catch (CameraAccessException e)
        {
          e.printStackTrace();
        }
        _vibManager.cancel();
        _ringtone.stop();
        // Passing null removes every pending callback, including the two-minute stop, so it cannot
        // call finish later.
        _handler.removeCallbacksAndMessages(null);
        Intent intent = new Intent(getBaseContext(), Home.class);
        // NEW_TASK with CLEAR_TASK clears the existing task before Home starts, which removes this
        // activity as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
      }
    });
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    if (getIntent().hasExtra(PlayLostModeSoundCommand.PLAY_LOST_MODE_SOUND))
    {
      // The flag lives on the instance, so a resume after returning to the screen does not replay
      // the alarm.
      if (_alarmStarted)
      {
        return;
      }
      _alarmStarted = true;
      String camId;
      // Timings in ms, alternating off and on, starting with an initial 1000 ms delay; Android
      // 8.0+ repeats from index 1, older versions from index 0.
      long[] pattern = {1000, 1000, 1000, 1000};
      // Normal ringer mode keeps silent or vibrate-only settings from muting the ringtone.
      _audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      {
        _ringtone.setVolume(1);
        _ringtone.setLooping(true);
      }
      _ringtone.play();
      try
      {
        camId = _camManager.getCameraIdList()[0];
        _camManager.setTorchMode(camId, true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
          _vibManager.vibrate(VibrationEffect.createWaveform(pattern, 1), new AudioAttributes.Builder()
                  .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                  .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        }
        else
        {
          _vibManager.vibrate(pattern, 0);
        }

      } catch (CameraAccessException e)
      {
        e.printStackTrace();
      }
      // 2 * 60 * 1000 = 120000 ms, so everything stops and the activity closes after two minutes
      // unless the button is pressed first.
      _handler.postDelayed(new Runnable()
      {
        public void run()
        {
          String camId;
          try
          {
            camId = _camManager.getCameraIdList()[0];
            _camManager.setTorchMode(camId, false);
          } catch (CameraAccessException e)
          {
            e.printStackTrace();
          }
          _vibManager.cancel();
          _ringtone.stop();
          finish();
        }
      }, 2 * 60 *1000);
    }
    else
    {
      // Without the extra there is nothing to play, so the screen closes.
      finish();
    }
  }
}
