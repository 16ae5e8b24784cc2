package com.cydalio.songs.pilal;

import android.widget.Toast;

final class Audio540269$19 implements Runnable
{

    Audio540269$19(Audio540269 audio540269)
    {
        owner = audio540269;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio540269 owner;
}
