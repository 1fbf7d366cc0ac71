package com.hihonor.print;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * HwPrintAttributes class
 */
public class HwPrintAttributes implements Parcelable {
    /**
     * The modes are single-bit flags. A set of supported modes can be ORed into one int and
     * checked by the *Ability methods. A chosen mode has to be exactly one valid bit.
     */
    public static final int COLOR_MODE_MONOCHROME = 0x0000001;
    public static final int COLOR_MODE_COLOR = 0x0000002;
    public static final int DUPLEX_MODE_NONE = 0x0000001;
    public static final int DUPLEX_MODE_LONG_EDGE = 0x0000002;
    public static final int DUPLEX_MODE_SHORT_EDGE = 0x0000004;
    public static final Parcelable.Creator<HwPrintAttributes> CREATOR =
            new Parcelable.Creator<HwPrintAttributes>() {

                @Override
                public HwPrintAttributes createFromParcel(Parcel in) {
                    return new HwPrintAttributes(in);
                }

                @Override
                public HwPrintAttributes[] newArray(int size) {
                    return new HwPrintAttributes[size];
                }
            };
    private static final int VALID_COLOR_MODES = COLOR_MODE_MONOCHROME | COLOR_MODE_COLOR;
    private static final int VALID_DUPLEX_MODES =
            DUPLEX_MODE_NONE | DUPLEX_MODE_LONG_EDGE | DUPLEX_MODE_SHORT_EDGE;
    private HwMediaSize mMediaSize;
    private Resolution mResolution;
    private int colorMode;
    private int duplexMode;
    private Pixels mPixels;

    /**
     * HwPrintAttributes from constructor
     */
    public HwPrintAttributes() {
        // The defaults are color and long-edge duplex. Media size, resolution and pixels stay null
        // until they are set.
        colorMode = COLOR_MODE_COLOR;
        duplexMode = DUPLEX_MODE_LONG_EDGE;
    }

    /**
     * enforce color mode
     * 
     * @param colorMode color mode
     */
    static void enforceValidColorMode(int colorMode) {
        // This accepts exactly one bit from the valid set. 1 and 2 pass; 0, 3 (two bits) and 4 (no
        // valid bit) throw.
        if ((colorMode & VALID_COLOR_MODES) == 0 || Integer.bitCount(colorMode) != 1) {
            throw new IllegalArgumentException("invalid color mode: " + colorMode);
        }
    }

    /**
     * enforce color mode ability
     * 
     * @param colorMode color mode
     */
    static void enforceValidColorModeAbility(int colorMode) {
        // This accepts any combination of valid bits, including 0. 3 passes, but 4 fails because
        // 4|3 = 7, which is not 3.
        if ((colorMode | VALID_COLOR_MODES) != VALID_COLOR_MODES) {
            throw new IllegalArgumentException("invalid duplex mode: " + colorMode);
        }
    }

    /**
     * enforce valid duplex mode
     * 
     * @param duplexMode duplex mode
     */
    static void enforceValidDuplexMode(int duplexMode) {
        // Only 1, 2 or 4 passes. 6 has two bits set and 8 has no valid bit, so both throw.
        if ((duplexMode & VALID_DUPLEX_MODES) == 0 || Integer.bitCount(duplexMode) != 1) {
            throw new IllegalArgumentException("invalid duplex mode: " + duplexMode);
        }
    }

    /**
     * enforce valid duplex mode ability
     * 
     * @param duplexMode duplex mode
     */
    static void enforceValidDuplexModeAbility(int duplexMode) {
        // Any subset of 1|2|4 = 7 passes, for example 5 or 0. 8 fails because 8|7 = 15.
        if ((duplexMode | VALID_DUPLEX_MODES) != VALID_DUPLEX_MODES) {
            throw new IllegalArgumentException("invalid duplex mode: " + duplexMode);
        }
    }

    /**
     * Get the color mode of the print job.
     * 
     * @return int colorMode
     */
    public int getColorMode() {
        return colorMode;
    }

