// Stands in for a library interface (shrunk, renamed) of views that give their children a hint;
// SupportUtils.attachHintFromParent reads it.
package widget;

public interface HintProvider {
    CharSequence getHint();
}
