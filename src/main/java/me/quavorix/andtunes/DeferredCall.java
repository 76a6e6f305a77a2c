/*
 * Packs one of two calls and its arguments into a Runnable so it can run later. Kind 0 sends
 * through CastRemote.sendAsync, and any other kind finishes a SpeakersActivity connection to a
 * speaker with a Remote. run() casts owner, first and second back to the types each call takes.
 */
package me.quavorix.andtunes;

import org.json.JSONObject;

public final class DeferredCall implements Runnable {
    public final int kind;
    public final Object owner;
    public final String text;
    public final Object first;
    public final Object second;

    public DeferredCall(Object owner, String text, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.text = text;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CastRemote.sendAsync((CastRemote) this.owner, this.text, (String) this.first, (JSONObject) this.second);
                return;
            default:
                SpeakersActivity.finishConnect((SpeakersActivity) this.owner, this.text, (Speakers.Speaker) this.first, (Remote) this.second);
                return;
        }
    }
}
