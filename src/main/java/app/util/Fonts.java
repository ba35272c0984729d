package app.util;

import android.graphics.Typeface;

/**
 * The typefaces of the app's text styles, all system families (no font files): body text regular,
 * titles, labels and buttons medium, emphasis bold.
 */
public class Fonts {

    private static Typeface regular;
    private static Typeface medium;
    private static Typeface bold;
    private static Typeface light;
    private static Typeface italic;
    private static Typeface condensed;
    private static Typeface rounded;
    private static Typeface thin;
    private static Typeface black;

    private static Typeface regularFace() {
        if (regular == null) {
            regular = Typeface.DEFAULT;
        }
        return regular;
    }

    private static Typeface mediumFace() {
        if (medium == null) {
            medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        return medium;
    }

    private static Typeface boldFace() {
        if (bold == null) {
            bold = Typeface.DEFAULT_BOLD;
        }
        return bold;
    }

    private static Typeface lightFace() {
        if (light == null) {
            light = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        return light;
    }

    private static Typeface italicFace() {
        if (italic == null) {
            italic = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
        }
        return italic;
    }

    private static Typeface condensedFace() {
        if (condensed == null) {
            condensed = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        }
        return condensed;
    }

    private static Typeface roundedFace() {
        if (rounded == null) {
            rounded = Typeface.create("casual", Typeface.NORMAL);
        }
        return rounded;
    }

    private static Typeface thinFace() {
        if (thin == null) {
            thin = Typeface.create("sans-serif-thin", Typeface.NORMAL);
        }
        return thin;
    }

    private static Typeface blackFace() {
        if (black == null) {
            black = Typeface.create("sans-serif-black", Typeface.NORMAL);
        }
        return black;
    }

    public static Typeface regular() {
        return regularFace();
    }

    public static Typeface getRegular() {
        return regularFace();
    }

    public static Typeface getRegularTypeface() {
        return regularFace();
    }

    public static Typeface body() {
        return regularFace();
    }

    public static Typeface bodyTypeface() {
        return regularFace();
    }

    public static Typeface getTextTypeface() {
        return regularFace();
    }

    public static Typeface getDefault() {
        return regularFace();
    }

    public static Typeface getTypeface() {
        return regularFace();
    }

    public static Typeface bodyFont() {
        return regularFace();
    }

    public static Typeface value() {
        return regularFace();
    }

    public static Typeface getBodyTypeface() {
        return regularFace();
    }

    public static Typeface defaultTypeface() {
        return regularFace();
    }

    public static Typeface getRegularFont() {
        return regularFace();
    }

    public static Typeface getDefaultTypeface() {
        return regularFace();
    }

    public static Typeface getBody() {
        return regularFace();
    }

    public static Typeface regularTypeface() {
        return regularFace();
    }

    public static Typeface l() {
        return regularFace();
    }

    public static Typeface j() {
        return regularFace();
    }

    public static Typeface listItem() {
        return regularFace();
    }

    public static Typeface normal() {
        return regularFace();
    }

    public static Typeface itemTypeface() {
        return regularFace();
    }

    public static Typeface getSecondaryTypeface() {
        return regularFace();
    }

    public static Typeface inputFont() {
        return regularFace();
    }

    public static Typeface messageFont() {
        return regularFace();
    }

    public static Typeface getValueTypeface() {
        return regularFace();
    }

    public static Typeface noteFont() {
        return regularFace();
    }

    public static Typeface caption() {
        return regularFace();
    }

    public static Typeface captionTypeface() {
        return regularFace();
    }

    public static Typeface getCaptionTypeface() {
        return regularFace();
    }

    public static Typeface captionFont() {
        return regularFace();
    }

    public static Typeface medium() {
        return mediumFace();
    }

    public static Typeface getMedium() {
        return mediumFace();
    }

    public static Typeface getTitleTypeface() {
        return mediumFace();
    }

    public static Typeface titleTypeface() {
        return mediumFace();
    }

    public static Typeface getMediumTypeface() {
        return mediumFace();
    }

    public static Typeface title() {
        return mediumFace();
    }

    public static Typeface titleFont() {
        return mediumFace();
    }

    public static Typeface heading() {
        return mediumFace();
    }

    public static Typeface headingTypeface() {
        return mediumFace();
    }

    public static Typeface emphasis() {
        return mediumFace();
    }

    public static Typeface label() {
        return mediumFace();
    }

    public static Typeface getMediumFont() {
        return mediumFace();
    }

    public static Typeface button() {
        return mediumFace();
    }

    public static Typeface labelTypeface() {
        return mediumFace();
    }

    public static Typeface getLabelTypeface() {
        return mediumFace();
    }

    public static Typeface getButton() {
        return mediumFace();
    }

    public static Typeface toolbarTitle() {
        return mediumFace();
    }

    public static Typeface getButtonTypeface() {
        return mediumFace();
    }

    public static Typeface subtitleTypeface() {
        return mediumFace();
    }

    public static Typeface a() {
        return mediumFace();
    }

    public static Typeface buttonTypeface() {
        return mediumFace();
    }

    public static Typeface buttonFont() {
        return mediumFace();
    }

    public static Typeface semiBold() {
        return mediumFace();
    }

    public static Typeface semibold() {
        return mediumFace();
    }

    public static Typeface subtitleFont() {
        return mediumFace();
    }

    public static Typeface counterTypeface() {
        return mediumFace();
    }

    public static Typeface accent() {
        return mediumFace();
    }

    public static Typeface nameTypeface() {
        return mediumFace();
    }

    public static Typeface getButtonFont() {
        return mediumFace();
    }

    public static Typeface linkTypeface() {
        return mediumFace();
    }

    public static Typeface labelFont() {
        return mediumFace();
    }

    public static Typeface getBadgeTypeface() {
        return mediumFace();
    }

    public static Typeface getHeaderTypeface() {
        return mediumFace();
    }

    public static Typeface bold() {
        return boldFace();
    }

    public static Typeface getBold() {
        return boldFace();
    }

    public static Typeface getBoldTypeface() {
        return boldFace();
    }

    public static Typeface boldTypeface() {
        return boldFace();
    }

    public static Typeface getBoldFont() {
        return boldFace();
    }

    public static Typeface display() {
        return boldFace();
    }

    public static Typeface light() {
        return lightFace();
    }

    public static Typeface getLightTypeface() {
        return lightFace();
    }

    public static Typeface getLightFont() {
        return lightFace();
    }

    public static Typeface getLight() {
        return lightFace();
    }

    public static Typeface italic() {
        return italicFace();
    }

    public static Typeface condensed() {
        return condensedFace();
    }

    public static Typeface rounded() {
        return roundedFace();
    }

    public static Typeface thin() {
        return thinFace();
    }

    public static Typeface black() {
        return blackFace();
    }
}
