package com.syvivel.adekberjilbabungu;

/**
 * Playlist callback that remembers the activity and the item, and keeps the playlist file name.
 */
final class Audio522060$16
  implements PlaylistRequest.Callback
{
  final Audio522060 audio;
  final AudioItem item;
  
  Audio522060$16(Audio522060 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onFilenameResult(String filename, int resultCode)
  {
    switch (resultCode)
    {
    default: 
      return;
    // Only result codes -3 and -1 store the filename; all other codes are ignored.
    case -3: 
    case -1: 
      audio.playlistFilename = filename;
      return;
    }
  }
  
  @Override
  public final void onPlaylistResult(PlaylistResult result)
  {
    // The screen has no use for the playlist result itself.
  }
}
