// Stand-in for androidx.appcompat's AppCompatImageView: appcompat is served only as an .aar that
// this Maven build cannot compile against. A plain ImageView with the constructor that is called.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AppCompatImageView extends ImageView {
    /**
     * Only this three-argument constructor exists; appcompat's class also has (Context) and
     * (Context, AttributeSet).
     */
    public AppCompatImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
