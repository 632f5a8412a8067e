// Part of a small replacement for the GuideView library (not served here).
package smartdevelop.ir.eram.showcaseviewlib.config;

public enum DismissType {
    anywhere
}