    /**
     * get duplexmode of the printjob.
     * 
     * @return int duplexMode
     */
    public int getDuplexMode() {
        return duplexMode;
    }

    /**
     * get pixels of the printjob.
     *
     * @return pixels
     */
    public Pixels getPixels() {
        return mPixels;
    }

    /**
     * Get the MediaSize of the print job.
     *
     * @return the MediaSize
     */
    public HwMediaSize getmMediaSize() {
        return mMediaSize;
    }

    /**
     * Get the resolution of the print job.
     * 
     * @return the resolution
     */
    public Resolution getmResolution() {
        return mResolution;
    }

    /**
     * Set the color Mode of the print job
     * 
     * @param colorMode the printjob color mode
     */
    public void setColorMode(int colorMode) {
        // The setters store values without running the enforce checks. Callers that need
        // validation must call those checks first.
        this.colorMode = colorMode;
    }

    /**
     * Set the duplexMode of the printjob.
     * 
     * @param duplexMode the printjob duplex mode
     */
    public void setDuplexMode(int duplexMode) {
        this.duplexMode = duplexMode;
    }

    /**
     * Set the pixels of the printjob.
     *
     * @param pixels the printjob pixels
     */
    public void setPixels(Pixels pixels) {
        this.mPixels = pixels;
    }

    /**
     * Set the MediaSize of the print job.
     *
     * @param mediaSize the mediaSize
     */
    public void setmMediaSize(HwMediaSize mediaSize) {
        this.mMediaSize = mediaSize;
    }

    /**
     * Set the Resolution of the print job.
     * 
     * @param resolution the resolution
     */
    public void setmResolution(Resolution resolution) {
        this.mResolution = resolution;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor. Null members are
        // written as null and read back as null.
        dest.writeParcelable(mMediaSize, flags);
        dest.writeParcelable(mResolution, flags);
        dest.writeInt(colorMode);
        dest.writeInt(duplexMode);
        dest.writeParcelable(mPixels, flags);
    }

    protected HwPrintAttributes(Parcel in) {
        // Each nested class's loader lets readParcelable find that class's CREATOR. Reading in any
        // other order would misassign the fields.
        this.mMediaSize = in.readParcelable(HwMediaSize.class.getClassLoader());
        this.mResolution = in.readParcelable(Resolution.class.getClassLoader());
        this.colorMode = in.readInt();
        this.duplexMode = in.readInt();
        this.mPixels = in.readParcelable(Pixels.class.getClassLoader());
    }

    /**
     * Media size of a print job
     */
    public static class HwMediaSize implements Parcelable {
        /**
         * The unit is one of the SIZE_UNIT_* codes. Neither the unit nor the sizes are validated.
         */
        public static final Parcelable.Creator<HwMediaSize> CREATOR =
                new Parcelable.Creator<HwMediaSize>() {
            @Override
            public HwMediaSize createFromParcel(Parcel in) {
                return new HwMediaSize(in);
                        }

            @Override
            public HwMediaSize[] newArray(int size) {
                return new HwMediaSize[size];
                        }
        };
        /**
         * use in mMediaSizeUnit
         */
        public static final int SIZE_UNIT_MIIL_INCH = 3;
        public static final int SIZE_UNIT_MIIL_CENTIMETER = 4;
        private int mMediaSizeX;
        private int mMediaSizeY;
        private int mMediaSizeUnit;
        private int mLableRes = 0;

        /**
         * HwMediaSize from constructor
         *
         * @param mMediaSizeX paper size x.
         * @param mMediaSizeY paper size y.
         * @param mMediaSizeUnit paper size unit.
         */
        public HwMediaSize(int mMediaSizeX, int mMediaSizeY, int mMediaSizeUnit) {
            this.mMediaSizeX = mMediaSizeX;
            this.mMediaSizeY = mMediaSizeY;
            this.mMediaSizeUnit = mMediaSizeUnit;
        }

        public int getLabelRes() {
            return mLableRes;
        }

        public int getmMediaSizeUnit() {
            return mMediaSizeUnit;
        }

