/*
 * Track-info listener bound to one audio item. When the lookup finishes, it closes dialog 3 and
 * clears the pending task and item. It then fills the activity's track-info fields from the
 * result, using blank artist, album and year when the result is null, plus the item's title and
 * description, and shows dialog 2.
 */
package com.syvivel.adekberjilbabungu;

final class Audio522060$17
  implements TrackInfoListener
{
  final Audio522060 audio;
  final AudioItem item;
  
  Audio522060$17(Audio522060 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.pendingTrackItem = null;
    audio.trackInfoTitle = item.title;
    if (info != null)
    {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoComment = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.trackInfoShoutcast = "";
    audio.showDialog(2);
  }
}
