// Stands in for androidx.appcompat.widget.WithHint, the views that give their children a hint;
// SupportUtils.attachHintFromParent reads it.
package androidx.appcompat.widget;

public interface WithHint {
    CharSequence getHint();
}
