package com.cydalio.songs.pilal;

import com.cydalio.songs.pilal.TrackInfoFetcher.TrackInfoListener;

final class Audio540269$16
  implements TrackInfoListener
{

    Audio540269$16(Audio540269 audio540269, AudioItem audioitem)
    {
        owner = audio540269;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        Audio540269.showTrackInfo(owner, item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml; other codes are dropped.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    final Audio540269 owner;
    final AudioItem item;
}
