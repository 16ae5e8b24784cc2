package com.cydalio.songs.pilal;

final class Audio540269$18 implements Runnable
{

    Audio540269$18(Audio540269 audio540269, AudioItem audioitem)
    {
        owner = audio540269;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Without a result, only the item's own title and description are filled in; artist,
        // album, year and shoutcast stay empty.
        owner.removeDialog(3);
        Audio540269.resetTrackInfo(owner);
        Audio540269.refreshTrackInfoViews(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio540269.applyTrackInfoFields(owner);
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }

    final Audio540269 owner;
    final AudioItem item;
}
