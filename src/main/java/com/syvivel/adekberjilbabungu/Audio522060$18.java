/*
 * Runnable bound to one audio item. It closes dialog 3, clears the pending lookup, and shows
 * dialog 2 with only the item's title and description. Every other track-info field is blank and
 * the scroll is reset.
 */
package com.syvivel.adekberjilbabungu;

final class Audio522060$18
  implements Runnable
{
  final Audio522060 audio;
  final AudioItem item;
  
  Audio522060$18(Audio522060 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.pendingTrackItem = null;
    audio.trackInfoShoutcast = "";
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoComment = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
