package com.mivorio.dev698257.app729053;

/*
 * Receives the track info lookup result for an audio item.
 */
final class Audio253551_TrackInfoResultListener
    implements MetadataFetchTask.OnResultListener
{
    final Audio253551 owner;
    final AudioItem item;

    /**
     * A result goes straight to the screen, together with the item it was requested for.
     */
    @Override
    public final void onResult(TrackInfo2 result)
    {
        owner.showTrackInfo(item, result);
    }

    /**
     * Only connection and parse errors keep the message as lastBadHtml; others are ignored.
     */
    @Override
    public final void onError(String errorMessage, int error)
    {
        switch (error)
        {
        // Any other code returns here without touching lastBadHtml. The two cases below store the
        // message and then break.
        default:
            return;

        case MetadataFetchTask.ERROR_CONNECTION:
        case MetadataFetchTask.ERROR_UNPARSABLE:
            owner.lastBadHtml = errorMessage;
            break;
        }
        return;
    }

    Audio253551_TrackInfoResultListener(Audio253551 audio253551, AudioItem audioitem)
    {
        owner = audio253551;
        item = audioitem;
    }
}