        public int getmMediaSizeX() {
            return mMediaSizeX;
        }

        public int getmMediaSizeY() {
            return mMediaSizeY;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order X, Y, unit has to match the Parcel constructor below.
            dest.writeInt(mMediaSizeX);
            dest.writeInt(mMediaSizeY);
            dest.writeInt(mMediaSizeUnit);
        }

        protected HwMediaSize(Parcel in) {
            this.mMediaSizeX = in.readInt();
            this.mMediaSizeY = in.readInt();
            this.mMediaSizeUnit = in.readInt();
        }
    }

    /**
     * Resolution of a print job
     */
    public static class Resolution implements Parcelable {
        /**
         * The unit is one of the RESOLUTION_* codes. All fields are 0 unless given.
         */
        public static final Parcelable.Creator<Resolution> CREATOR =
                new Parcelable.Creator<Resolution>() {
            @Override
            public Resolution createFromParcel(Parcel in) {
                return new Resolution(in);
                        }

            @Override
            public Resolution[] newArray(int size) {
                return new Resolution[size];
                        }
        };
        /**
         * use mResolutionUnit
         */
        public static final int RESOLUTION_PER_INCH = 3;
        public static final int RESOLUTION_PER_CENTIMETER = 4;
        public static final int RESOLUTION_PROPORTION = 5;
        private int mResolutionX = 0;
        private int mResolutionY = 0;
        private int mResolutionUnit = 0;

        /**
         * Resolution from constructor
         *
         * @param resolutionX resolution information x.
         * @param resolutionY resolution information y.
         * @param resolutionUnit resolution information unit.
         */
        public Resolution(int resolutionX, int resolutionY, int resolutionUnit) {
            this.mResolutionX = resolutionX;
            this.mResolutionY = resolutionY;
            this.mResolutionUnit = resolutionUnit;
        }

        public int getmResolutionUnit() {
            return mResolutionUnit;
        }

        public int getmResolutionX() {
            return mResolutionX;
        }

        public int getmResolutionY() {
            return mResolutionY;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order X, Y, unit has to match the Parcel constructor below.
            dest.writeInt(mResolutionX);
            dest.writeInt(mResolutionY);
            dest.writeInt(mResolutionUnit);
        }

        protected Resolution(Parcel in) {
            this.mResolutionX = in.readInt();
            this.mResolutionY = in.readInt();
            this.mResolutionUnit = in.readInt();
        }
    }

    /**
     * pixels: use case HwPrintAttributes
     */
    public static class Pixels implements Parcelable {
        public static final Creator<Pixels> CREATOR = new Creator<Pixels>() {
            @Override
            public Pixels createFromParcel(Parcel in) {
                return new Pixels(in);
            }

            @Override
            public Pixels[] newArray(int size) {
                return new Pixels[size];
            }
        };

        /**
         * use mPixelsShape
         */
        public static final int ROUND_PIXEL = 3;

        /**
         * The shape uses codes such as ROUND_PIXEL. All fields are 0 unless given.
         */
        private int mPixelsX = 0;
        private int mPixelsY = 0;
        private int mPixelsShape = 0;

        /**
         * Pixels from constructor.
         *
         * @param pixelsX picture size x
         * @param pixelsY picture size  y
         * @param pixelsShape picture size shape
         */
        public Pixels(int pixelsX, int pixelsY, int pixelsShape) {
            this.mPixelsX = pixelsX;
            this.mPixelsY = pixelsY;
            this.mPixelsShape = pixelsShape;
        }

        public int getPixelsShape() {
            return mPixelsShape;
        }

        public int getPixelsX() {
            return mPixelsX;
        }

        public int getPixelsY() {
            return mPixelsY;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order X, Y, shape has to match the Parcel constructor below.
            dest.writeInt(mPixelsX);
            dest.writeInt(mPixelsY);
            dest.writeInt(mPixelsShape);
        }

        protected Pixels(Parcel in) {
            this.mPixelsX = in.readInt();
            this.mPixelsY = in.readInt();
            this.mPixelsShape = in.readInt();
        }
    }
}
