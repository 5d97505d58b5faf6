/*
 * Listener for one AsyncLoader request made for a single AudioItem. A finished load goes to the
 * owner's access$3300 with that item and the result. An error updates the owner's lastBadHtml only
 * for codes -3 and -1.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_aeae063b0b$16 implements AsyncLoader.Listener
{
    final Audioplayer_1588494064_aeae063b0b owner;
    final AudioItem item;
    
    Audioplayer_1588494064_aeae063b0b$16(final Audioplayer_1588494064_aeae063b0b owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onLoadFinished(final LoadResult loadResult) {
        Audioplayer_1588494064_aeae063b0b.access$3300(this.owner, this.item, loadResult);
    }
    
    @Override
    public final void onLoadError(final String lastBadHtml, final int n) {
        // Other codes leave lastBadHtml as it was.
        if (n == -3 || n == -1) {
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
}
