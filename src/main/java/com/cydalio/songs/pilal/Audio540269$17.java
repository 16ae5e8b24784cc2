package com.cydalio.songs.pilal;

final class Audio540269$17
  implements TrackResultListener
{

    Audio540269$17(Audio540269 audio540269, AudioItem audioitem)
    {
        owner = audio540269;
        item = audioitem;
    }

    @Override
    public final void onTrackResult(TrackResult trackresult)
    {
        // Dialog 3 is closed before dialog 2 is shown with the new fields.
        owner.removeDialog(3);
        Audio540269.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackresult != null)
        {
            owner.trackInfoArtist = trackresult.artist;
            owner.trackInfoAlbum = trackresult.album;
            owner.trackInfoYear = trackresult.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio540269.applyTrackInfoFields(owner);
        // The loaded flag is set after the fields are applied and before the views are refreshed.
        owner.trackInfoLoaded = true;
        Audio540269.refreshTrackInfoViews(owner);
        owner.showDialog(2);
    }

    final Audio540269 owner;
    final AudioItem item;
}
