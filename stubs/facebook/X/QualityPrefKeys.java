/* Stand-in of the Facebook app (not to be had here): the viewer's saved quality label. */
package X;

import com.facebook.prefs.shared.FbSharedPreferences;

public final class QualityPrefKeys {
    public final PrefKey key;
    public final PrefScope scope;

    public QualityPrefKeys() {
        this.key = new PrefKey("user_selected_quality_label_key_new");
        this.scope = new PrefScope();
    }

    public String read() {
        FbSharedPreferences prefs = (FbSharedPreferences) Providers.get(this.scope.token);
        return prefs.getString(this.key);
    }
}
