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
  
  /**
   * Fallback that opens dialog 2 with only the item's title and description; artist, album, year
   * and comment are blanked.
   */
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio522060.access$5300(audio);
    Audio522060.access$5500(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoComment = "";
    audio.trackInfoDescription = item.description;
    Audio522060.access$5100(audio);
    audio.trackInfoDialogShown = true;
    audio.showDialog(2);
  }
}
