/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.syvivel.adekberjilbabungu;

import android.widget.Toast;

final class Audio522060$19
  implements Runnable
{
  final Audio522060 audio;
  
  Audio522060$19(Audio522060 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
