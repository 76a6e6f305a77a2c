package me.quavorix.andtunes;

import org.json.JSONObject;

public final /* synthetic */ class CastRemote$$ExternalSyntheticLambda2 implements Runnable {
    public final /* synthetic */ int classId;
    public final /* synthetic */ Object owner;
    public final /* synthetic */ String text;
    public final /* synthetic */ Object first;
    public final /* synthetic */ Object second;

    public /* synthetic */ CastRemote$$ExternalSyntheticLambda2(Object obj, String str, Object obj2, Object obj3, int i) {
        this.classId = i;
        this.owner = obj;
        this.text = str;
        this.first = obj2;
        this.second = obj3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                CastRemote.sendAsync((CastRemote) this.owner, this.text, (String) this.first, (JSONObject) this.second);
                return;
            default:
                SpeakersActivity.finishConnect((SpeakersActivity) this.owner, this.text, (Speakers.Speaker) this.first, (Remote) this.second);
                return;
        }
    }
}
