/*
 * Keeps a bottom view clear of the navigation bar by padding it from window insets.
 * applyBottomInsets null-checks its arguments and registers alignBottomView as the view's insets
 * listener; each later insets dispatch to that view recomputes its padding and hands the same
 * insets object back as the listener's result.
 */
package app.device;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.internal.Intrinsics;

public abstract class BottomInsetsKt {

    public static final void applyBottomInsets(AppCompatActivity $this$applyBottomInsets, View bottomView) {
        Intrinsics.checkNotNullParameter($this$applyBottomInsets, "<this>");
        Intrinsics.checkNotNullParameter(bottomView, "bottomView");
        ViewCompat.setOnApplyWindowInsetsListener(bottomView, (View v, WindowInsetsCompat insets) -> {

            return alignBottomView(v, insets);
        });
    }

    private static final WindowInsetsCompat alignBottomView(View v, WindowInsetsCompat insets) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(insets, "insets");
        Insets navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Intrinsics.checkNotNullExpressionValue(navBars, "getInsets(...)");
        // Left, top and right padding are forced to zero and bottom becomes the navigation-bar
        // inset, so a 48 px bar gives 48 px of bottom padding and any layout padding on the other
        // sides is lost.
        v.setPadding(0, 0, 0, navBars.bottom);
        return insets;
    }
}
